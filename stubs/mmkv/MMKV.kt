// Stand-in for Tencent MMKV (its native library cannot load on the JVM): the calls the app makes,
// kept in Android's SharedPreferences.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val prefs: SharedPreferences) {

    fun getInt(key: String, defaultValue: Int): Int = prefs.getInt(key, defaultValue)
    fun getLong(key: String, defaultValue: Long): Long = prefs.getLong(key, defaultValue)
    fun getBoolean(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)
    fun getString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    fun putInt(key: String, value: Int): MMKV = apply { prefs.edit().putInt(key, value).apply() }
    fun putLong(key: String, value: Long): MMKV = apply { prefs.edit().putLong(key, value).apply() }
    fun putBoolean(key: String, value: Boolean): MMKV = apply { prefs.edit().putBoolean(key, value).apply() }
    fun putString(key: String, value: String?): MMKV = apply { prefs.edit().putString(key, value).apply() }

    companion object {
        /**
         * Used before initialize(), this lateinit throws UninitializedPropertyAccessException,
         * whereas MMKV throws IllegalStateException.
         */
        private lateinit var appContext: Context

        @JvmStatic
        fun initialize(context: Context): String {
            appContext = context.applicationContext
            return appContext.filesDir.path + "/mmkv"
        }

        @JvmStatic
        fun defaultMMKV(): MMKV = mmkvWithID("mmkv.default")

        @JvmStatic
        fun mmkvWithID(mmapID: String): MMKV =
            MMKV(appContext.getSharedPreferences(mmapID, Context.MODE_PRIVATE))
    }
}
