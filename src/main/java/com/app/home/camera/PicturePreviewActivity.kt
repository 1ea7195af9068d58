/*
 * Builds the preview at run time: for each path it adds a full-width ImageView to ll_pictures and
 * has Glide load the path into it. With no extra, the container stays empty.
 */
package com.app.home.camera

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.app.home.base.BaseActivity
import com.bumptech.glide.Glide
import com.lq.wifi.guangtraffic.R

/**
 * Shows the pictures at the paths of the "imageUriList" extra, one under another.
 */
class PicturePreviewActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_picture_preview

    override fun initView() {
        val container = findViewById<LinearLayout>(R.id.ll_pictures)
        intent.getStringArrayListExtra("imageUriList")?.forEach { path ->
            val image = ImageView(this)
            // The view's height is wrap_content, so this lets the height follow the picture's
            // aspect ratio at full width.
            image.adjustViewBounds = true
            container.addView(image, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            Glide.with(this).load(path).into(image)
        }
    }
}
