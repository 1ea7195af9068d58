/*
 * Checks the shared helpers on one plain AppCompatActivity under Robolectric. It covers the
 * permission flow with its explain dialog, system request and rationale, and the storage path
 * through all-files access. It also covers the phone and random rules, the notebook id and theme,
 * the launchable-app list and the login gate. The helpers at the top confirm the latest
 * PermissionDialog, answer the last permission request and set the all-files-access app op.
 */
package com.lq.wifi.guangtraffic

import android.Manifest
import android.app.AppOpsManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.common.util.PreferenceStore
import app.common.util.checkLogin
import app.common.util.containsAppNamed
import app.common.util.ensureStorageAccess
import app.common.util.getLaunchableApps
import app.common.util.getLocationPermissions
import app.common.util.getManageStorageRequestCode
import app.common.util.getNotebookId
import app.common.util.getStoragePermissions
import app.common.util.getTheme
import app.common.util.isValidMobile
import app.common.util.maskPhone
import app.common.util.randomInt
import app.common.util.requestPermissions
import app.common.util.setNotebookId
import app.ui.dialog.PermissionDialog
import app.ui.dialog.PermissionRationaleDialog
import com.account.home.login.LoginActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CommonUtilsTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh activity.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    /**
     * Fails unless the newest dialog is a showing PermissionDialog, then presses its confirm view.
     */
    private fun confirmPermissionDialog() =
        ShadowDialog.getLatestDialog().also { assertTrue(it is PermissionDialog && it.isShowing) }
            .findViewById<View>(R.id.tv_permission_confirm).performClick()

    private fun answerRequest(result: Int) {
        // The request must be exactly the location permissions, and it is answered with a single
        // result.
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(getLocationPermissions(), request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
    }

    /**
     * Sets this app's MANAGE_EXTERNAL_STORAGE app op, which the platform checks for all-files
     * access.
     */
    private fun allFilesAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, mode)

    @Test
    fun requestPermissionsAsksExplainsThenRequestsAndShowsRationaleOnDenial() {
        var successes = 0
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // With the permission already granted, the action runs at once and no dialog appears.
        activity.requestPermissions(getLocationPermissions(), 3) { successes++ }
        assertEquals(1, successes)

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // After a denial the helper first shows PermissionDialog, and only its confirm leads to
        // the system request; a grant then runs the action.
        activity.requestPermissions(getLocationPermissions(), 3) { successes++ }
        confirmPermissionDialog()
        answerRequest(PackageManager.PERMISSION_GRANTED)
        assertEquals(2, successes)

        activity.requestPermissions(getLocationPermissions(), 3) { successes++ }
        confirmPermissionDialog()
        // A denied answer skips the action and leaves PermissionRationaleDialog as the newest
        // dialog.
        answerRequest(PackageManager.PERMISSION_DENIED)
        assertEquals(2, successes)
        assertTrue(ShadowDialog.getLatestDialog() is PermissionRationaleDialog)
    }

    @Test
    fun storageGoesThroughAllFilesAccess() {
        var successes = 0
        var accessed = false
        // Gives the device an external storage directory.
        ShadowEnvironment.addExternalDir("sdcard")
        // The storage permissions are granted but all-files access is refused, so confirm opens
        // the all-files settings screen for a result with the helper's request code.
        allFilesAccess(AppOpsManager.MODE_ERRORED)
        shadowOf(app).grantPermissions(*getStoragePermissions())
        activity.requestPermissions(getStoragePermissions(), 2) { successes++ }
        confirmPermissionDialog()
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, settings.intent.action)
        assertEquals(getManageStorageRequestCode(), settings.requestCode)
        // While access is still refused, ensureStorageAccess shows the 无法使用文件权限 toast and runs
        // nothing.
        ensureStorageAccess { accessed = true }
        assertEquals("无法使用文件权限", ShadowToast.getTextOfLatestToast())
        assertEquals(0, successes)
        assertFalse(accessed)

        // Once the app op is allowed, the request succeeds with no dialog and ensureStorageAccess
        // runs its action.
        allFilesAccess(AppOpsManager.MODE_ALLOWED)
        activity.requestPermissions(getStoragePermissions(), 2) { successes++ }
        ensureStorageAccess { accessed = true }
        assertEquals(1, successes)
        assertTrue(accessed)
    }

    @Test
    fun phoneRulesRandomBoundsNotebookIdAndTheme() {
        // 13912345678 passes, while a number starting 129, a 10-digit number and null all fail.
        assertTrue(isValidMobile("13912345678"))
        assertFalse(isValidMobile("12912345678"))
        assertFalse(isValidMobile("1391234567"))
        assertFalse(isValidMobile(null))
        // Masking keeps the first 3 and last 4 digits; text too short to mask gives empty text.
        assertEquals("138****5678", maskPhone("13812345678"))
        assertEquals("", maskPhone("138"))
        // 500 draws are expected to reach every value from 2 to 4, so both bounds are inclusive.
        val values = (1..500).map { randomInt(2, 4) }.toSet()
        assertEquals(setOf(2, 3, 4), values)
        // Reads 0 before any id has been set.
        assertEquals(0, getNotebookId())
        setNotebookId(5)
        assertEquals(5, getNotebookId())
        assertEquals(R.style.AppTheme, getTheme())
    }

    @Test
    fun launchableAppsAreInstalledNonSystemAppsElseFourDefaults() {
        // With no non-system app installed, the list falls back to four named defaults whose
        // package names are empty.
        val defaults = activity.getLaunchableApps()
        assertEquals(setOf("微信", "抖音", "支付宝", "钉钉"), defaults.map { it.label }.toSet())
        assertTrue(defaults.all { it.packageName.isEmpty() })

        // One ordinary package and one FLAG_SYSTEM package are installed; only the first is
        // listed, and the defaults no longer appear.
        listOf("com.example.notes" to 0, "com.android.settings" to ApplicationInfo.FLAG_SYSTEM).forEach { (name, flag) ->
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = "$name app"; flags = flag }
            })
        }
        val apps = activity.getLaunchableApps().toMutableList()
        assertEquals(listOf("com.example.notes"), apps.map { it.packageName })
        // A partial name matches, as notes finds the com.example.notes entry; settings is not
        // found because the system app was left out of the list.
        assertTrue(containsAppNamed("notes", apps))
        assertTrue(containsAppNamed("", mutableListOf()))
        assertFalse(containsAppNamed("settings", apps))
    }

    @Test
    fun checkLoginOpensLoginUntilLoggedIn() {
        var ran = false
        // Not logged in: checkLogin returns false, opens LoginActivity and does not run the block.
        assertFalse(activity.checkLogin { ran = true })
        assertEquals(LoginActivity::class.java.name, activity.nextStarted()!!.component!!.className)
        assertFalse(ran)

        // With the is_login flag stored as true, checkLogin returns true, runs the block and
        // starts no screen.
        PreferenceStore.putBoolean("is_login", true)
        assertTrue(activity.checkLogin { ran = true })
        assertTrue(ran)
        assertNull(activity.nextStarted())
    }
}
