/*
 * Drives CameraActivity and ComicCameraActivity under Robolectric. It checks which shots get
 * rewritten (turned by their EXIF and mirrored), where each screen sends its result, and how the
 * flash and lens switch change the bound ImageCapture. open builds a screen and waits until its
 * camera binding has failed. capture writes a 2x1 picture, calls the screen's own save callback
 * and reports whether the file changed, and maker fakes Build.MANUFACTURER. restore puts the maker
 * back and shuts CameraX down after every test, so no test inherits another's state.
 */
package com.lq.wifi.guangtraffic

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics.*
import android.hardware.camera2.CameraManager
import android.media.ExifInterface
import android.os.Build
import android.util.Size
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import com.app.home.camera.CameraActivity
import com.app.home.camera.PicturePreviewActivity
import com.welbeno.camera.ComicCameraActivity
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so this is read before that test calls maker, and
     * restore can put it back.
     */
    private val original = Build.MANUFACTURER

    /**
     * MANUFACTURER is a static final field, so it is replaced by reflection; code that reads it
     * afterwards sees the new name.
     */
    private fun maker(name: String) = ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", name)

    @After
    fun restore() {
        maker(original)
        // Waits for the provider's shutdown future, so the next test starts with a fresh provider
        // and no bindings.
        waitUntil(condition = ProcessCameraProvider.shutdown()::isDone)
    }

    private inline fun <reified T : Activity> open(): T {
        // setup takes the activity through create, start and resume.
        val a = Robolectric.buildActivity(T::class.java, Intent(app, T::class.java)).setup().get()
        // With no camera registered, binding fails and the screen logs this under its class name.
        // Waiting for that log means start-up has ended before the test touches the screen.
        waitUntil { ShadowLog.getLogsForTag(T::class.java.simpleName).any { it.msg == "Failed to bind use cases" } }
        return a
    }

    /** True when the shot handed to the capture callback was rewritten. */
    private fun capture(a: Activity, file: File = File(app.cacheDir, "shot${System.nanoTime()}.jpg"), exif: String? = null): Boolean {
        // 2 wide and 1 high, so a shot turned by 90 degrees shows up as width 1.
        Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, file.outputStream())
        // The orientation tag is written only when one is passed.
        exif?.let { ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, it); saveAttributes() } }
        // Kept so the end can tell whether the screen rewrote the file.
        val before = file.readBytes()
        // CameraActivity's callback has settable activity and photoFile. ComicCameraActivity's
        // callback is an inner class, reached by name through its first declared constructor
        // taking the screen and the file.
        val callback = if (a is CameraActivity) {
            CameraActivity.PhotoSaveCallback().apply { activity = a; photoFile = file }
        } else {
            Class.forName(ComicCameraActivity::class.java.name + "\$PhotoSavedCallback").declaredConstructors[0]
                .apply { isAccessible = true }.newInstance(a, file) as ImageCapture.OnImageSavedCallback
        }
        // Calls the callback directly, as if CameraX had just written the file, with no saved Uri.
        callback.onImageSaved(ImageCapture.OutputFileResults(null))
        // Each screen finishes once it has handled a saved shot, so this waits for that handling
        // to end.
        waitUntil { a.isFinishing }
        return !file.readBytes().contentEquals(before)
    }

    /**
     * The camera screen rewrites its default shot, opens PicturePreviewActivity with the shot's
     * path as the only imageUriList entry, and sets result 7009. The preview then shows one image
     * for that path.
     */
    @Test
    fun cameraMirrorsTheShotAndOpensItsPreviewWith7009() {
        val a = open<CameraActivity>()
        val shot = File(app.cacheDir, "front.jpg")
        // The 2x1 shot's EXIF rotation is applied before the mirror: it comes out 1 wide.
        assertTrue(capture(a, shot, "${ExifInterface.ORIENTATION_ROTATE_90}"))
        assertEquals(1, BitmapFactory.decodeFile(shot.path).width)
        val next = a.nextStarted()!!
        assertEquals(PicturePreviewActivity::class.java.name, next.component!!.className)
        assertEquals(arrayListOf(shot.path), next.getStringArrayListExtra("imageUriList"))
        assertEquals(7009, shadowOf(a).resultCode)
        assertEquals(1, start(next).get().findViewById<LinearLayout>(R.id.ll_pictures).childCount)
    }

    @Test
    fun cameraFlashAndSwitchDriveTheBoundCamera() {
        for (facing in listOf(LENS_FACING_FRONT, LENS_FACING_BACK)) {
            // 0x21 is BLOB, the format JPEG is stored as.
            val sizes = StreamConfigurationMapBuilder.newBuilder()
            // Each fake camera offers 320x240 in the private, YUV and BLOB formats, so CameraX
            // finds a size for each of its use cases.
            for (format in listOf(ImageFormat.PRIVATE, ImageFormat.YUV_420_888, 0x21)) sizes.addOutputSize(format, Size(320, 240))
            val c = ShadowCameraCharacteristics.newCameraCharacteristics()
            with(shadowOf(c)) {
                set(LENS_FACING, facing)
                set(SENSOR_ORIENTATION, 90)
                set(INFO_SUPPORTED_HARDWARE_LEVEL, INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
                set(SCALER_STREAM_CONFIGURATION_MAP, sizes.build())
            }
            // Front and back cameras, both full level with a 90-degree sensor, are registered
            // under ids taken from their facing values.
            shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("$facing", c)
        }
        // Reads the screen's private imageCapture field.
        fun CameraActivity.shooter() = ReflectionHelpers.getField<ImageCapture?>(this, "imageCapture")
        fun CameraActivity.lens(): Int {
            // Waits until the provider reports ImageCapture as bound, then reads the lens of the
            // camera it is bound to.
            waitUntil { shooter()?.let(ProcessCameraProvider.getInstance(app).get()::isBound) == true }
            return shooter()!!.camera!!.cameraInfo.lensFacing
        }
        fun screen() = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        fun CameraActivity.switch() = findViewById<View>(R.id.tv_switch_camera).performClick()
        val a = screen()
        assertEquals(LENS_FACING_FRONT, a.lens())
        val light = a.findViewById<ImageView>(R.id.iv_light)
        // The flash starts off: the first click turns it on with the open icon, and the second
        // turns it off with the close icon.
        for ((icon, mode) in listOf(R.mipmap.ic_open_camrea_flash to ImageCapture.FLASH_MODE_ON, R.mipmap.ic_close_camrea_flash to ImageCapture.FLASH_MODE_OFF)) {
            light.performClick()
            assertEquals(icon, shadowOf(light.drawable).createdFromResId)
            assertEquals(mode, a.shooter()!!.flashMode)
        }
        a.switch()
        assertEquals(LENS_FACING_BACK, a.lens())
        // On the back lens with the default maker, the shot is left untouched.
        assertFalse(capture(a))
        maker("Xiaomi")
        val shot = File(app.cacheDir, "back.jpg")
        // With maker Xiaomi, a new screen switched to the back lens does rewrite the shot, turning
        // it by its EXIF as the 1-wide result shows.
        assertTrue(capture(screen().apply { switch() }, shot, "${ExifInterface.ORIENTATION_ROTATE_90}"))
        assertEquals(1, BitmapFactory.decodeFile(shot.path).width)
    }

    @Test
    fun comicCameraTogglesFlashReturnsTheShotAndClosesOn111() {
        val a = open<ComicCameraActivity>()
        val light = a.findViewById<ImageView>(R.id.iv_light)
        fun icon() = shadowOf(light.drawable).createdFromResId
        // The flash starts off, and each click toggles both the icon and the mode.
        assertEquals(R.mipmap.ic_close_camrea_flash, icon())
        light.performClick()
        assertEquals(R.mipmap.ic_open_camrea_flash, icon())
        light.performClick()
        assertEquals(R.mipmap.ic_close_camrea_flash, icon())

        var closed = false
        // One proxy stands in for both ImageProxy and ImageInfo. imageInfo returns the proxy
        // itself and rotation is 0. Every other call returns null and records whether it was
        // close, so closed reflects the last such call.
        val frame = Proxy.newProxyInstance(app.classLoader, arrayOf(ImageProxy::class.java, ImageInfo::class.java)) { self, m, _ ->
            when (m.name) { "getImageInfo" -> self; "getRotationDegrees" -> 0; else -> null.also { closed = m.name == "close" } }
        }
        a.analyzeImage(frame as ImageProxy)
        // The analyzer must close each frame it is handed; CameraX sends no new frame until the
        // previous one is closed.
        assertTrue(closed)

        val shot = File(app.cacheDir, "comic.jpg")
        assertTrue(capture(a, shot, "${ExifInterface.ORIENTATION_ROTATE_90}"))
        assertEquals(1, BitmapFactory.decodeFile(shot.path).width)
        // The comic screen hands the shot back through RESULT_OK and the imageUri extra instead of
        // opening a preview.
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals(shot.path, shadowOf(a).resultIntent.getStringExtra("imageUri"))

        val other = open<ComicCameraActivity>()
        // Posting the string 111 on the default EventBus finishes an open comic screen.
        EventBus.getDefault().post("111")
        assertTrue(other.isFinishing)
    }

    @Test
    fun makerAndLensDecideWhichShotsAreMirrored() {
        // Opens the comic screen and switches it to the back lens.
        fun comicBack() = open<ComicCameraActivity>().also { it.findViewById<View>(R.id.tv_switch_camera).performClick() }
        // The default maker leaves a comic back shot alone. Xiaomi reverses this: an unswitched
        // CameraActivity shot is kept as is, while the comic back shot is rewritten. With OPPO, an
        // unswitched comic shot is kept too.
        assertEquals(false, capture(comicBack()))
        maker("Xiaomi")
        assertEquals(false, capture(open<CameraActivity>()))
        assertEquals(true, capture(comicBack()))
        maker("OPPO")
        assertEquals(false, capture(open<ComicCameraActivity>()))
    }
}
