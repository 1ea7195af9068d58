/*
 * Finds the public DCIM directory and turns a picture Uri into a file path.
 */
package common.util.tools.image

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.File

object FileUtils {

    /** Where the cameras keep their pictures. */
    fun getStorageDirectory(): File = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)

    /**
     * The file path of a file: or MediaStore content: Uri, "" for none.
     */
    fun getPathFromUri(context: Context, uri: Uri?): String {
        if (uri == null) return ""
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            // For content Uris the MediaStore DATA column is queried, and use closes the cursor.
            context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use {
                if (it.moveToFirst()) return it.getString(0)
            }
        }
        // Used for non-content Uris, and also when the query returns no cursor or no row; a file
        // Uri yields its path part.
        return uri.path ?: ""
    }
}
