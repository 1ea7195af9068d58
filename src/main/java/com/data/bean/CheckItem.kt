/*
 * A check-list row whose completion can change after creation while its label and icon stay fixed.
 */
package com.data.bean

/**
 * A check-list row; an icon of -1 means none.
 */
class CheckItem(val label: String, private var complete: Boolean, val icon: Int? = -1) {

    val isComplete: Boolean
        get() = complete

    fun setComplete(complete: Boolean) {
        this.complete = complete
    }
}
