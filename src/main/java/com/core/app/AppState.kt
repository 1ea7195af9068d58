/*
 * Application class that, when created, publishes itself through the static context and instance
 * fields and initializes MMKV. Helpers that read AppState.context or stored values work only after
 * this onCreate has run. It answers CameraX's configuration request with the Camera2 default.
 */
package com.core.app

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import androidx.camera.camera2.Camera2Config
import androidx.camera.core.CameraXConfig
import app.common.util.ChannelHelper
import app.common.util.PreferenceStore
import com.tencent.mmkv.MMKV

/**
 * The application. It holds the app context for the helpers and gives CameraX its configuration.
 */
class AppState : Application(), CameraXConfig.Provider {

    override fun onCreate() {
        super.onCreate()
        context = this
        instance = this
        MMKV.initialize(this)
    }

    /**
     * Keeps the channel this install came from on the device.
     */
    fun saveLocalChannel() {
        // Saved under local_channel; each call overwrites the value.
        PreferenceStore.putString("local_channel", ChannelHelper.getChannel(this))
    }

    override fun getCameraXConfig(): CameraXConfig = Camera2Config.defaultConfig()

    companion object {
        // The field holds the application, which lives as long as the process.
        @SuppressLint("StaticFieldLeak")
        lateinit var context: Context
        private lateinit var instance: AppState

        // Throws if called before onCreate has set instance.
        fun init(): AppState = instance
    }
}
