/*
 * Runs a four-second holding screen that then hands off to WifiGuideActivity. initData starts
 * three timers that all last about four seconds: a counting text from 0 to 100, a progress-bar
 * animation, and an Rx interval. Only the interval's completion moves on, by calling goToNextPage.
 * The animator and disposable fields keep the running work reachable so onDestroy can stop it.
 */
package com.melvenor.yjuz.guide

import android.animation.TypeEvaluator
import android.animation.ValueAnimator
import android.animation.ValueAnimator.AnimatorUpdateListener
import android.os.Bundle
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.app.home.base.BaseActivity
import com.lq.wifi.guangtraffic.R
import com.widget.text.CountingTextView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import org.jetbrains.anko.internals.AnkoInternals
import app.common.util.prepareViewGroup
import app.common.util.PreferenceStore
import common.util.helper.TitleBarHelper
import app.ui.util.ViewClickHelper
import app.core.util.DeviceManager
import java.math.BigDecimal
import java.util.concurrent.TimeUnit
import kotlin.random.Random

class ProgressScanActivity : BaseActivity() {
    /**
     * Kept so onDestroy can dispose it; otherwise the interval would still complete and open the
     * guide page after this screen had been closed from the title bar.
     */
    var disposable: Disposable? = null
    /**
     * Kept so onDestroy can cancel it and stop the update listener from writing to the progress
     * bar after the activity is gone.
     */
    var animator: ValueAnimator? = null

    override fun getLayoutId(): Int = R.layout.activity_progress_scan

    override fun onDestroy() {
        super.onDestroy()
        if (animator != null) animator!!.cancel()
        if (disposable != null) disposable!!.dispose()
    }

    override fun initData(savedInstanceState: Bundle?) {
        PreferenceStore.put("isFirst", true)
        PreferenceStore.put("isFirst1", true)
        TitleBarHelper.setup(
            this,
            findViewById<RelativeLayout>(R.id.rl_waste)
        )
        TitleBarHelper.setLightStatusBar(this, false)
        ViewClickHelper.bind(
            findViewById<RelativeLayout>(R.id.rl_waste),
            object : ViewClickHelper.ClickCallback {
                override fun onClick() {
                    finish()
                }
            })
        // Random.nextInt(9) yields a value from 0 to 8 inclusive.
        DeviceManager.instance().count = Random.nextInt(9)
        // 4000 ms matches the animator duration and the four one-second ticks, so the text, the
        // bar and the page change finish together.
        findViewById<CountingTextView>(R.id.tv_speedup).setDuration(4000)
        findViewById<CountingTextView>(R.id.tv_speedup).startCount("0", "100")
        startProgressAnimation();
        startIntervalTicker();
    }

    override fun initView() {
        prepareViewGroup(findViewById<FrameLayout>(R.id.fl_g_a))
    }

    fun goToNextPage() {
        AnkoInternals.internalStartActivity(
            this,
            WifiGuideActivity::class.java,
            arrayOf()
        )
        finish()
    }

    fun startProgressAnimation() {
        // The evaluator below turns each interpolated fraction into a BigDecimal between 0 and
        // 100. The accelerate-decelerate fraction makes the bar move slowly at both ends.
        animator = ValueAnimator.ofObject(BigDecimalEvaluator(), BigDecimal(0), BigDecimal(100))
        if (animator != null) animator!!.duration = 4000
        if (animator != null) animator!!.interpolator =
            AccelerateDecelerateInterpolator()
        if (animator != null) animator!!.addUpdateListener(AnimatorUpdateListener { animation: ValueAnimator ->
            val value = animation.animatedValue as BigDecimal
            // Rounds half up to a whole percent, so 49.5 becomes 50.
            findViewById<ProgressBar>(R.id.pb_progress).progress = value.setScale(0, BigDecimal.ROUND_HALF_UP).toInt()
        })
        if (animator != null) animator!!.start()
    }

    fun startIntervalTicker() {
        // Emits 0 to 3, the first after one second and then one per second, so completion comes
        // about four seconds after subscribing. observeOn runs goToNextPage on the main thread.
        disposable = Observable.intervalRange(
            0,
            4,
            1,
            1,
            TimeUnit.SECONDS
        )
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(Consumer<Long> { t: Long -> ignoreTick(t) })
            .doOnComplete(Action { goToNextPage() })
            .subscribe()
    }

    // Individual ticks need no handling; completion moves on to the next page.
    private fun ignoreTick(tick: Long?) {
    }

    class BigDecimalEvaluator(): TypeEvaluator<Any> {
        /**
         * Computes start + (end - start) * fraction; with 0, 100 and a fraction of 0.25 this gives
         * 25.
         */
        override fun evaluate(fraction: Float, startValue: Any?, endValue: Any?): Any {
            val start = startValue as BigDecimal?
            val end = endValue as BigDecimal?
            return end!!.subtract(start).multiply(BigDecimal(fraction.toDouble())).add(start)
        }
    }
}
