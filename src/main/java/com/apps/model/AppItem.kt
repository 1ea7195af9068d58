/*
 * One app entry; isSelected is mutable so a list can toggle it in place.
 */
package com.apps.model

import android.graphics.drawable.Drawable

data class AppItem(val label: String, val packageName: String, val icon: Drawable, var isSelected: Boolean)
