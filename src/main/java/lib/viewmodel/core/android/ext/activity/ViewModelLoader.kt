/*
 * Fetches the view model of a class from the owner's store, so one owner keeps getting the same
 * instance until its store is cleared. A new instance comes from the owner's default factory.
 */
package lib.viewmodel.core.android.ext.activity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.reflect.KClass

object ViewModelLoader {
    /**
     * The owner's view model of that class; qualifier and parameters are not used by this app.
     */
    fun <T : ViewModel> getViewModel(owner: ViewModelStoreOwner, clazz: KClass<T>, qualifier: Any?, parameters: Any?): T =
        ViewModelProvider(owner).get(clazz.java)
}
