/*
 * Shows a short toast through the app-wide AppState context, so no activity is needed.
 */
package app.base.util

import android.widget.Toast
import com.core.app.AppState

fun showToast(message: String?) {
    Toast.makeText(AppState.context, message, Toast.LENGTH_SHORT).show()
}
