/*
 * Runs a CameraX capture screen: after the preview view is laid out, it binds preview,
 * still-capture and frame-analysis use cases to this activity's lifecycle for the selected front
 * or back camera. A tap on the shutter writes a JPEG into an app folder and hands it to
 * PhotoSaveCallback, which moves to the UI thread to show the shot and post-process it.
 * Post-processing may rewrite the image as a rotated, mirrored PNG, depending on manufacturer, SDK
 * level and camera. It then opens PicturePreviewActivity with the collected paths and finishes.
 * The orientation and display listeners both write imageCapture's target rotation, and
 * cameraSelector drives both binding and post-processing.
 */
package com.app.home.camera

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.view.OrientationEventListener
import android.view.Surface
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import com.app.home.base.BaseActivity
import com.bumptech.glide.Glide
import com.google.common.util.concurrent.ListenableFuture
import com.lq.wifi.guangtraffic.R
import app.common.util.PreferenceStore
import app.ui.util.ViewClickHelper
import common.util.tools.image.BitmapUtils
import common.util.tools.image.FileUtils
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.properties.Delegates

class CameraActivity : BaseActivity() {

    @delegate:SuppressLint("SdCardPath")
    private val comicPath by lazy {
        // Folder for captures: the storage directory plus the app-name string resource, resolved
        // lazily on first capture because resources are not ready at construction.
        FileUtils.getStorageDirectory().path + "/" + resources.getString(com.umeng.umzid.R.string.app_name)
    }

    /**
     * Single worker thread that runs both the analyzer and the saved-image callbacks; it is
     * created in initialize and shut down in onDestroy.
     */
    private lateinit var cameraExecutor: ExecutorService
    private var cameraProvider: ProcessCameraProvider? = null
    private var preview: Preview? = null
    private var imageCapture: ImageCapture? = null
    /**
     * Written by PhotoSaveCallback.onImageSaved before showCapturedImage reads it, so it holds the
     * most recent capture.
     */
    private var savedImageUri: Uri? = null
    /**
     * Starts on the front camera; the switch button toggles it, and handleCapturedImage reads it
     * to decide which shots are mirrored.
     */
    private var cameraSelector: CameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA
    /**
     * Stays -1 until onPreviewReady stores the preview's real display id, so onDisplayChanged
     * ignores every event that arrives before then.
     */
    private var displayId: Int = -1
    /**
     * Paths handed to PicturePreviewActivity as a string list; handleCapturedImage appends one
     * entry per processed shot.
     */
    private val savedImagePaths = arrayListOf<String>()

    private val displayManager by lazy {
        getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    }

    /**
     * Converts the sensor angle into the opposite Surface rotation so captured images stay
     * upright. For example, 100° maps to ROTATION_270 and 350° maps to ROTATION_0. It is enabled
     * in onStart and disabled in onDestroy.
     */
    val orientationListener by lazy {
        object: OrientationEventListener(this) {
            @SuppressLint("SwitchIntDef")
            override fun onOrientationChanged(angle: Int) {
                // The device reports an unknown angle when lying flat; returning here keeps the
                // last rotation instead of resetting it.
                if (angle == ORIENTATION_UNKNOWN) {
                    return
                }

                val rotation = when (angle) {
                    in 45 until 135 -> Surface.ROTATION_270
                    in 135 until 225 -> Surface.ROTATION_180
                    in 225 until 315 -> Surface.ROTATION_90
                    else -> Surface.ROTATION_0
                }

                // Null-safe because orientation events can arrive before bindCameraUseCases has
                // built imageCapture.
                imageCapture?.targetRotation = rotation
            }
        }
    }

    /**
     * Every assignment, including assigning the same value, swaps the flash icon. The initial
     * value alone runs no callback, which is why initialize assigns it once.
     */
    private var flashMode by Delegates.observable(ImageCapture.FLASH_MODE_OFF) { _, _, newValue ->
        findViewById<ImageView>(R.id.iv_light).setImageResource(if (newValue == ImageCapture.FLASH_MODE_ON) R.mipmap.ic_open_camrea_flash else R.mipmap.ic_close_camrea_flash)
    }

    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(p0: Int) = Unit

