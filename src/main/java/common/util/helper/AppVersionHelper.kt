/*
 * Reads the installed version name through AppState.context, so the application must already be
 * created.
 */
package common.util.helper

import com.core.app.AppState

object AppVersionHelper {
    fun getVersionName(): String =
        AppState.context.packageManager.getPackageInfo(AppState.context.packageName, 0).versionName ?: ""
}
