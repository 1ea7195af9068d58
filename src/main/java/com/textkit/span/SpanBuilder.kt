/*
 * Chains text parts into one SpannableStringBuilder and puts the result on the TextView when
 * create is called.
 */
package com.textkit.span

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView

/**
 * Builds a text of parts; a style applies to the part appended just before it.
 */
class SpanBuilder private constructor(private val textView: TextView) {

    private val text = SpannableStringBuilder()
    /**
     * Start of the latest part. After append("ab") and then append("cd"), setForegroundColor
     * colors offsets 2 to 4.
     */
    private var lastStart = 0

    fun append(part: CharSequence): SpanBuilder {
        lastStart = text.length
        text.append(part)
        return this
    }

    fun setForegroundColor(color: Int): SpanBuilder {
        // EXCLUSIVE_EXCLUSIVE keeps the color from spreading to text appended later at either
        // edge.
        text.setSpan(ForegroundColorSpan(color), lastStart, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return this
    }

    /** Puts the text on the view. */
    fun create(): CharSequence {
        textView.text = text
        return text
    }

    companion object {
        fun with(textView: TextView) = SpanBuilder(textView)
    }
}
