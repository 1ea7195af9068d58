// Stand-in for Anko's AnkoInternals (Anko is not served): starts an activity with the given extras.
package org.jetbrains.anko.internals

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.io.Serializable

object AnkoInternals {
    @JvmStatic
    fun internalStartActivity(ctx: Context, activity: Class<out Activity>, params: Array<out Pair<String, Any?>>) {
        // Non-Serializable values, even Parcelable ones, throw ClassCastException here, whereas
        // Anko puts Parcelable extras.
        val intent = Intent(ctx, activity)
        // Int, Boolean and String values are Serializable, so the typed getters read them back.
        params.forEach { (key, value) -> intent.putExtra(key, value as Serializable?) }
        ctx.startActivity(intent)
    }
}
