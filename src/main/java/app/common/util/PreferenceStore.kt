/*
 * Wraps the default MMKV instance, which the store getter fetches again on every access, so MMKV
 * must be initialised before the first call. The typed getters and setters map one-to-one onto
 * MMKV, and put picks one by the value's runtime type.
 */
package app.common.util

import com.tencent.mmkv.MMKV

/**
 * App-wide key-value settings. Missing keys read as null, 0 or false.
 */
object PreferenceStore {
    private val store: MMKV get() = MMKV.defaultMMKV()

    /**
     * Types other than Boolean, Int and Long are saved as toString(). For example, put("k", 1.5F)
     * saves "1.5", which only getString can read back.
     */
    fun put(key: String, value: Any) {
        when (value) {
            is Boolean -> putBoolean(key, value)
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            else -> putString(key, value.toString())
        }
    }

    /**
     * Lets callers write PreferenceStore["key"] = value.
     */
    operator fun set(key: String, value: Any) = put(key, value)

    fun putString(key: String, value: String?) { store.putString(key, value) }
    fun getString(key: String): String? = store.getString(key, null)
    fun putLong(key: String, value: Long) { store.putLong(key, value) }
    fun getLong(key: String): Long = store.getLong(key, 0L)
    fun putBoolean(key: String, value: Boolean) { store.putBoolean(key, value) }
    fun getBoolean(key: String): Boolean = store.getBoolean(key, false)
    fun putInt(key: String, value: Int) { store.putInt(key, value) }
    fun getInt(key: String): Int = store.getInt(key, 0)
}
