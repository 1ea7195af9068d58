package app.ui.dialog

import android.animation.AnimatorSet
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.TextView
import app.common.util.setOnSafeClickListener
import com.lq.wifi.guangtraffic.R

/**
 * Shown after a permission was denied: explains it and offers the app's settings page.
 */
class PermissionRationaleDialog(context: Context, private val code: Int) : BaseDialog(context) {

    override fun layoutId(): Int = R.layout.dialog_permission

    override fun widthRatio(): Float = 0.8F

    override fun enterAnimator(): AnimatorSet? = null

    override fun exitAnimator(): AnimatorSet? = null

    override fun initView() {
        findViewById<TextView>(R.id.tv_permission_title).text = "权限被拒绝"
        findViewById<TextView>(R.id.tv_permission_content).text = permissionPurpose(code) + "，请在设置中开启"
        findViewById<TextView>(R.id.tv_permission_confirm).text = "去设置"
        findViewById<TextView>(R.id.tv_permission_cancel).text = "取消"
        findViewById<TextView>(R.id.tv_permission_confirm).setOnSafeClickListener {
            dismiss()
            context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
            )
        }
        findViewById<TextView>(R.id.tv_permission_cancel).setOnSafeClickListener { dismiss() }
    }
}
