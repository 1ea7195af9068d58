/*
 * Lets the user pick pictures from the device's image store and passes their paths to a preview
 * screen. After storage permission is granted, queryPictures reads MediaStore, keeps existing
 * files with a bitmap-style extension, and fills pictures, which backs a four-column grid.
 * Checkbox taps on grid items change selectedPaths, which drives the horizontal strip of chosen
 * pictures, the count label and whether the complete button is enabled. Deleting from the strip
 * unchecks the matching grid item. The grid reloads on restart and after the manage-storage screen
 * returns, and a reload keeps current selections checked.
 */
package com.app.home.camera

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.app.home.base.BaseActivity
import com.lq.wifi.guangtraffic.R

import java.io.File

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import common.data.model.bean.PictureItem
import app.common.util.ensureStorageAccess
import app.common.util.getManageStorageRequestCode
import app.common.util.getStoragePermissions
import app.common.util.invokeOnDone
import app.common.util.prepareViewGroup
import app.common.util.requestPermissions
import app.common.util.PreferenceStore
import app.base.util.showToast
import common.util.helper.TitleBarHelper
import app.ui.util.ViewClickHelper

class ChoosePictureActivity : BaseActivity() {

    /**
     * Created in initData; it stays null until then, so the notify calls in queryPictures do
     * nothing before it exists.
     */
    private var pictureAdapter: PictureAdapter? = null
    private var selectedAdapter = SelectedPictureAdapter()

    /**
     * Rows shown in the grid. queryPictures clears and refills this list in place, so the adapter
     * keeps reading the same instance.
     */
    private val pictures = ArrayList<PictureItem>()
    /**
     * Chosen file paths in the order they were picked. This list feeds the strip, the count label
     * and the preview intent.
     */
    private val selectedPaths = ArrayList<String>()

    override fun initData() {
        pictureAdapter = PictureAdapter(this, pictures)
        pictureAdapter?.setGridSpanSizeLookup(::getSpanSize)
        // Only checkbox clicks change the selection. Any other child view click on an item is
        // ignored.
        pictureAdapter?.setOnItemChildClickListener { adapter, view, position ->
            val item = adapter.data[position] as PictureItem
            if (view.id == R.id.item_choose_picture_checkbox) {
                item.isChecked = !item.isChecked
                if (item.isChecked) {
                    selectedPaths.add(item.path)
                } else {
                    // remove drops the first equal path. A path is added only when its item
                    // becomes checked, so each checked path appears once.
                    selectedPaths.remove(item.path)
                }
                pictureAdapter?.notifyItemChanged(position)
                selectedAdapter.setList(selectedPaths)
                if (selectedPaths.size > 0) {
                    // Scrolls the strip to the newest pick at its end.
                    findViewById<RecyclerView>(R.id.choose_picture_recycler_checked)
                        .smoothScrollToPosition(selectedPaths.size - 1)
                    findViewById<TextView>(R.id.choose_picture_complete).isEnabled = true
                } else {
                    findViewById<TextView>(R.id.choose_picture_complete).isEnabled = false
                }
                findViewById<TextView>(R.id.choose_picture_selected_quantity).text =
                    selectedPaths.size.toString()
            }
        }
        pictureAdapter?.setList(pictures)
        findViewById<RecyclerView>(R.id.choose_picture_recycler_list).adapter = pictureAdapter

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_choose_picture
    }

    /**
     * Asks for storage permissions with request code 2, then loads pictures in the callback.
     */
    fun checkPermissionAndLoad() {
        requestPermissions(
            getStoragePermissions(),
            2
        ) { queryPictures(this@ChoosePictureActivity) }
    }

    @SuppressLint("Recycle")
    private fun queryPictures(context: Context): List<String>? {
        pictures.clear()
        val imagePaths: MutableList<String> = ArrayList()
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val contentResolver = context.contentResolver
        val cursor = contentResolver.query(uri, null, null, null, null)
        if (cursor != null && cursor.count > 0) {
            while (cursor.moveToNext()) {
                val path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))
                // Takes the text after the last dot, in lower case, so "/DCIM/a.JPG" gives "jpg".
                // With no dot, lastIndexOf is -1 and the whole lower-cased path is compared, which
                // matches none of the four extensions.
                val ext = path.substring(path.lastIndexOf(".") + 1, path.length).lowercase()
                if ("bmp" == ext || "jpg" == ext || "png" == ext || "jpeg" == ext) {
                    // Skips rows whose file no longer exists on disk.
                    if (File(path).exists()) {
                        imagePaths.add(path)
                    }
                }
            }
            cursor.close()

