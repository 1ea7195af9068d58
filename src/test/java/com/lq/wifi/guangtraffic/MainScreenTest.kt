/*
 * Covers MainActivity: switching among four tab fragments in the container, the network conflict
 * dialog at start-up and its 24-hour stamp under home_dialog, exit on a second back press, restart
 * from the splash after recreation, and the entries on the mine and video tabs. Most checks read
 * the next started intent rather than starting each screen. tabFromLauncher reaches MainActivity
 * the way a user does, through the launcher intent, the consent dialog and the splash screen, and
 * these tests also start the server.
 */
package com.lq.wifi.guangtraffic

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.common.util.PreferenceStore
import app.common.util.getNotebookId
import app.ui.dialog.CancelAccountDialog
import app.ui.dialog.NetworkConflictDialog
import com.account.home.login.LoginActivity
import com.app.home.camera.CameraActivity
import com.app.home.camera.ChoosePictureActivity
import com.app.home.camera.PicturePreviewActivity
import com.dramenia.FeedbackActivity
import com.lq.wifi.guangtraffic.ui.splash.SplashActivity
import com.melvenor.home.MainActivity
import com.melvenor.yjuz.guide.ProgressScanActivity
import com.melvenor.yjuz.notebookpicture.NotebookPictureAdapter
import com.melvenor.yjuz.notebookpicture.NotebookPictureDialog
import com.welbeno.camera.ComicCameraActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun startMain() = start(Intent(app, MainActivity::class.java))

    /**
     * Filtering by the container id keeps dialog fragments and other fragments out of the tab
     * count.
     */
    private fun MainActivity.tabFragments() = supportFragmentManager.fragments.filter { it.id == R.id.container }

    @Test
    fun eachTabShowsItsFragmentAndHighlightsOnlyItsTab() {
        val main = startMain().get() as MainActivity
        // Each entry pairs a tab's layout, label and icon ids with the icon it shows when
        // selected; home comes last, so the loop ends back on the first tab.
        val tabs = listOf(
            Triple(R.id.ll_two, R.id.tv_two, R.id.iv_two) to R.drawable.talk_bottom_select,
            Triple(R.id.ll_three, R.id.tv_three, R.id.iv_three) to R.drawable.shortvideo_bottom_select,
            Triple(R.id.ll_four, R.id.tv_four, R.id.iv_four) to R.drawable.profile_select,
            Triple(R.id.ll_one, R.id.tv_one, R.id.iv_one) to R.drawable.home_bottom_select
        )
        val home = main.homeFragment!!
        assertTrue(home.isVisible)
        for ((ids, selectedIcon) in tabs) {
            main.findViewById<View>(ids.first).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // Exactly one tab fragment is visible at a time; the others are hidden, not removed,
            // since all four are still counted at the end.
            assertEquals(1, main.tabFragments().count { !it.isHidden })
            assertEquals(ContextCompat.getColor(main, R.color.app_green), main.findViewById<TextView>(ids.second).currentTextColor)
            // createdFromResId compares the resource the icon was loaded from, not the bitmap.
            assertEquals(selectedIcon, shadowOf(main.findViewById<ImageView>(ids.third).drawable).createdFromResId)
            for ((other, _) in tabs.filter { it.first != ids }) {
                assertFalse(main.findViewById<View>(other.first).isSelected)
                assertEquals(ContextCompat.getColor(main, R.color.app_grey), main.findViewById<TextView>(other.second).currentTextColor)
            }
        }
        // Returning to home shows the same fragment instance, not a new one.
        assertSame(home, main.tabFragments().single { !it.isHidden })
        assertEquals(4, main.tabFragments().size)
    }

    @Test
    fun conflictDialogHasRedCountPartAndSubmitOpensScan() {
        val main = startMain().get()
        val dialog = ShadowDialog.getLatestDialog() as NetworkConflictDialog
        val title = dialog.findViewById<TextView>(R.id.tv_title).text as Spanned
        // single() requires exactly one colour span on the title.
        val span = title.getSpans(0, title.length, ForegroundColorSpan::class.java).single()
        assertEquals(Color.RED, span.foregroundColor)
        assertEquals("多个设备连接", title.substring(title.getSpanStart(span), title.getSpanEnd(span)))
        assertEquals("检测到您的网络有多个设备连接，一键清理蹭网设备", title.toString())

        dialog.findViewById<View>(R.id.tv_submit_te).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(ProgressScanActivity::class.java.name, main.nextStarted()!!.component!!.className)

        // A dialog built directly with type 1: its close icon dismisses it and starts nothing.
        val closing = NetworkConflictDialog(main, 1).apply { show() }
        closing.findViewById<View>(R.id.iv_cloase).performClick()
        assertFalse(closing.isShowing)
        assertEquals(null, main.nextStarted())
    }

    @Test
    fun conflictDialogShowsAtMostOnceIn24Hours() {
        startMain()
        val first = ShadowDialog.getLatestDialog()
        assertTrue(first is NetworkConflictDialog)
        // Showing the dialog writes the current time to home_dialog.
        assertTrue(System.currentTimeMillis() - PreferenceStore.getLong("home_dialog") < 5000)

        // 23 hours back is 82,800,000 ms, inside the day, so no new dialog is created and the
        // latest is still the first one.
        PreferenceStore.putLong("home_dialog", System.currentTimeMillis() - 23 * 3600_000L)
        startMain()
        assertSame(first, ShadowDialog.getLatestDialog())

        // 25 hours back is outside the day, so a new dialog appears.
        PreferenceStore.putLong("home_dialog", System.currentTimeMillis() - 25 * 3600_000L)
        startMain()
        assertNotSame(first, ShadowDialog.getLatestDialog())
    }

    @Test
    fun backTwiceWithin2SecondsExits() {
        val main = startMain().get() as MainActivity
        main.onBackPressed()
        assertEquals("请再按一次退出程序", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        // Moving the last press back 2001 ms makes the next press fall outside the two-second
        // window, so it only toasts again; the third press falls within the window and exits.
        main.lastBackPressTime -= 2001
        main.onBackPressed()
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun recreatedAfterProcessDeathRestartsFromSplash() {
        val controller = startMain()
        assertEquals(null, controller.get().nextStarted())
        // After recreation the activity starts the splash instead of resuming, and it must set
        // exactly the clear-task and new-task flags.
        controller.recreate()
        val restart = controller.get().nextStarted()!!
        assertEquals(SplashActivity::class.java.name, restart.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, restart.flags)
    }

    /** From the launcher, through consent and the splash, to MainActivity showing the given tab. */
    private fun tabFromLauncher(tab: Int): MainActivity {
        server()
        val splash = start(launcherIntent()).get()
        // Agreeing on the consent dialog, then three seconds of looper time, lets the splash start
        // MainActivity.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_agree).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val main = start(splash.nextStarted()!!).get() as MainActivity
        main.findViewById<View>(tab).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    @Test
    fun mineTabEntriesOpenTheCameraPictureFeedbackLoginAndAccountScreens() {
        val main = tabFromLauncher(R.id.ll_four)
        fun click(id: Int) = main.findViewById<View>(id).performClick()
        // Clicks an entry and returns the intent it started; the !! fails if the click started
        // nothing.
        fun opened(id: Int) = click(id).let { main.nextStarted()!! }
        assertEquals(CameraActivity::class.java.name, opened(R.id.tv_mine_camera).component!!.className)
        assertEquals(ChoosePictureActivity::class.java.name, opened(R.id.tv_mine_choose_picture).component!!.className)
        assertEquals(FeedbackActivity::class.java.name, opened(R.id.tv_mine_feedback).component!!.className)
        // The report entry opens feedback with jubao_type 11, which FeedbackTest ties to the
        // report title.
        assertEquals(11, opened(R.id.tv_mine_report).getIntExtra("jubao_type", 0))
        assertEquals(LoginActivity::class.java.name, opened(R.id.tv_mine_login).component!!.className)

        click(R.id.tv_mine_comic_camera)
        // The comic camera is started for a result; the result's imageUri is passed on to the
        // preview as a one-item list.
        val comic = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(ComicCameraActivity::class.java.name, comic.component!!.className)
        shadowOf(main).receiveResult(comic, Activity.RESULT_OK, Intent().putExtra("imageUri", "/shot.jpg"))
        val preview = main.nextStarted()!!
        assertEquals(PicturePreviewActivity::class.java.name, preview.component!!.className)
        assertEquals(arrayListOf("/shot.jpg"), preview.getStringArrayListExtra("imageUriList"))

        click(R.id.tv_mine_cancel_account)
        // Confirming the warning dialog opens the final dialog, and confirming that one leaves no
        // dialog showing.
        for (title in listOf("注销提示", "确认注销")) {
            val dialog = ShadowDialog.getLatestDialog() as CancelAccountDialog
            assertEquals(title, dialog.findViewById<TextView>(R.id.tv_title).text)
            dialog.findViewById<View>(R.id.tv_sure).performClick()
            assertFalse(dialog.isShowing)
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun videoTabEntryOpensNotebookPicturesAndKeepsTheChosenId() {
        val main = tabFromLauncher(R.id.ll_three)
        main.findViewById<View>(R.id.tv_notebook_picture).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The dialog lives in the tab fragment's child fragment manager, and single() requires it
        // to be the only child there.
        val dialog = main.tabThreeFragment!!.childFragmentManager.fragments.single() as NotebookPictureDialog
        val grid = dialog.requireView().findViewById<RecyclerView>(R.id.recycler_notebook_picture)
        grid.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.iv_notebook_picture).performClick()
        dialog.requireView().findViewById<View>(R.id.tv_notebook_picture_save).performClick()
        // Saving must store the id of the item at position 1, the one that was clicked.
        assertEquals((grid.adapter as NotebookPictureAdapter).data[1].id, getNotebookId())
    }
}
