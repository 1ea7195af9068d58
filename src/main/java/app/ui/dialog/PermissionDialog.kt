/*
 * Explains a permission before the system asks for it, with text that permissionPurpose picks from
 * the request code. Confirm dismisses the dialog and then calls the listener, while cancel only
 * dismisses it. PermissionRationaleDialog reuses this layout and these handlers.
 */
package app.ui.dialog

import android.animation.AnimatorSet
import android.content.Context
import android.widget.TextView
import app.common.util.setOnSafeClickListener
import com.lq.wifi.guangtraffic.R

/**
 * Tells what the permission of request code `code` is for before the system asks for it.
 */
open class PermissionDialog(context: Context, protected val code: Int) : BaseDialog(context) {

    /**
     * Read when confirm is tapped, not when the views are built, so setting it any time before
     * that tap works; a later call replaces the earlier listener.
     */
    private var onConfirmListener: OnConfirmListener? = null

    fun setOnConfirmListener(listener: OnConfirmListener) {
        onConfirmListener = listener
    }

    override fun layoutId(): Int = R.layout.dialog_permission

    override fun widthRatio(): Float = 0.8F

    /**
     * Both animators are null, so BaseDialog shows and closes this dialog without animation.
     */
    override fun enterAnimator(): AnimatorSet? = null

    override fun exitAnimator(): AnimatorSet? = null

    override fun initView() {
        findViewById<TextView>(R.id.tv_permission_title).text = "权限申请"
        findViewById<TextView>(R.id.tv_permission_content).text = permissionPurpose(code)
        findViewById<TextView>(R.id.tv_permission_confirm).text = "去开启"
        findViewById<TextView>(R.id.tv_permission_cancel).text = "取消"
        findViewById<TextView>(R.id.tv_permission_confirm).setOnSafeClickListener {
            dismiss()
            onConfirmListener?.onConfirm()
        }
        findViewById<TextView>(R.id.tv_permission_cancel).setOnSafeClickListener { dismiss() }
    }

    interface OnConfirmListener {
        fun onConfirm()
    }
}

/**
 * 2 is storage, 3 is location.
 */
fun permissionPurpose(code: Int): String = when (code) {
    2 -> "需要存储权限，用于读取和保存图片"
    3 -> "需要定位权限，用于获取WiFi信息"
    else -> "需要相关权限才能使用此功能"
}
