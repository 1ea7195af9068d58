/*
 * Returns the MMKV store for a name; equal names share the same data.
 */
package app.base.util

import com.tencent.mmkv.MMKV

object SharedPrefs {
    fun getPreferences(name: String): MMKV = MMKV.mmkvWithID(name)
}
