/*
 * Builds a plain Dialog with the shared dialog style at 80% of screen width and reports the user's
 * choice through Listener. Agree and reject each close the dialog before calling back, and the two
 * links open a stored agreement URL through WebLauncher.
 */
package app.view.dialog.privacy.agreement.popup

import android.app.Activity
import android.app.Dialog
import android.view.WindowManager
import android.widget.TextView
import app.common.util.PreferenceStore
import app.web.view.launch.WebLauncher
import com.lq.wifi.guangtraffic.R

/**
 * The first-start consent dialog. Its links open the user and privacy agreements stored by the
 * splash screen.
 */
object PrivacyDialog {

    interface Listener {
        fun onAgree()
        fun onReject()
    }

    fun show(activity: Activity, listener: Listener) {
        val dialog = Dialog(activity, R.style.dialog)
        dialog.setContentView(R.layout.dialog_privacy)
        dialog.window?.setLayout(
            (activity.resources.displayMetrics.widthPixels * 0.8F).toInt(),
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        // Back presses and outside taps can't close it, so the user has to press agree or reject.
        dialog.setCancelable(false)
        dialog.findViewById<TextView>(R.id.tv_user_agreement).setOnClickListener {
            openAgreement(activity, "user_agreement", "用户协议")
        }
        dialog.findViewById<TextView>(R.id.tv_privacy_agreement).setOnClickListener {
            openAgreement(activity, "privacy_agreement", "隐私政策")
        }
        dialog.findViewById<TextView>(R.id.tv_agree).setOnClickListener {
            dialog.dismiss()
            listener.onAgree()
        }
        dialog.findViewById<TextView>(R.id.tv_reject).setOnClickListener {
            dialog.dismiss()
            listener.onReject()
        }
        dialog.show()
    }

    private fun openAgreement(activity: Activity, key: String, title: String) {
        // When no URL is stored under the key, tapping the link does nothing.
        PreferenceStore.getString(key)?.let { WebLauncher.open(activity, it, title) }
    }
}
