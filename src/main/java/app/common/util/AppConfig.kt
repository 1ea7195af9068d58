/*
 * One process-wide instance from getInstance holds an interval and a last Wi-Fi name, and setTitle
 * writes that name.
 */
package app.common.util

/**
 * Values shared by the pages while the app runs.
 */
class AppConfig private constructor() {
    var interval = 0
    var lastWifiName: String? = null

    fun setTitle(title: String) {
        lastWifiName = title
    }

    companion object {
        private val instance = AppConfig()

        @JvmStatic
        fun getInstance() = instance
    }
}
