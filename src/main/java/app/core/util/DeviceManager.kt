/*
 * One shared count, reached through instance(); it starts at 0 and any caller may overwrite it.
 */
package app.core.util

/**
 * Holds the number of devices that the last scan found.
 */
class DeviceManager private constructor() {
    var count = 0

    companion object {
        private val instance = DeviceManager()

        fun instance() = instance
    }
}
