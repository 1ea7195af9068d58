/*
 * Callbacks through which PermissionHelper.requestWifi reports permission, Wi-Fi state and the
 * connected network.
 */
package app.wifi.util

import com.data.wifi.WifiEntry

interface WifiChangeListener {
    fun onLocationDenied()
    fun onWifiStateChanged(enabled: Boolean)
    fun onPermissionDenied()
    fun onScanResult(list: List<WifiEntry>?)
}
