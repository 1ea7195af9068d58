/*
 * Wraps the Activity Result API in an RxJava Observable. Each subscription registers a one-off
 * launcher, shows the system prompt, emits a single Result and completes.
 */
package app.permissions.request

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable
import java.util.concurrent.atomic.AtomicInteger

/**
 * Asks the system for runtime permissions and emits one result.
 */
class PermissionRequester(private val activity: FragmentActivity) {

    class Result(val granted: Boolean)

    /**
     * Emits granted = true when every permission is granted.
     */
    fun request(vararg permissions: String): Observable<Result> = Observable.create { emitter ->
        var launcher: ActivityResultLauncher<Array<String>>? = null
        /**
         * Each request takes a fresh numbered key, so requests in flight don't collide in the
         * registry. This register form has no lifecycle owner, so the unregister in the callback
         * is what releases it.
         */
        launcher = activity.activityResultRegistry.register(
            "permission_request#" + nextKey.getAndIncrement(),
            ActivityResultContracts.RequestMultiplePermissions()
        ) { grants ->
            launcher?.unregister()
            // An empty map, as when the prompt is cancelled, counts as not granted.
            emitter.onNext(Result(grants.isNotEmpty() && grants.values.all { it }))
            emitter.onComplete()
        }
        launcher.launch(arrayOf(*permissions))
    }

    private companion object {
        val nextKey = AtomicInteger()
    }
}
