/*
 * For example, a quoted "Home" comes back as Home, and null stays null.
 */
package app.wifi.util

object SsidHelper {
    /**
     * Drops the quotes around an SSID, and the angle brackets of "<unknown ssid>".
     */
    fun unquote(ssid: String?): String? = ssid?.removeSurrounding("\"")?.removeSurrounding("<", ">")
}
