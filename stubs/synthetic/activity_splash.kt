// Stand-in for the Kotlin Android Extensions synthetic views of activity_splash (the plugin is gone
// from current Kotlin): each property looks its view up by id.
package kotlinx.android.synthetic.main.activity_splash

import android.app.Activity
import com.airbnb.lottie.LottieAnimationView
import com.lq.wifi.guangtraffic.R

/**
 * Unlike the plugin's cached synthetic views, this searches again on every read.
 */
val Activity.ll_ani: LottieAnimationView get() = findViewById(R.id.ll_ani)
