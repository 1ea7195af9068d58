/*
 * Checks two dialogs under Robolectric, all shown on one AppCompatActivity built when the test
 * instance is created. The account-cancel dialog is built with type 0 and then type 1, and its
 * title, button and body texts are read through the text helper. Both of its buttons must close
 * it. The message dialog fragment is shown through the fragment manager, and its view is read only
 * after the main looper has run the pending transaction.
 */
package com.lq.wifi.guangtraffic

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.ui.dialog.CancelAccountDialog
import com.melvenor.home.MessageDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DialogsTest {

    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    /**
     * Reads a TextView's text as a String, so assertEquals can compare it with a literal and not
     * with a CharSequence.
     */
    private fun CancelAccountDialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun cancelAccountDialogShowsTextsByTypeAndConfirmsThenDismisses() {
        val warning = CancelAccountDialog(activity, 0).apply { show() }
        assertEquals("注销提示", warning.text(R.id.tv_title))
        assertEquals("注销", warning.text(R.id.tv_sure))
        assertTrue(warning.text(R.id.tv_content).startsWith("注销账号是不可恢复的操作，"))
        // Cancel closes the dialog even though no listener was set.
        warning.findViewById<TextView>(R.id.tv_cancel).performClick()
        assertFalse(warning.isShowing)

        val final = CancelAccountDialog(activity, 1)
        var showingOnConfirm = false
        final.setListener(object : CancelAccountDialog.OnConfirmListener {
            // The flag records whether the dialog was still showing when confirm ran, so the
            // assert on showingOnConfirm proves the listener is called before the dialog is
            // dismissed.
            override fun onConfirm() { showingOnConfirm = final.isShowing }
        })
        final.show()
        assertEquals("确认注销", final.text(R.id.tv_title))
        assertEquals("确定", final.text(R.id.tv_sure))
        assertTrue(final.text(R.id.tv_content).contains("彻底删除你的相关信息"))
        final.findViewById<TextView>(R.id.tv_sure).performClick()
        assertTrue(showingOnConfirm)
        assertFalse(final.isShowing)
    }

    @Test
    fun messageDialogShowsTheDefaultMessage() {
        val dialog = MessageDialogFragment()
        dialog.show(activity.supportFragmentManager, "message")
        // Showing a DialogFragment only queues a transaction; without idling, the view is not yet
        // created and requireView would throw.
        shadowOf(Looper.getMainLooper()).idle()
        val message = dialog.requireView().findViewById<TextView>(R.id.tvMessage).text
        assertEquals(activity.getString(R.string.str_key_facility_hint6), message)
    }
}
