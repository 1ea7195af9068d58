/*
 * Reuses PermissionDialog's layout and cancel button, but relabels the title, the text and the
 * confirm button; its confirm opens this app's system settings page.
 */
package app.ui.dialog

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.TextView
import com.lq.wifi.guangtraffic.R

/**
 * Shown after a permission was denied: explains it and offers the app's settings page.
 */
class PermissionRationaleDialog(context: Context, code: Int) : PermissionDialog(context, code) {

    /**
     * Set in the constructor, so it is in place before show; a later setOnConfirmListener call
     * would replace it.
     */
    init {
        setOnConfirmListener(object : OnConfirmListener {
            override fun onConfirm() {
                context.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                )
            }
        })
    }

    override fun initView() {
        // super.initView sets the shared texts and click handlers first, and then three labels are
        // overwritten.
        super.initView()
        findViewById<TextView>(R.id.tv_permission_title).text = "权限被拒绝"
        findViewById<TextView>(R.id.tv_permission_content).text = permissionPurpose(code) + "，请在设置中开启"
        findViewById<TextView>(R.id.tv_permission_confirm).text = "去设置"
    }
}
