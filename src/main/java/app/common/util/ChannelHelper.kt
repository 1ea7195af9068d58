/*
 * Reads the install channel from the app manifest's meta-data; EventValues attaches it to
 * analytics events as "channel".
 */
package app.common.util

import android.content.Context
import android.content.pm.PackageManager

object ChannelHelper {
    /**
     * The install channel from the manifest's UMENG_CHANNEL meta-data, or "" without one.
     */
    fun getChannel(context: Context): String =
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("UMENG_CHANNEL") ?: ""
}
