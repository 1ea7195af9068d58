/*
 * Tries a non-empty ANDROID_ID, then the stored "device_id", then makes a random UUID and stores
 * it, so later calls repeat it. LoginActivity sends the result as reqimei.
 */
package app.common.util

import android.annotation.SuppressLint
import android.provider.Settings
import com.core.app.AppState
import java.util.UUID

object DeviceIdHelper {
    /**
     * The device's ANDROID_ID; where it has none, an id made once and kept.
     */
    @SuppressLint("HardwareIds")
    fun getReqImei(): String =
        Settings.Secure.getString(AppState.context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotEmpty() }
            ?: PreferenceStore.getString("device_id")
            ?: UUID.randomUUID().toString().also { PreferenceStore.putString("device_id", it) }
}
