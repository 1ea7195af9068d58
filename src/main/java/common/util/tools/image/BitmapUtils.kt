/*
 * The two steps that make a camera shot upright: reading the EXIF rotation, then turning the
 * bitmap by that angle.
 */
package common.util.tools.image

import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.IOException

object BitmapUtils {

    /**
     * The clockwise rotation that the file's EXIF orientation asks for, 0 when it has none.
     */
    fun readPictureDegree(path: String): Int = try {
        // Flipped and transposed orientations fall to 0, as does a file without the tag.
        when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    } catch (e: IOException) {
        // An unreadable file counts as upright instead of failing.
        0
    }

    fun rotateBitmap(bitmap: Bitmap, degree: Int): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degree.toFloat())
        // For a nonzero angle this gives a new, filtered bitmap; a 2x1 bitmap turned 90 comes out
        // 1x2. The input bitmap is not recycled.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
