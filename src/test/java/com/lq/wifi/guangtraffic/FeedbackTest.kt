/*
 * Tests the feedback screen. open builds the intent, adding the jubao_type extra only when a value
 * is given, and submit fills the phone and idea fields and then clicks commit. The first test runs
 * against the server() helper: each pass picks a radio button, submits, waits until the activity
 * finishes, and finds its own post among the recorded feedbacks. The other tests check the
 * validation toasts, and the title and copy action chosen by jubao_type.
 */
package com.lq.wifi.guangtraffic

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dramenia.FeedbackActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * A null jubaoType leaves the extra out, so the activity falls back to its default title.
     */
    private fun open(jubaoType: Int? = null): Activity =
        start(Intent(app, FeedbackActivity::class.java).apply { jubaoType?.let { putExtra("jubao_type", it) } }).get()

    private fun submit(a: Activity, phone: String, idea: String) {
        a.findViewById<EditText>(R.id.et_phone).setText(phone)
        a.findViewById<EditText>(R.id.et_idea).setText(idea)
        a.findViewById<View>(R.id.tv_commit).performClick()
    }

    @Test
    fun feedbackReachesServerWithCheckedTypeThenToastsAndCloses() {
        server()
        // Each pair is a radio to click and the feedbackType the server must get; null means no
        // click, so the screen's default selection has to send 1, and rb_qt sends 99 rather than
        // 4.
        for ((radio, type) in listOf(null to 1, R.id.rb_ts to 2, R.id.rb_gz to 3, R.id.rb_qt to 99)) {
            val a = open()
            radio?.let { a.findViewById<View>(it).performClick() }
            // nanoTime makes the content unique, so single() below picks this pass's post even
            // though the server keeps posts from earlier passes.
            val idea = "idea ${System.nanoTime()}"
            // The idea is padded with spaces, and the record is matched on the bare idea, so the
            // content must be trimmed before it is sent.
            submit(a, "13800138000", "  $idea ")
            waitUntil { a.isFinishing }
            val sent = server().feedbacks.single { it["content"] == idea }
            assertEquals(type, sent["feedbackType"])
            assertEquals("13800138000", sent["contactInformation"])
            assertEquals("反馈成功", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun shortPhoneOrBlankTextOnlyToasts() {
        val a = open()
        // Ten digits, one short of a mobile number, so only the phone toast appears.
        submit(a, "1380013800", "idea")
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast())
        // Text made only of spaces counts as blank, and neither failure closes the activity.
        submit(a, "13800138000", "   ")
        assertEquals("反馈内容或者联系人不能为空", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
    }

    @Test
    fun titleFollowsJubaoTypeAndContactDialogCopies() {
        assertEquals("意见反馈", open().findViewById<TextView>(R.id.tv_title).text)
        // jubao_type 11 is the same value the mine tab's report entry sends.
        val a = open(11)
        assertEquals("投诉举报", a.findViewById<TextView>(R.id.tv_title).text)
        a.findViewById<View>(R.id.tv_lxkf).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.tv_copy).performClick()
        // primaryClip!! fails the test if the copy button put nothing on the clipboard.
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("123456789", clip.getItemAt(0).text)
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast())
    }
}
