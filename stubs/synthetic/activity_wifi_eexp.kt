// Stand-in for the Kotlin Android Extensions synthetic views of activity_wifi_eexp (the plugin is
// gone from current Kotlin): each property looks its view up by id.
package kotlinx.android.synthetic.main.activity_wifi_eexp

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.lq.wifi.guangtraffic.R
import com.widget.text.CountingTextView

/**
 * Each read searches the view tree again, whereas the plugin's synthetic properties cache views
 * per activity.
 */
val Activity.fl_g_a: FrameLayout get() = findViewById(R.id.fl_g_a)
val Activity.rl_waste: RelativeLayout get() = findViewById(R.id.rl_waste)
val Activity.tv_text: TextView get() = findViewById(R.id.tv_text)
val Activity.iv_ljcl: ImageView get() = findViewById(R.id.iv_ljcl)
val Activity.rl_loading: RelativeLayout get() = findViewById(R.id.rl_loading)
val Activity.lav_fcw_loading: LottieAnimationView get() = findViewById(R.id.lav_fcw_loading)
val Activity.tv_loading: CountingTextView get() = findViewById(R.id.tv_loading)
