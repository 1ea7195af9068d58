/*
 * ImmersionBar helpers for screens drawn under the status bar.
 */
package common.util.helper

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import com.gyf.immersionbar.ImmersionBar

object TitleBarHelper {

    /**
     * Pads the title view so that it sits below the status bar. A RelativeLayout centres its
     * children in its whole height; its gravity centres them below the padding instead.
     */
    fun setup(activity: Activity, titleView: View) {
        // Only a RelativeLayout title gets the gravity; any other view is padded only.
        ImmersionBar.setTitleBar(activity, titleView)
        (titleView as? RelativeLayout)?.setVerticalGravity(Gravity.CENTER_VERTICAL)
    }

    /**
     * A light status bar has dark icons and text.
     */
    fun setLightStatusBar(activity: Activity, light: Boolean) {
        // init applies the setting; the builder does not change the bar until it is called.
        ImmersionBar.with(activity).statusBarDarkFont(light).init()
    }
}
