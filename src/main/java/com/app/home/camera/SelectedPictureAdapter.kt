/*
 * Shows picture paths as rows loaded by Glide. A tap on a row's delete view becomes a call to the
 * registered OnDeleteListener with that row's adapter position. The adapter removes nothing
 * itself; changing the list is left to the listener.
 */
package com.app.home.camera

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lq.wifi.guangtraffic.R

/**
 * The strip of chosen picture paths; each one's delete button reports its position.
 */
class SelectedPictureAdapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_selected_picture) {

    private var onDeleteListener: OnDeleteListener? = null

    init {
        addChildClickViewIds(R.id.item_selected_picture_delete)
        // Until a listener is set, taps on delete are ignored.
        setOnItemChildClickListener { _, _, position -> onDeleteListener?.delete(position) }
    }

    fun setOnDeleteListener(listener: OnDeleteListener) {
        onDeleteListener = listener
    }

    override fun convert(holder: BaseViewHolder, item: String) {
        Glide.with(context).load(item).into(holder.getView(R.id.item_selected_picture_image))
    }

    interface OnDeleteListener {
        fun delete(position: Int)
    }
}
