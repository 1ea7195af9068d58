/*
 * One scanned network. summary joins SSID, security and level, leaving out text that is missing.
 */
package com.data.wifi

class WifiEntry {
    var ssid: String? = null
    /** Signal strength from 0 to 100. */
    var level = 0
    var connected = false
    var security: String? = null

    val summary: String
        get() = "${ssid ?: ""} ${security ?: ""} $level%"
}
