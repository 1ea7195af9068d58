/*
 * Opens a URL through a chooser titled with the given text, so the user picks the handling app
 * each time.
 */
package app.web.view.launch

import android.app.Activity
import android.content.Intent
import android.net.Uri

object WebLauncher {
    /**
     * Opens the page in a browser that the user picks under the given title.
     */
    fun open(activity: Activity, url: String, title: String) {
        activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW, Uri.parse(url)), title))
    }
}
