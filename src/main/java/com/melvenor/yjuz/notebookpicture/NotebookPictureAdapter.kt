/*
 * Binds each picture resource into a grid cell and puts a checked or unchecked tag over it, based
 * on a selection map keyed by adapter position. The owner fills the map through setSelected and
 * empties it through clearSelection. Neither call refreshes any row, so the owner must notify the
 * adapter afterwards.
 */
package com.melvenor.yjuz.notebookpicture

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lq.wifi.guangtraffic.R
import common.data.model.bean.PictureItem

class NotebookPictureAdapter : BaseQuickAdapter<PictureItem, BaseViewHolder>(
    R.layout.item_recycler_notebook_picture
) {
    // 添加一个 Map 来存储选中状态
// Map 存储选中状态
    private val checkedStates = mutableMapOf<Int, Boolean>()

    override fun convert(helper: BaseViewHolder, item: PictureItem) {
        helper.setImageResource(R.id.iv_notebook_picture, item.id)
        if (checkedStates.isEmpty()) {
            helper.setImageResource(R.id.iv_notebook_picture_tag, R.mipmap.notebook_tag_unchecked)
        }

        // Each pass makes the same choice from this holder's position, so the loop gives the same
        // result as a single lookup. A missing key means unchecked.
        for ((key, value) in checkedStates) {
            // 根据选中状态设置标记图片
            if (checkedStates.containsKey(helper.adapterPosition)) {
                if (checkedStates[helper.adapterPosition]!!) {

                    helper.setImageResource(
                        R.id.iv_notebook_picture_tag,
                        R.mipmap.notebook_tag_checked
                    )
                } else {
                    helper.setImageResource(
                        R.id.iv_notebook_picture_tag,
                        R.mipmap.notebook_tag_unchecked
                    )
                }
            } else {
                helper.setImageResource(R.id.iv_notebook_picture_tag, R.mipmap.notebook_tag_unchecked)
            }
        }

    }

    fun clearSelection() {
        checkedStates.clear()
    }

    fun setSelected(position: Int, isSelected: Boolean) {
        checkedStates[position] = isSelected
    }

}
