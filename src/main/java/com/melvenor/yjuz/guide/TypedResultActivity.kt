/*
 * Shows a fixed 检测结果 title and the body 类型 followed by the number.
 */
package com.melvenor.yjuz.guide

import android.widget.TextView
import com.app.home.base.BaseActivity
import com.lq.wifi.guangtraffic.R

/**
 * The result page of the check that the "type" extra names.
 */
class TypedResultActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_plain_page

    override fun initView() {
        findViewById<TextView>(R.id.tv_page_title).text = "检测结果"
        // A missing extra reads as 0, so the body shows 类型 0.
        findViewById<TextView>(R.id.tv_page_content).text = "类型 " + intent.getIntExtra("type", 0)
    }
}
