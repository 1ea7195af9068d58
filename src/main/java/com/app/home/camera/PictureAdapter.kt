/*
 * Binds PictureItem rows into the grid, loading each row's path into its image view through one
 * Glide request manager made once from the given context. The check box is drawn from isChecked; a
 * tap on it only reaches child-click listeners, and the adapter never changes isChecked itself.
 */
package com.app.home.camera

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lq.wifi.guangtraffic.R
import common.data.model.bean.PictureItem

/**
 * The gallery grid; pictures are of item type 1, and the check box is a child click.
 */
class PictureAdapter(context: Context, list: MutableList<PictureItem>) :
    BaseMultiItemQuickAdapter<PictureItem, BaseViewHolder>(list) {

    private val glide = Glide.with(context)

    init {
        addItemType(1, R.layout.item_choose_picture)
        addChildClickViewIds(R.id.item_choose_picture_checkbox)
    }

    override fun convert(holder: BaseViewHolder, item: PictureItem) {
        glide.load(item.path).into(holder.getView(R.id.item_choose_picture_image))
        // The check box shows selection through isSelected, so a row must be bound again after its
        // item's isChecked changes.
        holder.getView<ImageView>(R.id.item_choose_picture_checkbox).isSelected = item.isChecked
    }
}
