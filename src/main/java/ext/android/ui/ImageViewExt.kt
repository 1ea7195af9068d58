/*
 * Shorter name for setImageResource with a drawable resource id.
 */
package ext.android.ui

import android.widget.ImageView
import androidx.annotation.DrawableRes

fun ImageView.setImageRes(@DrawableRes resId: Int) = setImageResource(resId)
