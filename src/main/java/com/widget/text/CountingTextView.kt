/*
 * A TextView that animates a number. startCount parses both strings as floats and runs a
 * ValueAnimator between them. Each frame writes the value cut to a whole number plus the postfix,
 * and the end listener runs when the animation finishes. The duration is read when a count starts,
 * so set it first; the postfix is read on every frame, so changing it affects a running count.
 */
package com.widget.text

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Counts up from one number to another over the duration, showing whole numbers with the postfix,
 * then calls the end listener.
 */
class CountingTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    private var duration = 1000L
    private var postfix = ""
    private var onEnd: (() -> Unit)? = null
    private var animator: ValueAnimator? = null

    fun setDuration(duration: Long) {
        this.duration = duration
    }

    fun setPostfixString(postfix: String) {
        this.postfix = postfix
    }

    fun setOnEndListener(listener: () -> Unit) {
        onEnd = listener
    }

    fun startCount(from: String, to: String) {
        // A new count first drops the old animator's listeners and cancels it. Cancelling alone
        // would fire onAnimationEnd, so the replaced count would call onEnd and keep writing text.
        animator?.removeAllListeners()
        animator?.cancel()
        // toFloat throws NumberFormatException for text such as "abc". A count from "0" to "99.9"
        // shows 0 up to 99, because toInt cuts off the fraction.
        animator = ValueAnimator.ofFloat(from.toFloat(), to.toFloat()).apply {
            setDuration(this@CountingTextView.duration)
            addUpdateListener { text = "${(it.animatedValue as Float).toInt()}$postfix" }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    onEnd?.invoke()
                }
            })
            start()
        }
    }

    override fun onDetachedFromWindow() {
        // A count still running when the page closes ends without calling back.
        animator?.removeAllListeners()
        animator?.cancel()
        super.onDetachedFromWindow()
    }
}
