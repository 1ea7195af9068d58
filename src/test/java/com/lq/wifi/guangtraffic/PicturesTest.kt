/*
 * Tests the picture chooser and the notebook picture dialog. gallery writes small PNG files into
 * the cache dir and registers Media under the media authority so the screen's queries return those
 * paths. It also adds external storage and grants the manage-storage permission. holderView
 * scrolls to a position and idles before reading its holder, because RecyclerView binds only the
 * positions it has laid out. The chooser tests cover order and filtering, the selection strip, the
 * fifty-picture limit and reloading. The dialog test covers single selection, toggling off, saving
 * and recreation.
 */
package com.lq.wifi.guangtraffic

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.database.MatrixCursor
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.app.home.camera.ChoosePictureActivity
import com.app.home.camera.PictureAdapter
import com.app.home.camera.PicturePreviewActivity
import com.melvenor.yjuz.notebookpicture.NotebookPictureDialog
import common.data.model.bean.PictureItem
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers.getField
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PicturesTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Every query, whatever its uri or selection, returns a new one-column DATA cursor holding all
     * paths in list order, and keeps it in cursors so a test can later check that each one was
     * closed.
     */
    private class Media(val paths: List<String>) : ContentProvider() {
        val cursors = mutableListOf<MatrixCursor>()
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(MediaStore.Images.Media.DATA)).apply { paths.forEach { addRow(arrayOf(it)) } }.also { cursors += it }
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, v: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * Set by gallery, and only the reload test reads it.
     */
    private lateinit var media: Media

    private fun gallery(vararg names: String): List<String> {
        val dir = File(app.cacheDir, "gallery").apply { mkdirs() }
        // A 2×2 bitmap is enough to give every listed path a real image file.
        val bmp = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        val paths = names.map { File(dir, it) }
        // Names starting with gone are still given to the provider but no file is written for
        // them, so they point to missing files.
        paths.filter { !it.name.startsWith("gone") }.forEach { bmp.compress(Bitmap.CompressFormat.PNG, 100, it.outputStream()) }
        media = Media(paths.map { it.path })
        // Registering under the media authority sends MediaStore queries to this provider.
        ShadowContentResolver.registerProviderInternal("media", media)
        ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(app).grantPermissions(android.Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        return paths.map { it.path }
    }

    private fun RecyclerView.holderView(position: Int, id: Int): View {
        // Without scrolling and idling first, an off-screen position has no holder and the !!
        // throws.
        scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        return findViewHolderForAdapterPosition(position)!!.itemView.findViewById(id)
    }

    private fun chooser() = start(Intent(app, ChoosePictureActivity::class.java)).get()

    private fun RecyclerView.click(position: Int, id: Int) = holderView(position, id).performClick()

    @Test
    fun chooserListsGalleryNewestFirstAndPreviewsTheSelection() {
        // The paths are a, b, e, gone, c and d; the expected list p[5], p[4], p[1], p[0] is
        // d.jpeg, c.bmp, b.PNG, a.jpg: the reverse of the provider's order, without the gif or the
        // missing file, and b.PNG stays, so upper-case extensions are accepted.
        val p = gallery("a.jpg", "b.PNG", "e.gif", "gone.jpg", "c.bmp", "d.jpeg")
        val a = chooser()
        val grid = a.findViewById<RecyclerView>(R.id.choose_picture_recycler_list)
        val items = (grid.adapter as PictureAdapter).data
        assertEquals(listOf(p[5], p[4], p[1], p[0]), items.map { it.path })

        val strip = a.findViewById<RecyclerView>(R.id.choose_picture_recycler_checked)
        // shows checks that the strip lists exactly the given grid items in order, and that only
        // those grid checkboxes are selected.
        fun shows(vararg i: Int) {
            shadowOf(Looper.getMainLooper()).idle()
            val shown = (0 until strip.childCount).map { strip.getChildAt(it).findViewById<View>(R.id.item_selected_picture_image) }
            // Reads the model Glide was asked to load from the view's Glide tag, which is the path
            // the strip image shows.
            assertEquals(i.map { items[it].path }, shown.map { getField<Any>(it.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag), "model") })
            assertEquals(items.indices.map { it in i }, items.indices.map { grid.holderView(it, R.id.item_choose_picture_checkbox).isSelected })
        }
        listOf(0, 1, 2).forEach { grid.click(it, R.id.item_choose_picture_checkbox) }
        shows(0, 1, 2)
        // Clicking a checked item again unchecks it, and the strip keeps the order of the rest.
        grid.click(1, R.id.item_choose_picture_checkbox)
        shows(0, 2)
        val count = a.findViewById<TextView>(R.id.choose_picture_selected_quantity)
        assertEquals("2", count.text)
        assertTrue(a.findViewById<View>(R.id.choose_picture_complete).isEnabled)

        // Deleting the first strip entry, item 0, also unchecks it in the grid.
        strip.click(0, R.id.item_selected_picture_delete)
        shows(2)
        assertEquals("1", count.text)

        a.findViewById<View>(R.id.choose_picture_complete).performClick()
        // The preview starts only after a delay, so 1200 ms of looper time is needed; items[2] is
        // p[1].
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        assertTrue(a.isFinishing)
        val next = a.nextStarted()!!
        assertEquals(PicturePreviewActivity::class.java.name, next.component!!.className)
        assertEquals(arrayListOf(p[1]), next.getStringArrayListExtra("imageUriList"))
    }

    @Test
    fun moreThanFiftyOnlyToasts() {
        // 51 pictures, one more than the limit.
        gallery(*Array(51) { "p$it.png" })
        val a = chooser()
        val grid = a.findViewById<RecyclerView>(R.id.choose_picture_recycler_list)
        repeat(51) { grid.click(it, R.id.item_choose_picture_checkbox) }
        a.findViewById<View>(R.id.choose_picture_complete).performClick()
        assertEquals("图片不能超过50张", ShadowToast.getTextOfLatestToast())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        // After the toast, the screen does not finish even after 1500 ms.
        assertFalse(a.isFinishing)
    }

    @Test
    fun reloadKeepsTheSelectionCheckedAndClosesEachCursor() {
        val p = gallery("a.jpg", "b.jpg")
        val screen = start(Intent(app, ChoosePictureActivity::class.java))
        val a = screen.get()
        val grid = a.findViewById<RecyclerView>(R.id.choose_picture_recycler_list)
        val strip = a.findViewById<RecyclerView>(R.id.choose_picture_recycler_checked)
        listOf(0, 1).forEach { grid.click(it, R.id.item_choose_picture_checkbox) }
        // The provider still lists b.jpg, but its file is gone, so the reload after the stop and
        // restart must drop it.
        File(p[1]).delete()
        screen.pause().stop().restart().resume()
        assertEquals(listOf(p[0]), (grid.adapter as PictureAdapter).data.map { it.path })
        assertTrue(grid.holderView(0, R.id.item_choose_picture_checkbox).isSelected)
        // The first strip entry is the picture that the reload no longer lists.
        repeat(2) { strip.click(0, R.id.item_selected_picture_delete) }
        // Two deletions empty the strip, including the entry for the dropped picture, so nothing
        // stays checked and complete is disabled.
        assertFalse(grid.holderView(0, R.id.item_choose_picture_checkbox).isSelected)
        assertFalse(a.findViewById<View>(R.id.choose_picture_complete).isEnabled)
        // Every cursor handed out, including the one from the reload, has been closed.
        assertTrue(media.cursors.isNotEmpty() && media.cursors.all { it.isClosed })
    }

    @Test
    fun notebookDialogSelectsOneTogglesOffAndSaves() {
        // The controller is kept so the host can be paused, resumed and recreated later.
        val screen = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val host = screen.get()
        val dialog = NotebookPictureDialog.newInstance()
        val chosen = mutableListOf<PictureItem>()
        dialog.listener = object : NotebookPictureDialog.OnPictureSelectListener {
            override fun onSelect(item: PictureItem) { chosen += item }
        }
        dialog.show(host.supportFragmentManager, "notebook")
        shadowOf(Looper.getMainLooper()).idle()
        val grid = dialog.requireView().findViewById<RecyclerView>(R.id.recycler_notebook_picture)
        val save = dialog.requireView().findViewById<View>(R.id.tv_notebook_picture_save)
        // tag(i) gives the resource id of the tag icon at position i.
        fun tag(i: Int) = shadowOf((grid.holderView(i, R.id.iv_notebook_picture_tag) as ImageView).drawable).createdFromResId

        // Saving with nothing selected only toasts.
        save.performClick()
        assertEquals("请选择图片", ShadowToast.getTextOfLatestToast())
        grid.click(1, R.id.iv_notebook_picture)
        grid.click(3, R.id.iv_notebook_picture)
        // Coming back to the screen installs a new adapter, which shows the kept selection.
        screen.pause().resume()
        // Position 1 and position 3 show different tag resources after the resume.
        assertEquals(listOf(0x7f0c0011, 0x7f0c0012), listOf(tag(1), tag(3)))
        save.performClick()
        // Saving passes exactly one item to the listener.
        assertEquals(listOf(0x7f0c006e), chosen.map { it.id })
        grid.click(3, R.id.iv_notebook_picture)
        // Clicking the selected item again toggles it off, so position 3 shows the same tag
        // resource as position 1.
        assertEquals(0x7f0c0011, tag(3))
        save.performClick()
        // With nothing selected, save does not call the listener again.
        assertEquals(1, chosen.size)
        screen.recreate()
        // After recreation the fragment manager restores the dialog under its tag.
        assertTrue(screen.get().supportFragmentManager.findFragmentByTag("notebook") is NotebookPictureDialog)
    }
}
