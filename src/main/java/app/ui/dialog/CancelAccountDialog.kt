/*
 * Shows the account-cancellation confirmation dialog at 80% of the width with no enter or exit
 * animation, filling the title, button and message from the type it was built with. The confirm
 * button calls the stored listener and then closes the dialog, while cancel only closes it.
 */
package app.ui.dialog

import android.animation.AnimatorSet
import android.content.Context
import android.text.Html
import android.widget.TextView

import app.common.util.setOnSafeClickListener

import com.lq.wifi.guangtraffic.R

class CancelAccountDialog(context: Context, private val type: Int) :
    BaseDialog(context) {

    var onConfirmListener: OnConfirmListener? = null
        private set

    fun setListener(onClickListen: OnConfirmListener) {
        onConfirmListener = onClickListen
    }

    override fun layoutId(): Int {
        return R.layout.dialog_cancel_account
    }

    override fun widthRatio(): Float {
        return 0.8F
    }

    override fun enterAnimator(): AnimatorSet? {
        return null
    }

    override fun exitAnimator(): AnimatorSet? {
        return null
    }

    override fun initView() {
        // Only type 1 gets the first wording. Every other value, including 0 or negatives, falls
        // to the else branch.
        if (type == 1) {
            findViewById<TextView>(R.id.tv_sure).text = "确定"
            findViewById<TextView>(R.id.tv_title).text = "确认注销"
            findViewById<TextView>(R.id.tv_content).text =
                Html.fromHtml("我们将<font color=\"#FF3E3E\">彻底删除你的相关信息</font>，一旦删除将不可恢复，请确认是否注销")
        } else {
            findViewById<TextView>(R.id.tv_sure).text = "注销"
            findViewById<TextView>(R.id.tv_title).text = "注销提示"
            findViewById<TextView>(R.id.tv_content).text =
                Html.fromHtml("注销账号是<font color=\"#FF3E3E\">不可恢复的操作，</font>操作之前请确认与账号相关的服务均可进行妥善处理")
        }
        // The listener runs before dismiss, so its code runs while the dialog is still showing.
        // With no listener set, the click only dismisses.
        findViewById<TextView>(R.id.tv_sure).setOnSafeClickListener {
            onConfirmListener?.onConfirm()
            dismiss()
        }
        findViewById<TextView>(R.id.tv_cancel).setOnSafeClickListener {
            dismiss()
        }
    }

    interface OnConfirmListener {

        fun onConfirm()

    }

}
