// Stand-in for SmartRefreshLayout 1.x (the library is not served): a container whose content,
// pulled down from its top, calls onRefresh once until finishRefresh().
package com.scwang.smartrefresh.layout

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener

class SmartRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), RefreshLayout {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var listener: OnRefreshLoadMoreListener? = null
    private var downY = 0f
    private var refreshing = false

    fun setOnRefreshLoadMoreListener(listener: OnRefreshLoadMoreListener): SmartRefreshLayout {
        this.listener = listener
        return this
    }

    override fun finishRefresh(): RefreshLayout {
        refreshing = false
        return this
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) downY = ev.y
        // Takes over a downward drag only while the content is scrolled to its top.
        return ev.actionMasked == MotionEvent.ACTION_MOVE && ev.y - downY > touchSlop &&
            getChildAt(0)?.canScrollVertically(-1) != true
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = ev.y
            // Here any release more than the touch slop below the press refreshes, whereas
            // SmartRefreshLayout refreshes only once its header is pulled past the trigger height.
            MotionEvent.ACTION_UP -> if (!refreshing && ev.y - downY > touchSlop) {
                refreshing = true
                listener?.onRefresh(this)
            }
        }
        return true
    }
}
