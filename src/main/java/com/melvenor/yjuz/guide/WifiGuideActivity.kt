/*
 * Shows how many devices DeviceManager currently counts, then runs a 0–100% counting animation
 * when iv_ljcl is tapped. When that animation ends, the screen opens ResultGuideActivity with the
 * count. Control runs from the click, through invokeOnDone and playLoadingAnimation, to the
 * counter's end listener, which calls openResultPage.
 */
package com.melvenor.yjuz.guide

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View

import com.app.home.base.BaseActivity
import com.lq.wifi.guangtraffic.R

import app.common.util.EventTracker
import app.common.util.EventValues
import app.common.util.PreferenceStore
import common.util.helper.TitleBarHelper
import app.ui.util.ViewClickHelper
import app.core.util.DeviceManager
import app.common.util.invokeOnDone
import app.common.util.prepareViewGroup

import kotlinx.android.synthetic.main.activity_wifi_eexp.*

class WifiGuideActivity : BaseActivity() {
    // Saved in initView so the count outlives the reset of DeviceManager's counter in
    // openResultPage.
    private var deviceCount=0
    override fun onInitData(){
        prepareViewGroup(fl_g_a)
    }

    override fun initView(savedInstanceState: Bundle?) {
        PreferenceStore.put("isFirst",true)
        PreferenceStore.put("isGuide",true)
        TitleBarHelper.setup(this@WifiGuideActivity, rl_waste)
        TitleBarHelper.setLightStatusBar(this@WifiGuideActivity, false)
        EventTracker.getInstance().trackEvent("fcwjcHand", "")
        deviceCount = DeviceManager.instance().count
        // The count is wrapped in a white font tag so it stands out within the sentence.
        tv_text.text = Html.fromHtml("当前存在<font color='#FFFFFF'>${deviceCount}个</font>蹭网设备")

        ViewClickHelper.bind(rl_waste, object : ViewClickHelper.ClickCallback {
            override fun onClick() {
                finish()
            }
        })
        ViewClickHelper.bind(iv_ljcl, object : ViewClickHelper.ClickCallback {
            override fun onClick() {
                // Tracking and the animation run from the block handed to invokeOnDone, not
                // directly on the tap.
                invokeOnDone {
                    EventTracker.getInstance().trackEventValue("fcwjcHand", EventValues.getEventValue())
                    playLoadingAnimation(true)
                }
            }
        })
    }

    private fun playLoadingAnimation(b: Boolean) {
        rl_loading.visibility = View.VISIBLE
        lav_fcw_loading.visibility = View.VISIBLE
        tv_loading.setDuration(3000)
        tv_loading.startCount("0", "100")
        tv_loading.setPostfixString("%")
        // This end listener is the only path to openResultPage in this class.
        tv_loading.setOnEndListener { openResultPage() }
    }

    fun openResultPage() {
        // With 3 devices, ResultGuideActivity receives deviceNum 3 from deviceCount, while
        // DeviceManager reads 0 from here on.
        DeviceManager.instance().count=0
        val intent = Intent(this, ResultGuideActivity::class.java)
        intent.putExtra("from_statu", 10)
        intent.putExtra("deviceNum", deviceCount)
        startActivity(intent)
        // Finishing removes this screen, so going back from the result page skips it.
        finish()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_wifi_eexp
    }
}
