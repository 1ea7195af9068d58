/*
 * Checks later launches and the other consent branches of the splash. A second start skips the
 * dialog and keeps the cached token, and Back is swallowed. Rejecting finishes without opening the
 * home page, and the baidu channel keeps its fixed agreement links. Each test launches from the
 * manifest intent and drives the main looper by hand, and holds asserts a condition across a
 * real-time window.
 */
package com.lq.wifi.guangtraffic

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import app.common.util.AgreementStore
import app.common.util.PreferenceStore
import com.melvenor.home.MainActivity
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartFlowTest {

    /**
     * Unlike waitUntil, this checks the condition on every pass for the whole window, so a value
     * that changes even briefly fails. With 20 ms sleeps, 1500 ms gives at most about 75 checks.
     */
    private fun holds(ms: Long, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(condition())
            Thread.sleep(20)
        }
    }

    @Test
    fun secondStartSkipsConsentSendsCachedTokenAndIgnoresBack() {
        server()
        start(launcherIntent())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_agree).performClick()
        waitUntil { PreferenceStore.getString("login_token") != null }
        val token = PreferenceStore.getString("login_token")!!

        val splash = start(launcherIntent()).get()
        // The shown-dialog list covers the whole test, so a size of 1 means only the first launch
        // showed consent.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        // The server returns a token it already issued unchanged and makes a new one otherwise, so
        // a stored value that stays equal shows the cached token was resent.
        holds(1500) { PreferenceStore.getString("login_token") == token }
        assertTrue(server().isIssued(token))

        splash.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        splash.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        // A full Back press, down and up, leaves the splash running, and it still moves on to
        // MainActivity afterwards.
        assertFalse(splash.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(MainActivity::class.java.name, splash.nextStarted()!!.component!!.className)
    }

    @Test
    fun rejectClosesTheApp() {
        val splash = start(launcherIntent()).get()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_reject).performClick()
        assertTrue(splash.isFinishing)
        assertFalse(AgreementStore.isAgreed())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Three seconds of looper time pass with no next page, so nothing delayed opens another
        // page after a rejection.
        assertNull(splash.nextStarted())
    }

    @Test
    fun baiduChannelKeepsTheFixedLinksWithoutRequest() {
        server()
        val app = RuntimeEnvironment.getApplication()
        // Writes the channel into the manifest metadata before launch, so the app sees
        // UMENG_CHANNEL as baidu.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .applicationInfo!!.metaData.putString("UMENG_CHANNEL", "baidu")
        val splash = start(launcherIntent()).get()
        val keys = listOf("privacy_agreement", "user_agreement", "sdk_list_agreement", "detailed_list_agreement")
        val fixed = keys.map { PreferenceStore.getString(it) }
        assertTrue(fixed.all { it!!.startsWith("https://h5.company.example/protocol-config/ggwfll/") })

        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.tv_user_agreement).performClick()
        // The click starts an intent that carries the page intent in EXTRA_INTENT, so the link is
        // read from that inner intent.
        val page = splash.nextStarted()!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(fixed[1], page.dataString)
        dialog.findViewById<View>(R.id.tv_agree).performClick()
        assertEquals("baidu", PreferenceStore.getString("local_channel"))
        waitUntil { PreferenceStore.getString("login_token") != null }
        // Once a token has arrived, the four links must stay equal to the fixed ones for half a
        // second, so no server response replaces them.
        holds(500) { keys.map { PreferenceStore.getString(it) } == fixed }
    }
}
