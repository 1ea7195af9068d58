/*
 * Fills each row of the am_view layout from a CheckItem, showing its label, its icon, and either a
 * status image or a progress bar depending on whether the item is complete.
 */
package com.melvenor.yjuz.guide

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lq.wifi.guangtraffic.R
import com.data.bean.CheckItem

class WifiDeviceAdapter(mcontext: Context) : BaseQuickAdapter<CheckItem, BaseViewHolder>(R.layout.am_view) {
    override fun convert(holder: BaseViewHolder, item: CheckItem) {
        holder.setText(R.id.deviceName, item.label)
        val img: ImageView = holder.getView<AppCompatImageView>(R.id.scanStatus)
        val pb: ProgressBar = holder.getView(R.id.progress_bar)
        // Each branch sets both views, so exactly one of the status image and the spinner shows
        // per row, even when a holder is reused for another item.
        if (item.isComplete) {
            img.visibility=View.VISIBLE
            pb.visibility=View.GONE
        } else {
            img.visibility=View.GONE
            pb.visibility=View.VISIBLE
        }
        // An icon of -1 selects the unknown-device image; any other value is used as a drawable
        // resource id, and a null icon throws at the !! below.
        if (item.icon == -1) {
            holder.setImageResource(R.id.icon, R.mipmap.icon_device_unkown)
        } else {
            holder.setImageResource(R.id.icon, item.icon!!)
        }
    }
}
