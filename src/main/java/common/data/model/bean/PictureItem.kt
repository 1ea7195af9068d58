/*
 * The id-only form has item type 0, and the path form has id 0. isChecked starts false and is
 * changed in place by whoever shows the list.
 */
package common.data.model.bean

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * A picture: a drawable id, or a file path with its list item type.
 */
class PictureItem(val id: Int, val path: String, override val itemType: Int) : MultiItemEntity {

    constructor(id: Int) : this(id, "", 0)

    constructor(path: String, itemType: Int) : this(0, path, itemType)

    var isChecked = false
}
