/*
 * Shows a CameraX screen that previews, saves a photo to a file with a timestamp name, mirrors
 * that file depending on device maker and lens, and returns its path to the caller. initData
 * registers listeners and posts startCamera until the preview view is attached. startCamera
 * fetches the camera provider asynchronously, and bindCamera binds preview, capture and an
 * analyzer that does nothing but close frames, using the current cameraSelector and flashMode. A
 * shutter tap gives PhotoSavedCallback to takePicture on cameraExecutor; it stores the URI, moves
 * to the UI thread to show the still, and calls handleCapturedImage, which rewrites the file, may
 * register it with the media store, sets the result and finishes. toggleCamera flips the lens and
 * rebinds, and the display listener keeps the capture rotation in step with the screen.
 */
package com.welbeno.camera

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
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
import common.util.tools.image.BitmapUtils
import common.util.tools.image.FileUtils
import app.common.util.PreferenceStore
import app.ui.util.ViewClickHelper
import app.common.util.invokeOnDone
import com.bumptech.glide.Glide
import com.app.home.base.BaseActivity
import com.google.common.util.concurrent.ListenableFuture
import com.lq.wifi.guangtraffic.R
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.properties.Delegates

class ComicCameraActivity : BaseActivity() {

    /**
     * Written from the capture callback on cameraExecutor and read afterwards on the UI thread;
     * holds the URI of the last saved photo.
     */
    private var savedUri: Uri? = null
    fun getSavedUri(): Uri? {
        return savedUri
    }

    fun setSavedUri(uri: Uri?) {
        savedUri = uri
    }

    /**
     * Single thread shared by capture callbacks and the analyzer; created in initData before any
     * bind and shut down in onDestroy.
     */
    private lateinit var cameraExecutor: ExecutorService
    /**
     * Null until bindCamera succeeds, so shutter and flash taps before then reach no capture
     * through the safe calls.
     */
    private var imageCapture: ImageCapture? = null
    /**
     * Taken from the isTake intent extra with a default of false; when true, handleCapturedImage
     * also registers the photo with the media store and the scanner.
     */
    private var isTake = false

    private var cameraProvider: ProcessCameraProvider? = null
    private var preview: Preview? = null
    /**
     * Starts on the front lens; toggleCamera flips it, and handleCapturedImage reads it at save
     * time to decide whether to mirror.
     */
    private var cameraSelector: CameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA
    /**
     * Id of the display holding the preview, recorded once the view is attached; the display
     * listener ignores changes reported for other ids.
     */
    private var displayId: Int = -1

    private val displayManagerLazy by lazy {
        getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    }

    /**
     * The observer runs on every assignment, even with an unchanged value, so the OFF assignment
     * in initData sets the first icon; this property alone does not change the capture's flash,
     * which the click handler copies over.
     */
    var flashMode by Delegates.observable(ImageCapture.FLASH_MODE_OFF) { _, _, newFlashMode ->
        val flashIcon = if (newFlashMode == ImageCapture.FLASH_MODE_ON) {
            R.mipmap.ic_open_camrea_flash
        } else {
            R.mipmap.ic_close_camrea_flash
        }
        findViewById<ImageView>(R.id.iv_light).setImageResource(flashIcon)
    }

