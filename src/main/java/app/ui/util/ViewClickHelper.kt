/*
 * Binds a view's click to a ClickCallback, replacing any earlier click listener.
 */
package app.ui.util

import android.view.View

object ViewClickHelper {

    interface ClickCallback {
        fun onClick()
    }

    fun bind(view: View, callback: ClickCallback) {
        view.setOnClickListener { callback.onClick() }
    }
}
