/*
 * Shared helpers the Robolectric tests build on. Each test launches through launcherIntent and
 * start, polls with waitUntil while server work on other threads finishes, and checks navigation
 * with nextStarted.
 */
package com.lq.wifi.guangtraffic

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.server.ApiStubServer

/** The stand-in server at the app's configured address (started once per JVM). */
fun server(): ApiStubServer = ApiStubServer.shared()

/** Runs the main looper until the condition holds, while server calls run on their threads. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    // Idles the main looper between 20 ms sleeps, so results posted back from server threads are
    // handled before the next check.
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    // One last idle and check after the loop, so a timeout fails with the message instead of
    // returning quietly.
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue("condition not met in $timeoutMs ms", condition())
}

/** The manifest's launcher intent, as the home screen sends it. */
fun launcherIntent(): Intent {
    val app = RuntimeEnvironment.getApplication()
    return app.packageManager.getLaunchIntentForPackage(app.packageName)!!
}

/** Starts the activity that the intent names, as Android would. */
@Suppress("UNCHECKED_CAST")
fun start(intent: Intent): ActivityController<Activity> =
    Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()

/** The intent the activity started last, checked to name the expected class. */
fun Activity.nextStarted(): Intent? = shadowOf(this).nextStartedActivity