    /**
     * Mirrors the saved photo in place and returns its file path. Two manufacturer checks on API
     * 29+ leave the file untouched. A third flips back-camera shots after applying their EXIF
     * rotation. All other devices flip front-camera shots only, also after their EXIF rotation.
     */
    private fun handleCapturedImage(savedUri: Uri?) {
        // Every branch below reads and rewrites the file at this path, and the same path is what
        // the caller receives.
        val path = FileUtils.getPathFromUri(this, savedUri)
        if (Build.MANUFACTURER.uppercase(Locale.getDefault()) == "OPPO" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

        } else if (Build.MANUFACTURER.uppercase(Locale.getDefault()) == "VIVO" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

        } else if (Build.MANUFACTURER.uppercase(Locale.getDefault()) == "XIAOMI" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            var bitmap = BitmapFactory.decodeFile(path)

            // On this branch only back-camera shots are changed; front-camera files stay as saved.
            if (cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA) {
                // The EXIF rotation is applied before the flip, so a shot tagged 90 degrees is
                // turned upright first and the flip acts on the upright image.
                val rotation = BitmapUtils.readPictureDegree(path)
                bitmap = if (rotation != 0) BitmapUtils.rotateBitmap(bitmap, rotation) else bitmap
                val matrix = Matrix()
                // Scaling x by -1 swaps left and right; createBitmap keeps the size, so column 0
                // of a 1080-wide image ends up in column 1079.
                matrix.postScale(-1f, 1f)
                bitmap = Bitmap.createBitmap(
                    bitmap,
                    0,
                    0,
                    bitmap.getWidth(),
                    bitmap.getHeight(),
                    matrix,
                    true
                )
                if (!File(path).exists()) {
                    File(path).mkdirs()
                }
                // The original file is overwritten with PNG bytes whatever its name; PNG ignores
                // the quality value, and any write exception is swallowed so the path is returned
                // anyway.
                try {
                    val fileOutputStream: FileOutputStream = FileOutputStream(File(path))
                    fileOutputStream.use {
                        if (bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream)) {
                            fileOutputStream.flush()
                        }
                    }
                } catch (e: java.lang.Exception) {

                }

            }


        } else {
            // Used by every other maker, and by those three below API 29: here only front-camera
            // shots are rotated and mirrored.
            if (cameraSelector == CameraSelector.DEFAULT_FRONT_CAMERA) {
                var bitmap = BitmapFactory.decodeFile(path)
                // The EXIF rotation is applied first, since the PNG rewritten below keeps no EXIF.
                val rotation = BitmapUtils.readPictureDegree(path)
                bitmap = if (rotation != 0) BitmapUtils.rotateBitmap(bitmap, rotation) else bitmap
                val matrix = Matrix()
                matrix.postScale(-1f, 1f)
                bitmap = Bitmap.createBitmap(
                    bitmap,
                    0,
                    0,
                    bitmap.getWidth(),
                    bitmap.getHeight(),
                    matrix,
                    true
                )

                if (!File(path).exists()) {
                    File(path).mkdirs()
                }
                try {
                    val fileOutputStream: FileOutputStream = FileOutputStream(File(path))
                    fileOutputStream.use {
                        if (bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream)) {
                            fileOutputStream.flush()
                        }
                    }
                } catch (e: java.lang.Exception) {

                }

            }
        }

        //刷新资源库
        if (isTake) {
            // On API 29+, two makers skip the insert; all other devices add a row that points at
            // the path. The scan broadcast below is sent in every isTake case.
            try {
                if (Build.MANUFACTURER.uppercase(Locale.getDefault()) == "OPPO" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                } else if (Build.MANUFACTURER.uppercase(Locale.getDefault()) == "XIAOMI" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                } else {
                    // The type is read from the file, which is PNG once rewritten above.
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    // inJustDecodeBounds reads only the header, filling outMimeType without
                    // allocating pixels; if the file cannot be decoded the type may be null.
                    BitmapFactory.decodeFile(path, bounds)
                    val values = ContentValues().apply {
                        put(MediaStore.Images.Media.DATA, path)
                        put(MediaStore.Images.Media.MIME_TYPE, bounds.outMimeType)
                    }
                    // Any exception from the insert is caught and ignored, so the broadcast and
                    // the result still happen.
                    contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                }
            } catch (e: java.lang.Exception) {
            }

            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            intent.data = Uri.parse("file://$path")
            sendBroadcast(intent)
            // Both branches return the plain filesystem path, not a content URI, under the
            // imageUri extra.
            setResult(RESULT_OK, Intent().putExtra("imageUri", path))
        } else {
            setResult(RESULT_OK, Intent().putExtra("imageUri", path))
        }
        // The screen closes after every save, whether or not the rewrite succeeded.
        finish()
    }

    /**
     * Nested class that holds the activity explicitly; CameraX calls it on cameraExecutor, the
     * executor passed to takePicture, so view work is posted to the UI thread.
     */
    private class PhotoSavedCallback(
        private val activity: ComicCameraActivity,
        private val photoFile: File
    ) : ImageCapture.OnImageSavedCallback {
        /**
         * A failed capture is only logged; the screen stays open with the preview still showing.
         */
        override fun onError(exception: ImageCaptureException) {
            Log.e(ComicCameraActivity::class.java.simpleName, "Photo capture failed: ${exception.message}")
            exception.printStackTrace()
        }

        override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
            // When CameraX reports no URI, one is built from the target file, so later steps
            // always get a URI.
            if (outputFileResults.savedUri == null) {
                activity.setSavedUri(Uri.fromFile(photoFile))
            } else {
                activity.setSavedUri(outputFileResults.savedUri)
            }
            activity.runOnUiThread { updateUiAfterCapture(activity) }
        }

        private fun updateUiAfterCapture(activity: ComicCameraActivity) {
            // Hides the live preview and the controls, then shows the still; handleCapturedImage
            // then runs on this UI thread, decoding and rewriting the file there.
            activity.findViewById<PreviewView>(R.id.previewView).visibility = View.GONE
            activity.findViewById<RelativeLayout>(R.id.rl_take_picture).visibility = View.GONE
            activity.findViewById<ImageView>(R.id.iv_take_image_show).visibility = View.VISIBLE
            activity.findViewById<RelativeLayout>(R.id.rl_setting_take_camera).visibility =
                View.GONE

            Glide.with(activity).load(activity.getSavedUri())
                .into(activity.findViewById<ImageView>(R.id.iv_take_image_show))
            activity.handleCapturedImage(activity.getSavedUri())
        }

    }

    /**
     * Order matters: the executor, display listener and flash state exist before the posted block
     * runs, and the post waits until the view is attached so its display is not null.
     */
    override fun initData(savedInstanceState: Bundle?) {
        org.greenrobot.eventbus.EventBus.getDefault().register(this)
        isTake = intent.getBooleanExtra("isTake", false)
        val cameraType = intent.getIntExtra("camera_type", 1)
        // The stored counter rises by one per launch and stops at 10: a stored 9 becomes 10, and
        // 10 stays 10.
        val count = PreferenceStore.getInt("comera_dialog_count")
        if (count < 10) PreferenceStore.putInt("comera_dialog_count", count + 1)
        cameraExecutor = Executors.newSingleThreadExecutor()
        // With a null handler, callbacks arrive on the calling thread's looper, here the main
        // thread.
        displayManagerLazy.registerDisplayListener(displayListener, null)
        flashMode = ImageCapture.FLASH_MODE_OFF

        findViewById<PreviewView>(R.id.previewView).post {
            displayId = findViewById<PreviewView>(R.id.previewView).display.displayId
            startCamera()
        }

        findViewById<ImageView>(R.id.iv_light).setOnClickListener {
            invokeOnDone {
                // The new mode goes both to flashMode, which swaps the icon, and to the bound
                // capture; before binding, bindCamera reads the field later.
                flashMode = if (flashMode == ImageCapture.FLASH_MODE_OFF) {
                    ImageCapture.FLASH_MODE_ON
                } else {
                    ImageCapture.FLASH_MODE_OFF
                }
                imageCapture?.flashMode = flashMode
            }
        }

        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            finish()
        }

        ViewClickHelper.bind(
            findViewById<ImageView>(R.id.tv_switch_camera),
            object : ViewClickHelper.ClickCallback {
                override fun onClick() {
                    invokeOnDone { toggleCamera() }
                }
            }
        )

        ViewClickHelper.bind(findViewById<ImageView>(R.id.iv_take_picture), object : ViewClickHelper.ClickCallback {
            override fun onClick() {
                // Each shot gets a file named by the current time in milliseconds; mkdirs creates
                // the parent folder only when it is missing.
                val photoFile = File(FileUtils.getStorageDirectory(), "${System.currentTimeMillis()}.jpg")
                photoFile.parentFile?.mkdirs()
                // Nothing is captured while imageCapture is null; results come back through
                // PhotoSavedCallback on cameraExecutor.
                imageCapture?.takePicture(
                    ImageCapture.OutputFileOptions.Builder(photoFile).build(), cameraExecutor,
                    PhotoSavedCallback(this@ComicCameraActivity, photoFile)
                )
            }
        })
    }

    @SuppressLint("UnsafeOptInUsageError")
    private fun startCamera() {
        // The listener runs bindCamera on the main executor once the future is done, so its get
        // call returns without waiting.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener(Runnable {
            bindCamera(cameraProviderFuture)
        }, ContextCompat.getMainExecutor(this))
    }

    private fun bindCamera(cameraProviderFuture: ListenableFuture<ProcessCameraProvider>) {
        try {
            cameraProvider = cameraProviderFuture.get()
        } catch (e: InterruptedException) {
            Toast.makeText(this, "Error starting camera", Toast.LENGTH_SHORT).show()
            return
        } catch (e: ExecutionException) {
            Toast.makeText(this, "Error starting camera", Toast.LENGTH_SHORT).show()
            return
        }
        val metrics = DisplayMetrics().also {
            findViewById<PreviewView>(R.id.previewView).display.getRealMetrics(
                it
            )
        }
        selectAspectRatio(metrics.widthPixels, metrics.heightPixels)
        val rotation = findViewById<PreviewView>(R.id.previewView).display.rotation

        val cameraProvider = cameraProvider
            ?: throw IllegalStateException("Camera initialization failed.")
        // All three use cases ask for 1080x1920 at the display rotation; CameraX uses the nearest
        // size the camera supports.
        preview = Preview.Builder().setTargetRotation(rotation).setTargetResolution(Size(1080, 1920)).build()

        imageCapture = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
            .setFlashMode(flashMode).setTargetRotation(rotation)
            .setTargetResolution(Size(1080, 1920))
            .build()

        val imageAnalyzer = ImageAnalysis.Builder().setTargetResolution(Size(1080, 1920))
            .setTargetRotation(rotation).build().apply {
                setAnalyzer(cameraExecutor, ::analyzeImage)
            }

        // Unbinding first lets toggleCamera rebind with the other lens on the same lifecycle.
        cameraProvider.unbindAll()

        try {
            cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture, imageAnalyzer)
            // The surface provider is attached only after a successful bind; a bind exception is
            // logged and no preview surface is set.
            preview?.setSurfaceProvider(findViewById<PreviewView>(R.id.previewView).surfaceProvider)
        } catch (exc: Exception) {
            Log.e("ComicCameraActivity", "Failed to bind use cases", exc)
        }
    }

    /**
     * Each frame is closed at once, since ImageAnalysis sends no more frames until the current one
     * is closed.
     */
    fun analyzeImage(image: ImageProxy) {
        image.close()
    }

    private val displayListener = object : DisplayManager.DisplayListener {

        override fun onDisplayAdded(p0: Int) {
        }

        override fun onDisplayRemoved(p0: Int) {
        }

        // Only the capture rotation follows display changes; preview and analysis keep the
        // rotation set at bind time until the next bindCamera.
        override fun onDisplayChanged(displayId: Int) = findViewById<PreviewView>(R.id.previewView)?.let { view ->
            if (displayId == this@ComicCameraActivity.displayId) {
                Log.d("ComicCameraActivity", "Rotation changed: ${view.display.rotation}")
                imageCapture?.targetRotation = view.display.rotation
            }
        } ?: Unit
    }

    override fun getLayoutId(): Int {
        return R.layout.camera_activity
    }

    override fun initView() {
    }

    /**
     * Picks the standard ratio closer to the long side divided by the short side: 1080x2340 gives
     * 2.167, which is 0.833 from 4:3 and 0.389 from 16:9, so RATIO_16_9. A tie goes to 4:3, and a
     * zero short side gives two infinite differences, which also choose 4:3.
     */
    fun selectAspectRatio(widthPixels: Int, heightPixels: Int): Int {
        val maxAspect = maxOf(widthPixels, heightPixels)
        val minAspect = minOf(widthPixels, heightPixels)
        val aspectRatio = maxAspect.toDouble() / minAspect
        val targetRatio4_3 = 4.0 / 3.0
        val targetRatio16_9 = 16.0 / 9.0
        val diff4_3 = Math.abs(aspectRatio - targetRatio4_3)
        val diff16_9 = Math.abs(aspectRatio - targetRatio16_9)
        return if (diff4_3 <= diff16_9) AspectRatio.RATIO_4_3 else AspectRatio.RATIO_16_9
    }

    /** 切换前后摄像头 */
    fun toggleCamera() {
        // Any selector other than the default back one, including the initial front one, becomes
        // the back camera.
        cameraSelector = if (cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA) {
            CameraSelector.DEFAULT_FRONT_CAMERA
        } else {
            CameraSelector.DEFAULT_BACK_CAMERA
        }

        // 重新启动相机并绑定用例
        startCamera()
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdown lets queued callbacks finish but accepts no new tasks; the listener and the
        // EventBus registration from initData are removed here.
        cameraExecutor.shutdown()
        displayManagerLazy.unregisterDisplayListener(displayListener)
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this)
    }

    /**
     * Runs on the main thread; only the string "111" closes the screen, and the isFinishing check
     * avoids calling finish a second time.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    fun onEvent(fromMsg: String) {
        when(fromMsg){
            "111" -> {
                if (!isFinishing) {
                    finish()
                }
            }
        }
    }
}
