/*
 * Plays a timed checklist and then opens ResultGuideActivity. The fun_type extra chooses the
 * title, tip, Lottie assets and checklist items: five for type 1, four for type 2, and none for
 * any other value. startCountdown then drives a CountDownTimer of (items + 1) steps of stepDelay.
 * Each tick marks the next item complete in the list the adapter shows, while the counting text
 * climbs to 100% over the same span. items must be filled before startCountdown, because both
 * durations are computed from items.size.
 */
package com.melvenor.yjuz.guide

import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.app.home.base.BaseActivity
import com.airbnb.lottie.LottieAnimationView
import com.data.bean.CheckItem
import com.lq.wifi.guangtraffic.R
import com.widget.text.CountingTextView
import com.umeng.analytics.MobclickAgent
import org.jetbrains.anko.internals.AnkoInternals
import app.common.util.invokeOnDone
import app.common.util.PreferenceStore
import common.util.helper.TitleBarHelper
import app.ui.util.ViewClickHelper

class SignalBoostActivity : BaseActivity() {
    var timer: CountDownTimer? = null
    /**
     * 1 and 2 select content; any other value leaves items empty, so the countdown lasts a single
     * 800 ms step.
     */
    var funType = 0
    var fromGuidePage = false
    private var adapter =
        WifiDeviceAdapter(this@SignalBoostActivity)
    val items: MutableList<CheckItem> = ArrayList()
    /**
     * Length of one checklist step in milliseconds; it serves as both the timer interval and the
     * unit of the total duration.
     */
    val stepDelay = 800L

    override fun getLayoutId(): Int = R.layout.activity_signal_boost

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops onFinish from opening the result page after the user has already left
        // this screen.
        if (timer != null) timer!!.cancel()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun initData(savedInstanceState: Bundle?) {
        TitleBarHelper.setup(
            this,
            findViewById<RelativeLayout>(R.id.rl_waste)
        )
    }

    override fun initView() {
        PreferenceStore.put("isFirst", true)
        PreferenceStore.put("isGuide", true)
        // Defaults to 1 when the extra is absent.
        funType = intent.getIntExtra("fun_type", 1)
        fromGuidePage = intent.getBooleanExtra("ifFromGuidePage", false)
        when (funType) {
            1 -> {
                findViewById<View>(R.id.im_center).visibility = View.GONE
                findViewById<TextView>(R.id.tv_title).text = "信号增强"
                findViewById<TextView>(R.id.tv_tip).text = "网络信号增强中…"
                findViewById<LottieAnimationView>(R.id.lv_animation).imageAssetsFolder =
                    "activity_zqxh/images"
                findViewById<LottieAnimationView>(R.id.lv_animation).setAnimation("activity_zqxh/data.json")
                items.add(CheckItem("内置天线检测", false, R.mipmap.ic_boost_antenna))
                items.add(CheckItem("信号芯片温度检测", false, R.mipmap.ic_boost_chip_temp))
                items.add(CheckItem("数据信号检测", false, R.mipmap.ic_boost_data_signal))
                items.add(CheckItem("弱信号弥补", false, R.mipmap.ic_boost_weak_signal))
                items.add(CheckItem("网络应用管理", false, R.mipmap.ic_boost_app_manage))
                MobclickAgent.onEvent(this@SignalBoostActivity, "bdcs_course")
            }
            2 -> {
                findViewById<View>(R.id.im_center).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_title).text = "WiFi保镖"
                findViewById<TextView>(R.id.tv_tip).text = "WiFi加固优化中…"
                findViewById<LottieAnimationView>(R.id.lv_animation).imageAssetsFolder =
                    "activity_wifibb/images"
                findViewById<LottieAnimationView>(R.id.lv_animation).setAnimation("activity_wifibb/data.json")
                items.add(CheckItem("WiFi密码安全", false))
                items.add(CheckItem("链路节点加固", false))
                items.add(CheckItem("网络支付安全", false))
                items.add(CheckItem("隐私泄露保护", false))
                MobclickAgent.onEvent(this@SignalBoostActivity, "dcjc_course")
            }
        }
        findViewById<RecyclerView>(R.id.rc_list).layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rc_list).adapter = adapter
        // Without an item animator, notifyItemChanged redraws a row without the default change
        // animation.
        findViewById<RecyclerView>(R.id.rc_list).itemAnimator = null
        // onTick changes entries of items and notifies the adapter at the same index, so the
        // adapter must be given this list with the same positions.
        adapter.setNewInstance(items)
        // With 5 items this is 6 * 800 = 4800 ms; with 4 items it is 4000 ms. That matches the
        // countdown length, so the percentage reaches 100 when the timer finishes.
        findViewById<CountingTextView>(R.id.tv_speedup).setDuration((items.size + 1) * stepDelay)
        findViewById<CountingTextView>(R.id.tv_speedup).startCount("0", "100")
        findViewById<CountingTextView>(R.id.tv_speedup).setPostfixString("%")
        ViewClickHelper.bind(
            findViewById<ImageView>(R.id.im_back),
            object : ViewClickHelper.ClickCallback {
                override fun onClick() {
                    finish()
                }
            })
        startCountdown()
    }

    fun startCountdown() {
        // The extra step exists because the tick at full time marks nothing. With 5 items, at 4800
        // ms left (4799 / 800) = 5 fails the size check. At 4000 ms the first item completes, and
        // at 800 ms the last one, just before onFinish.
        timer = object : CountDownTimer((items.size + 1) * stepDelay, stepDelay) {
            override fun onTick(millisUntilFinished: Long) {
                // This check keeps the index from going below zero. Example with 5 items: at 3200
                // ms left, (3200 - 1) / 800 = 3, so the index is 5 - 3 - 1 = 1.
                if (items.size > ((millisUntilFinished - 1) / stepDelay).toInt()) {
                    val currentIndex = items.size - ((millisUntilFinished - 1) / stepDelay).toInt() - 1
                    if (currentIndex < items.size) {
                        // setComplete changes the item in place; notifyItemChanged then redraws
                        // only that row, and the scroll keeps the newest completed row in view.
                        items[currentIndex].setComplete(true);
                        adapter.notifyItemChanged(currentIndex)
                        findViewById<RecyclerView>(R.id.rc_list).smoothScrollToPosition(
                            currentIndex
                        );
                    }
                }
            }

            override fun onFinish() {
                // Stays 1 when funType is neither 1 nor 2.
                var fromStatus = 1
                when (funType) {
                    1 -> fromStatus = 7
                    2 -> fromStatus = 9
                }
                // The next page opens, and this one finishes, only inside the invokeOnDone callback.
                this@SignalBoostActivity.invokeOnDone {
                    // Passes the status under the key "from_statu" together with the guide-page
                    // flag received from the incoming intent.
                    AnkoInternals.internalStartActivity(
                        this@SignalBoostActivity,
                        ResultGuideActivity::class.java,
                        arrayOf(
                            Pair("from_statu", fromStatus),
                            Pair("ifFromGuidePage", fromGuidePage)
                        )
                    )
                    finish()
                }
            }
        }
        timer!!.start()
    }
}