            // Pictures are shown in the reverse of the cursor's row order; those still selected
            // from before a reload are shown checked.
            for (imagePath in imagePaths.reversed()) {
                val item = PictureItem(imagePath, 1)
                item.isChecked = imagePath in selectedPaths
                pictures.add(item)
            }
            pictureAdapter?.notifyDataSetChanged()
            return imagePaths
        }
        cursor?.close()
        pictureAdapter?.notifyDataSetChanged()
        return null
    }

    fun getSpanSize(gridLayoutManager: GridLayoutManager, viewType: Int, position: Int): Int {
        // View type 2 takes a full row of four columns. Every other type takes one cell.
        return if (viewType != 1 && viewType == 2) 4 else 1
    }

    override fun initView(savedInstanceState: Bundle?) {
        PreferenceStore.put("isFirst", true)
        PreferenceStore.put("isFirst3", true)

        val choosePictureRl = findViewById<RelativeLayout>(R.id.choose_picture_rl)
        TitleBarHelper.setup(this, choosePictureRl)
        val flContainer = findViewById<FrameLayout>(R.id.fl_a_container)
        prepareViewGroup(flContainer)
        intent.getStringExtra("again")
        val gridLayoutManager2 = GridLayoutManager(this, 4)
        gridLayoutManager2.orientation = RecyclerView.VERTICAL
        // Four-column vertical grid. Its item animator is removed on the next line, so checkbox
        // toggles redraw without change animations.
        findViewById<RecyclerView>(R.id.choose_picture_recycler_list).layoutManager =
            gridLayoutManager2

        findViewById<RecyclerView>(R.id.choose_picture_recycler_list).itemAnimator = null
        val linearLayoutManager =
            LinearLayoutManager(this)
        linearLayoutManager.orientation = RecyclerView.HORIZONTAL
        findViewById<RecyclerView>(R.id.choose_picture_recycler_checked).layoutManager =
            linearLayoutManager
        findViewById<RecyclerView>(R.id.choose_picture_recycler_checked).itemAnimator = null
        findViewById<RecyclerView>(R.id.choose_picture_recycler_checked).adapter = selectedAdapter
        // Loads pictures once the views and adapters of the strip are set up.
        checkPermissionAndLoad()
        val chooseClose = findViewById<ImageView>(R.id.choose_picture_close)
        ViewClickHelper.bind(chooseClose, object : ViewClickHelper.ClickCallback {
            override fun onClick() {
                finish()
            }
        })

        val choosePictureComplete = findViewById<TextView>(R.id.choose_picture_complete)
        ViewClickHelper.bind(choosePictureComplete, object : ViewClickHelper.ClickCallback {
            override fun onClick() {
                // More than 50 selected shows a toast and stays on this screen. Exactly 50 is
                // allowed through.
                if (selectedPaths.size > 50) {
                    showToast("图片不能超过50张")
                } else {
                    invokeOnDone {
                        // lifecycleScope runs on the main thread and is cancelled when the
                        // activity is destroyed, so a closed screen starts no preview.
                        lifecycleScope.launch {
                            // Waits 1200 ms before opening the preview with the selected paths.
                            delay(1200)
                            val intent = Intent(
                                this@ChoosePictureActivity,
                                PicturePreviewActivity::class.java
                            )
                            intent.putStringArrayListExtra(
                                "imageUriList",
                                selectedPaths
                            )
                            startActivity(intent)
                            // Closes the chooser after the preview starts.
                            finish()
                        }
                    }
                }
            }
        })

        selectedAdapter.setOnDeleteListener(object : SelectedPictureAdapter.OnDeleteListener {
            override fun delete(position: Int) {
                invokeOnDone {
                    // Reads the path at this position before removeAt below shifts the list, then
                    // clears the matching grid item by path, if a reload still lists it.
                    val picture = pictures.findLast { it.path == selectedPaths[position] }
                    picture?.isChecked = false
                    // A full refresh is used because the grid position of the unchecked item is
                    // not known here.
                    pictureAdapter!!.notifyDataSetChanged()
                    selectedPaths.removeAt(position)
                    selectedAdapter.setList(selectedPaths)
                    findViewById<TextView>(R.id.choose_picture_selected_quantity).text =
                        selectedPaths.size.toString()
                    // The complete button is disabled again once the last selection is removed.
                    findViewById<TextView>(R.id.choose_picture_complete).isEnabled = selectedPaths.size > 0
                }
            }
        })
    }

    public override fun onRestart() {
        super.onRestart()
        // Reloads on return to this screen, so images added meanwhile appear. Current selections
        // are shown checked by the isChecked assignment in queryPictures.
        checkPermissionAndLoad()
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result of 7009 for request 7008 closes this screen as well.
        if (requestCode == 7008 && resultCode == 7009) {
            finish()
        }
        // On return from the manage-storage request, the picture query runs inside
        // ensureStorageAccess.
        if (requestCode == getManageStorageRequestCode()) {
            ensureStorageAccess {
                queryPictures(this@ChoosePictureActivity)
            }
        }
    }
}
