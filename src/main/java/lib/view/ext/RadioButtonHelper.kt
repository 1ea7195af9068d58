/*
 * Tints a radio button's button drawable with one color for all states, using the compat call so
 * older Android versions get it too.
 */
package lib.view.ext

import android.content.res.ColorStateList
import android.widget.RadioButton
import androidx.core.widget.CompoundButtonCompat

object RadioButtonHelper {
    fun setTint(radioButton: RadioButton, color: Int) {
        CompoundButtonCompat.setButtonTintList(radioButton, ColorStateList.valueOf(color))
    }
}
