/*
 * Reports the Wi-Fi state in a fixed order. Without location permission, only onLocationDenied is
 * called. Otherwise onWifiStateChanged comes first; if Wi-Fi is on, either onScanResult with the
 * current connection or onPermissionDenied follows. Only the current connection is read, and no
 * scan is started.
 */
package app.wifi.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.net.wifi.WifiManager
import app.common.util.getLocationPermissions
import app.common.util.hasPermissions
import com.data.wifi.WifiEntry

object PermissionHelper {

    /**
     * Reports the Wi-Fi state: location not granted, Wi-Fi off, or the connected network (an empty
     * list when none is connected).
     */
    @SuppressLint("MissingPermission")
    fun requestWifi(activity: Activity, listener: WifiChangeListener) {
        if (!hasPermissions(*getLocationPermissions())) {
            listener.onLocationDenied()
            return
        }
        val wifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        listener.onWifiStateChanged(wifiManager.isWifiEnabled)
        if (!wifiManager.isWifiEnabled) {
            return
        }
        try {
            val info = wifiManager.connectionInfo
            // A networkId of -1 means no network is connected, so the listener gets an empty list.
            val entries = if (info == null || info.networkId == -1) {
                emptyList()
            } else {
                listOf(WifiEntry().apply {
                    ssid = SsidHelper.unquote(info.ssid)
                    // Maps the RSSI onto 100 levels, 0 to 99.
                    level = WifiManager.calculateSignalLevel(info.rssi, 100)
                    connected = true
                })
            }
            listener.onScanResult(entries)
        } catch (e: SecurityException) {
            listener.onPermissionDenied()
        }
    }
}
