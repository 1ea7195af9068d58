/*
 * Exercises MainActivity's home screen through Robolectric's WiFi, permission and app-ops shadows.
 * It covers a connected network's name, strength and icon, the page and extras each button opens,
 * and the state text for each missing permission or radio condition. It also covers refreshes by
 * pull-down or activity result, and the pending action gated on the write-settings result. The
 * fields share one application and WifiManager shadow, so each test sets the permission and
 * connection it needs before startHome.
 */
package com.lq.wifi.guangtraffic

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.ui.dialog.PermissionDialog
import com.dramenia.WifiSpeedPage
import com.melvenor.home.MainActivity
import com.melvenor.yjuz.guide.ProgressScanActivity
import com.melvenor.yjuz.guide.SignalBoostActivity
import com.melvenor.yjuz.guide.TypedResultActivity
import com.zennora.home.WifiListPage
import com.zennora.security.WifiSecurityPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class WifiHomeTest {

    private val app = RuntimeEnvironment.getApplication()
    private val wifiManager = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val wifi = shadowOf(wifiManager)

    /**
     * Installs a fresh WifiInfo with network id 1. A null ssid keeps the default, which the home
     * page shows as not connected.
     */
    private fun connect(ssid: String?, rssi: Int) = wifi.setConnectionInfo(ShadowWifiInfo.newInstance().also {
        ssid?.let { name -> shadowOf(it).setSSID(name) }
        shadowOf(it).setRssi(rssi)
        shadowOf(it).setNetworkId(1)
    })

    private fun startHome(): MainActivity = start(Intent(app, MainActivity::class.java)).get() as MainActivity

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Presses at y 5, then moves and releases at y 300. The 295 px drag passes the touch slop, so
     * the refresh layout takes over on the move and calls onRefresh on the release. The final idle
     * runs what the refresh posts.
     */
    private fun MainActivity.pullDown() {
        val view = findViewById<View>(R.id.refreshLayout)
        val t = SystemClock.uptimeMillis()
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 5f, MotionEvent.ACTION_MOVE to 300f, MotionEvent.ACTION_UP to 300f)) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 50f, y, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun connectedHomeShowsNameAndStrengthAndOpensEachPage() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        connect("Home", -55)
        val main = startHome()
        assertEquals("WiFi已连接", main.text(R.id.tv_wifi_state))
        assertEquals("Home", main.text(R.id.tv_wifi_name))
        // The expected text uses the same calculateSignalLevel(-55, 100) call, so the test does
        // not hard-code the level for -55.
        assertEquals("${WifiManager.calculateSignalLevel(-55, 100)}%", main.text(R.id.tv_wifi_strength))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.ll_xhqd).visibility)
        // createdFromResId tells which mipmap the icon drawable was loaded from.
        assertEquals(R.mipmap.ic_wifi_connected, shadowOf(main.findViewById<ImageView>(R.id.iv_unendselect).drawable).createdFromResId)

        val pages = mapOf(
            R.id.tv_connect to WifiListPage::class.java,
            R.id.iv_setting to WifiSpeedPage::class.java,
            R.id.tv_home_password_add to WifiSecurityPage::class.java,
            R.id.iv_home_wfbb to SignalBoostActivity::class.java,
            R.id.iv_home_wlcs to ProgressScanActivity::class.java,
            R.id.iv_home_gwcs to TypedResultActivity::class.java
        )
        // Only these two buttons must put an Int extra. getIntExtra's default of 0 makes a missing
        // extra fail.
        val extras = mapOf(R.id.iv_home_wfbb to ("fun_type" to 1), R.id.iv_home_gwcs to ("type" to 3))
        for ((id, page) in pages) {
            main.findViewById<View>(id).performClick()
            val next = main.nextStarted()!!
            assertEquals(page.name, next.component!!.className)
            extras[id]?.let { (key, value) -> assertEquals(value, next.getIntExtra(key, 0)) }
            // Each page is then really built and destroyed, so a page that crashes on create fails
            // here.
            start(next).destroy()
        }
        main.findViewById<View>(R.id.tv_wifi_bah).performClick()
        // The record-number link is opened through an intent wrapped in EXTRA_INTENT of the
        // started one.
        val icp = main.nextStarted()!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("https://beian.miit.gov.cn/#/Integrated/recordQuery", icp.dataString)
    }

    @Test
    fun eachWifiStateFromPermissionAndRadioAndRefresh() {
        // No location permission is granted yet, so the state shows the location message and
        // Connect only shows PermissionDialog.
        val main = startHome()
        assertEquals("定位未开启", main.text(R.id.tv_wifi_state))
        main.findViewById<View>(R.id.tv_connect).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is PermissionDialog)
        assertNull(main.nextStarted())

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        wifiManager.setWifiEnabled(false)
        // The pull-down makes the home page read the new permission and radio state.
        main.pullDown()
        assertEquals("WiFi未开启", main.text(R.id.tv_wifi_state))
        assertEquals("开启WiFi", main.text(R.id.tv_connect))

        wifiManager.setWifiEnabled(true)
        connect(null, -60)
        main.pullDown()
        assertEquals("WiFi未连接", main.text(R.id.tv_wifi_state))
        assertEquals(View.GONE, main.findViewById<View>(R.id.ll_xhqd).visibility)

        connect("Cafe", -70)
        // A result for request 222 also re-reads the connection, without a pull-down.
        main.homeFragment!!.onActivityResult(222, 0, null)
        assertEquals("Cafe", main.text(R.id.tv_wifi_name))
    }

    @Test
    fun writeSettingsResultRunsPendingActionOnlyWhenAllowed() {
        val home = startHome().homeFragment!!
        var ran = false
        home.permissionCallback = { ran = true }
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        // With WRITE_SETTINGS errored, result 999 shows the permission toast and leaves the
        // pending callback unrun. Once the mode is allowed, the same result runs it.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        home.onActivityResult(999, 0, null)
        assertEquals("此功能需要开启权限才可使用", ShadowToast.getTextOfLatestToast())
        assertFalse(ran)
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        home.onActivityResult(999, 0, null)
        assertTrue(ran)
    }
}
