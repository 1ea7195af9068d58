/*
 * Subclasses supply a layout, a width fraction, optional animators and initView. onCreate sets the
 * content and sizes the window before calling initView, so the views already exist when initView
 * runs.
 */
package app.ui.dialog

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import android.app.Dialog
import com.lq.wifi.guangtraffic.R

/**
 * A dialog of layoutId(), widthRatio() of the screen wide, that plays its animators on show and
 * dismiss.
 */
abstract class BaseDialog(context: Context) : Dialog(context, R.style.dialog) {

    abstract fun layoutId(): Int
    abstract fun widthRatio(): Float
    abstract fun enterAnimator(): AnimatorSet?
    abstract fun exitAnimator(): AnimatorSet?
    abstract fun initView()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId())
        // For example, a ratio of 0.8 on a 1080-pixel-wide screen gives 864 pixels; the height
        // wraps the content.
        window?.setLayout(
            (context.resources.displayMetrics.widthPixels * widthRatio()).toInt(),
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        initView()
    }

    override fun onStart() {
        super.onStart()
        enterAnimator()?.apply {
            setTarget(window?.decorView)
            start()
        }
    }

    override fun dismiss() {
        // With no exit animator the dialog closes at once; otherwise it closes only when the
        // animation ends.
        val exit = exitAnimator() ?: return super.dismiss()
        exit.setTarget(window?.decorView)
        exit.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) = dismissNow()
        })
        exit.start()
    }

    /**
     * Calls Dialog.dismiss directly, which skips the override above so the exit animator isn't
     * started again.
     */
    private fun dismissNow() = super.dismiss()
}
