/*
 * Runs as a JUnit test: it logs the server port, starts the launcher intent, runs the main looper
 * until it is idle, and prints the visible texts of the window and of any dialog still showing.
 */
package com.lq.wifi.guangtraffic

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Not a test: the README's start command. Starts the manifest's launcher activity under
 * Robolectric with the stand-in server running, and prints the texts that the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {

    @Test
    fun launch() {
        println("[launch] server at http://127.0.0.1:${server().port}/")
        val activity = start(launcherIntent()).get()
        // Idling first lets work posted during start-up, such as a dialog, appear before anything
        // is printed.
        shadowOf(Looper.getMainLooper()).idle()
        println("[launch] started ${activity.javaClass.name}")
        printTexts(activity.window.decorView)
        // The latest dialog may be null or one that was already dismissed, so it is printed only
        // while it is showing.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("[launch] dialog:")
            printTexts(it.window!!.decorView)
        }
    }

    private fun printTexts(view: View) {
        // A view that is GONE or INVISIBLE is skipped together with all of its children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  " + view.text)
        // Walks depth-first in child order, so texts print in layout order.
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
