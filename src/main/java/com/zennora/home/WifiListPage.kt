/*
 * Page on the plain layout whose only content is the WiFi列表 title.
 */
package com.zennora.home

import android.widget.TextView
import com.app.home.base.BaseActivity
import com.lq.wifi.guangtraffic.R

class WifiListPage : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_plain_page

    override fun initView() {
        findViewById<TextView>(R.id.tv_page_title).text = "WiFi列表"
    }
}
