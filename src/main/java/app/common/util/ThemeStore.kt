/*
 * Reads the saved theme style resource from default MMKV, falling back to AppTheme when none is
 * stored.
 */
@file:JvmName("ThemeStore")

package app.common.util

import com.google.gson.Gson
import com.lq.wifi.guangtraffic.R
import com.tencent.mmkv.MMKV

private val gson by lazy { Gson() }

// 默认主题样式资源
fun getTheme(): Int = MMKV.defaultMMKV().getInt("theme", R.style.AppTheme)