        override fun onDisplayChanged(displayId: Int) {
            findViewById<PreviewView>(R.id.previewView)?.run {
                // Only the display that hosts the preview counts; changes on other displays leave
                // the capture rotation alone.
                if (displayId == this@CameraActivity.displayId) {
                    Log.d("CameraActivity", "Rotation changed: ${display.rotation}")
                    imageCapture?.targetRotation = display.rotation
                }
            }
        }

        override fun onDisplayRemoved(p0: Int) = Unit
    }

    override fun getLayoutId(): Int {
        return R.layout.camera_activity
    }

    override fun initViews() {

    }

    override fun initialize(savedInstanceState: Bundle?) {
        PreferenceStore["isFirst"] = true
        PreferenceStore["isFirst3"] = true

        intent.getBooleanExtra("isTake", false)

        // Initialize our background executor
        cameraExecutor = Executors.newSingleThreadExecutor()

        // Every time the orientation of device changes, update rotation for use cases
        displayManager.registerDisplayListener(displayListener, null)

        // The assignment triggers the observable callback, so the icon matches the OFF state from
        // the start.
        flashMode = ImageCapture.FLASH_MODE_OFF

        // Run after the preview view is laid out so that its display is available.
        findViewById<PreviewView>(R.id.previewView).post { onPreviewReady() }

        findViewById<ImageView>(R.id.iv_light).setOnClickListener {
            onLightClick(it)
        }

        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            onCloseClick(it)
        }

        ViewClickHelper.bind(findViewById<ImageView>(R.id.tv_switch_camera), object : ViewClickHelper.ClickCallback {
            override fun onClick() {
                // Toggles between the two default selectors and rebinds; bindCameraUseCases
                // unbinds the previous camera first.
                cameraSelector = if (cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
                startCamera()
            }
        })


        ViewClickHelper.bind(findViewById<ImageView>(R.id.iv_take_picture), object : ViewClickHelper.ClickCallback {
            @SuppressLint("CheckResult")
            override fun onClick() {
                // Each tap creates a new file named by the current millisecond time, so separate
                // shots do not overwrite each other.
                val photoFile = File(comicPath, "${System.currentTimeMillis()}.jpg")
                photoFile.parentFile?.mkdirs()
                // A fresh callback per shot keeps each capture's file separate. Both lateinit
                // fields must be set before takePicture, or the callback throws on access.
                val callback = PhotoSaveCallback()
                callback.activity = this@CameraActivity
                callback.photoFile = photoFile
                // Does nothing if the camera has not been bound yet, because imageCapture is still
                // null.
                imageCapture?.takePicture(ImageCapture.OutputFileOptions.Builder(photoFile).build(), cameraExecutor, callback)
            }
        })
    }

    private fun onPreviewReady() {
        // The view's display is only available once the view is attached, which is why this runs
        // from the posted callback.
        findViewById<PreviewView>(R.id.previewView).display.displayId.also {
            displayId = it
        }
        startCamera()
    }

    @SuppressLint("UnsafeOptInUsageError")
    private fun startCamera() {
        // The provider arrives asynchronously; the listener runs on the main executor, so binding
        // and view lookups happen on the UI thread.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // CameraProvider
        cameraProviderFuture.addListener({
            // CameraProvider
            bindCameraUseCases(cameraProviderFuture)
        }, ContextCompat.getMainExecutor(this))
    }

    private fun bindCameraUseCases(cameraProviderFuture: ListenableFuture<ProcessCameraProvider>) {
        try {
            // The listener fires only after the future completes, so get() returns at once. Either
            // failure shows a toast and leaves nothing bound.
            cameraProvider = cameraProviderFuture.get()
        } catch (e: InterruptedException) {
            Toast.makeText(this, "Error starting camera", Toast.LENGTH_SHORT).show()
            return
        } catch (e: ExecutionException) {
            Toast.makeText(this, "Error starting camera", Toast.LENGTH_SHORT).show()
            return
        }

        // Get screen metrics
        val metrics = DisplayMetrics().also { findViewById<PreviewView>(R.id.previewView).display.getRealMetrics(it) }

        // Build and bind the camera use cases
        val rotation = findViewById<PreviewView>(R.id.previewView).display.rotation
        selectAspectRatio(metrics.widthPixels, metrics.heightPixels)
        cameraProvider ?: throw IllegalStateException("Camera initialization failed.")

        // Preview
        preview = Preview.Builder().setTargetRotation(rotation).setTargetResolution(Size(1080, 1920)).build()

        // ImageCapture
        imageCapture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
            .setFlashMode(flashMode).setTargetRotation(rotation)
            .setTargetResolution(Size(1080, 1920))
            .build()

        // Frames are delivered on cameraExecutor to analyzeFrame.
        val imageAnalysis = ImageAnalysis.Builder().setTargetResolution(Size(1080, 1920)).setTargetRotation(rotation)
            .build().also { it.setAnalyzer(cameraExecutor, this::analyzeFrame) }

        cameraProvider?.apply {
            // Clears any earlier binding, such as the other camera's, before the new set is bound.
            unbindAll()
            try {
                // A variable number of use-cases can be passed here
                bindToLifecycle(
                    this@CameraActivity, cameraSelector, preview!!, imageCapture!!, imageAnalysis)
                // Attach the viewfinder's surface provider to preview use case

                preview?.setSurfaceProvider(findViewById<PreviewView>(R.id.previewView).surfaceProvider)
            } catch (exc: Exception) {
                // A bind failure, such as a missing camera for the selector, is only logged; the
                // preview stays blank.
                Log.e("CameraActivity", "Failed to bind use cases", exc)
            }
        }

    }

    private fun analyzeFrame(image: ImageProxy) {
        // Closing each frame releases its buffer so CameraX can deliver the next one.
        image.close()
    }

    private fun onCloseClick(view: View) {
        finish()
    }

    private fun onLightClick(view: View) {
        // Updates both the delegate, which swaps the icon, and the live use case, so the next
        // capture uses the new mode.
        flashMode = if (flashMode == ImageCapture.FLASH_MODE_OFF) ImageCapture.FLASH_MODE_ON else ImageCapture.FLASH_MODE_OFF
        imageCapture?.flashMode = flashMode
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraExecutor.shutdown()
        // Unregister the display and orientation listeners
        displayManager.unregisterDisplayListener(displayListener)
        orientationListener.disable()
    }

    override fun onStart() {
        super.onStart()
        orientationListener.enable()
    }


    /**
     * Nested rather than inner, so it reaches the activity only through the activity field set
     * before capture.
     */
    class PhotoSaveCallback : ImageCapture.OnImageSavedCallback {
        lateinit var activity: CameraActivity
        lateinit var photoFile: File

        private fun showCapturedImage(activity: CameraActivity) {
            // Hides the viewfinder and capture controls and shows the still image view in their
            // place.
            activity.findViewById<PreviewView>(R.id.previewView).visibility = View.GONE
            activity.findViewById<RelativeLayout>(R.id.rl_take_picture).visibility = View.GONE
            activity.findViewById<ImageView>(R.id.iv_take_image_show).visibility = View.VISIBLE
            activity.findViewById<RelativeLayout>(R.id.rl_setting_take_camera).visibility = View.GONE


            Glide.with(activity)
                .load(activity.savedImageUri)
                .into(activity.findViewById<ImageView>(R.id.iv_take_image_show))


            // Runs on the UI thread right after queuing the Glide load; post-processing and the
            // activity hand-off follow from here.
            activity.handleCapturedImage(activity.savedImageUri)
        }

        // Callback when photo capture fails
        override fun onError(exception: ImageCaptureException) {
            // Failures are only logged; the screen stays on the live preview, so another shot can
            // be taken.
            Log.e("CameraActivity", "Photo capture failed: ${exception.message}")
            exception.printStackTrace()
        }

        // Callback when photo is captured successfully
        override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
            // Create a Uri from the saved file

            activity.savedImageUri = if (outputFileResults.savedUri == null) {
                // Falls back to a file Uri built from the known output file when CameraX reports
                // no saved Uri.
                photoFile.toUri()
            } else {
                outputFileResults.savedUri
            }

            // onImageSaved runs on cameraExecutor, so view changes must move to the UI thread.
            activity.runOnUiThread {
                showCapturedImage(activity)
            }
        }
    }



    /**
     * Resolves the Uri to a file path, then branches on manufacturer string and SDK level. Two of
     * those branches do nothing. The third, on P and later, processes back-camera shots. Every
     * other device processes front-camera shots. Processing decodes the file, applies the stored
     * rotation, mirrors it and writes PNG data back to the same path.
     */
    private fun handleCapturedImage(savedImageUri: Uri?) {
        val path = FileUtils.getPathFromUri(this, savedImageUri)

        if (Build.MANUFACTURER.uppercase() == "OPPO" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {


        } else if (Build.MANUFACTURER.uppercase() == "VIVO" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {


        } else if (Build.MANUFACTURER.uppercase() == "XIAOMI" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            var originalBitmap = BitmapFactory.decodeFile(path)

            // 判断是否为后置摄像头

            if (cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA) {

                // Rotation is read from the saved file before it is overwritten, so it is applied
                // to the pixels directly.
                val degree = BitmapUtils.readPictureDegree(path)

                if (degree != 0) {
                    // 旋转 Bitmap
                    originalBitmap = BitmapUtils.rotateBitmap(originalBitmap, degree)
                }


                val mirroredBitmap = originalBitmap.let {
                    // 镜像翻转
                    val matrix = Matrix()
                    // Scaling x by -1 flips across x=0; createBitmap with a matrix shifts the
                    // result back into frame. At width 1080, column 0 ends up at column 1079.
                    matrix.postScale(-1f, 1f)

                    Bitmap.createBitmap(it, 0, 0, it.width, it.height, matrix, true)
                }

                val savedImageFile = File(path)
                // 如果目标文件夹不存在，则创建
                if (!savedImageFile.exists()) {
                    savedImageFile.mkdirs()
                }
                // 将 Bitmap 保存到文件
                try {
                    val fos = FileOutputStream(savedImageFile)
                    fos.use {
                        // PNG is lossless, so the quality value 90 has no effect. flush runs only
                        // when encoding succeeds; use then closes the stream.
                        if (mirroredBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos)) {
                            fos.flush()
                        }
                    }
                } catch (e: Exception) {
                }
            }
        } else {
            // 判断是否为前置摄像头
            if (cameraSelector == CameraSelector.DEFAULT_FRONT_CAMERA) {
                var originalBitmap = BitmapFactory.decodeFile(path)
                // The EXIF rotation is applied first, since the PNG rewritten below keeps no EXIF.
                val degree = BitmapUtils.readPictureDegree(path)
                if (degree != 0) {
                    originalBitmap = BitmapUtils.rotateBitmap(originalBitmap, degree)
                }

                val mirroredBitmap = originalBitmap.let {
                    // 镜像翻转
                    val matrix = Matrix()
                    matrix.postScale(-1f, 1f)

                    Bitmap.createBitmap(it, 0, 0, it.width, it.height, matrix, true)
                }

                val savedImageFile = File(path)
                // 如果目标文件夹不存在，则创建
                if (!savedImageFile.exists()) {
                    savedImageFile.mkdirs()
                }
                // 将 Bitmap 保存到文件
                try {
                    val fos = FileOutputStream(savedImageFile)
                    fos.use {
                        if (mirroredBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos)) {
                            fos.flush()
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }


        // 将处理过的图片添加到列表中
        savedImagePaths.add(path)

        // Notify the system that a new image is available.
        val scanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, "file://$path".toUri())
        // Asks the media scanner to index the file at its final path, after any rewrite above.
        sendBroadcast(scanIntent)

        val intent = Intent(this, PicturePreviewActivity::class.java)
        intent.putStringArrayListExtra("imageUriList", savedImagePaths)
        startActivity(intent)
        // The result code is set before finish so the caller receives 7009 as this activity closes
        // behind the preview screen.
        setResult(7009)
        finish()
    }

    /**
     *  Returns the aspect ratio (4:3 or 16:9) closest to the given width and height.
     */
    private fun selectAspectRatio(width: Int, height: Int): Int {
        // Orientation does not matter because the ratio is long side over short side. For
        // 1080×2340 the ratio is 2.167, which is 0.833 from 4:3 and 0.389 from 16:9, so 16:9 wins;
        // exact ties go to 4:3.
        val previewRatio = max(width, height).toDouble() / min(width, height)
        return if (abs(previewRatio - RATIO_4_3_VALUE) <= abs(previewRatio - RATIO_16_9_VALUE)) {
            AspectRatio.RATIO_4_3
        } else {
            AspectRatio.RATIO_16_9
        }
    }

}

/**
 * Top-level reference ratios used only by selectAspectRatio.
 */
const val RATIO_4_3_VALUE = 4.0 / 3.0
const val RATIO_16_9_VALUE = 16.0 / 9.0
