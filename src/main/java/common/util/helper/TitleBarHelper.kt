package common.util.helper

import android.app.Activity
import android.view.View
import com.gyf.immersionbar.ImmersionBar

object TitleBarHelper {

    /**
     * Pads the title view so that it sits below the status bar.
     */
    fun setup(activity: Activity, titleView: View) {
        ImmersionBar.setTitleBar(activity, titleView)
    }

    /**
     * A light status bar has dark icons and text.
     */
    fun setLightStatusBar(activity: Activity, light: Boolean) {
        ImmersionBar.with(activity).statusBarDarkFont(light).init()
    }
}
