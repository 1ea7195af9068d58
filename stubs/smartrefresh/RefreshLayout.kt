// Stand-in for SmartRefreshLayout 1.x's RefreshLayout (the library is not served).
package com.scwang.smartrefresh.layout.api

/**
 * Declares only finishRefresh, whereas the library's interface has many more methods.
 */
interface RefreshLayout {
    fun finishRefresh(): RefreshLayout
}
