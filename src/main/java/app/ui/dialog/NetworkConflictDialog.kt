/*
 * Shows the network-conflict dialog at 80% of the width with no animation. Only for type 1 does it
 * set the partly coloured title and hook up the submit and close buttons. For every type it passes
 * fl_a_f and 1 to prepareViewGroup. Submit hands the launch of ProgressScanActivity to
 * invokeOnDone and then dismisses.
 */
package app.ui.dialog

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import app.common.util.invokeOnDone
import app.common.util.prepareViewGroup

import com.melvenor.yjuz.guide.ProgressScanActivity
import com.lq.wifi.guangtraffic.R
import com.textkit.span.SpanBuilder
import org.jetbrains.anko.internals.AnkoInternals

class NetworkConflictDialog(private val context: Context, type: Int) :
    BaseDialog(context) {

    val type: Int? = type

    override fun layoutId(): Int {
        return R.layout.scanning_network_conflict
    }

    override fun widthRatio(): Float {
        return 0.8F
    }

    override fun enterAnimator(): Nothing? {
        return null
    }

    override fun exitAnimator(): Nothing? {
        return null
    }

    override fun initView() {
        if (type == 1) {
            // Title with the device count part highlighted in red
            SpanBuilder.with(findViewById<TextView>(R.id.tv_title)).apply {
                append("检测到您的网络有")
                append("多个设备连接")
                setForegroundColor(Color.parseColor("#FF0000"))
                append("，一键清理蹭网设备")
                create()
            }
            findViewById<TextView>(R.id.tv_submit_te).setOnClickListener {
                onSubmitClick(it)
            }
            findViewById<ImageView>(R.id.iv_cloase).setOnClickListener {
                onCloseClick(it)
            }
        }

        (activityContext as AppCompatActivity).prepareViewGroup(findViewById<FrameLayout>(R.id.fl_a_f), 1)
    }

    private fun onSubmitClick(view: View) { // 提交
        (activityContext as AppCompatActivity).invokeOnDone {
            // The empty array starts the activity with no extras.
            AnkoInternals.internalStartActivity(
                activityContext as AppCompatActivity, ProgressScanActivity::class.java, arrayOf()
            )
        }
        // The dialog closes as soon as invokeOnDone returns, whether or not its block has run yet.
        dismiss()
    }

    private fun onCloseClick(view: View) {
        dismiss()
    }

    /**
     * Returns the constructor's context unchanged. Every AppCompatActivity cast in this class goes
     * through it.
     */
    val activityContext: Context get() = context

}
