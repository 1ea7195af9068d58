/*
 * Runs a first launch from the manifest's launcher intent against the shared ApiStubServer. The
 * consent dialog appears while agreement links are fetched and stored. Tapping agree records
 * consent and the channel, and a token the server issued is saved. After three seconds of looper
 * time, the splash starts MainActivity and finishes.
 */
package com.lq.wifi.guangtraffic

import android.os.Looper
import android.view.View
import app.common.util.AgreementStore
import app.common.util.PreferenceStore
import com.melvenor.home.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun firstStartAsksConsentThenStoresLinksAndTokenAndOpensMain() {
        // The server has to be running before the splash starts, because the link request is made
        // while the dialog is still open.
        server()
        val splash = start(launcherIntent()).get()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        waitUntil { PreferenceStore.getString("detailed_list_agreement") != null }
        assertTrue(PreferenceStore.getString("user_agreement")!!.endsWith("/agreement/user.html"))

        dialog.findViewById<View>(R.id.tv_agree).performClick()
        assertTrue(AgreementStore.isAgreed())
        assertEquals("official", PreferenceStore.getString("local_channel"))
        waitUntil { PreferenceStore.getString("login_token") != null }
        // isIssued shows that the token came from the server's token route and was not made on the
        // device.
        assertTrue(server().isIssued(PreferenceStore.getString("login_token")!!))

        // idleFor moves the looper clock forward three seconds and runs everything posted with up
        // to that delay, which here includes starting MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(MainActivity::class.java.name, splash.nextStarted()!!.component!!.className)
        assertTrue(splash.isFinishing)
    }
}
