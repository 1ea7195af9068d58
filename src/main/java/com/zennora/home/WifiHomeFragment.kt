/*
 * Shows the phone's current Wi-Fi status on the home screen and links out to the Wi-Fi tool pages.
 * setupViews binds the click targets and the pull-to-refresh, then calls
 * PermissionHelper.requestWifi with wifiListener. That listener's callbacks set uiState and call
 * updateStatusViews, which rewrites the status texts, icon and signal row. On a scan result,
 * findConnectedWifi asks WifiManager which configured network is connected and stores it in
 * currentWifi, and state 4 shows that entry together with signalStrength.
 */
package com.zennora.home

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.zennora.base.BaseFragment
import com.zennora.security.WifiSecurityPage
import com.melvenor.yjuz.guide.ProgressScanActivity
import com.melvenor.yjuz.guide.SignalBoostActivity
import com.melvenor.yjuz.guide.TypedResultActivity
import com.dramenia.WifiSpeedPage
import com.data.wifi.WifiEntry
import com.lq.wifi.guangtraffic.R
import com.core.app.AppState
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener

import app.common.util.AppConfig
import app.common.util.getLocationPermissions
import app.common.util.invokeOnDone
import app.common.util.prepareViewGroup
import app.common.util.randomInt
import app.common.util.requestPermissions
import common.util.helper.TitleBarHelper
import app.common.util.PreferenceStore
import app.base.util.showToast
import app.ui.util.ViewClickHelper
import app.wifi.util.PermissionHelper
import app.wifi.util.WifiChangeListener
import app.wifi.util.SsidHelper
import app.web.view.launch.WebLauncher
import ext.android.ui.setImageRes
import org.jetbrains.anko.internals.AnkoInternals

/**
 * 首页 Fragment
 */
class WifiHomeFragment : BaseFragment() {

    override fun getLayoutId() = R.layout.fragment_wifi_home

    override fun initView() {}

    /**
     * Filled by findConnectedWifi or by the first scan entry. It is null when nothing connected
     * was found, and state 4 reads it with !!.
     */
    private var currentWifi : WifiEntry ?= null

    // 当前UI状态
    private var uiState: Int?= null

    // 权限回调
    var permissionCallback: (() -> Unit)? = null

    // 信号强度 0~100
    private var signalStrength = 0

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Returning from request code 222 runs the Wi-Fi request again, so the status views
        // refresh through wifiListener.
        if (requestCode == 222){
            PermissionHelper.requestWifi(requireActivity(),wifiListener)
        }

        // Checks the system write-settings permission at the moment of return: granted runs the
        // stored callback, otherwise a toast is shown and the callback is kept.
        if (requestCode == 999) {
            if (Settings.System.canWrite(AppState.context)) {
                permissionCallback?.invoke()
            } else {
                showToast("此功能需要开启权限才可使用")
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // setupViews sets this flag to true, and the first resume after it clears the flag, so the
        // container is prepared once per setupViews call and not on later resumes.
        if (PreferenceStore.getBoolean("isFirstWifi")){
            PreferenceStore.putBoolean("isFirstWifi",false)
            requireActivity().prepareViewGroup(requireView().findViewById<FrameLayout>(R.id.fl_a_container))
        }
    }

    override fun setupViews() {
        PreferenceStore.putBoolean("isFirstWifi",true)
        // 状态栏
        TitleBarHelper.setup(requireActivity(),requireView().findViewById(R.id.ll_main_title))
        AppConfig.getInstance().interval = randomInt(2,10)

        // 设置
        ViewClickHelper.bind(requireView().findViewById(R.id.iv_setting),object : ViewClickHelper.ClickCallback{
            override fun onClick() {
                requireActivity().invokeOnDone {
                    AnkoInternals.internalStartActivity(requireActivity(),WifiSpeedPage::class.java, arrayOf())
                }
            }
        })

        // WiFi添加
        ViewClickHelper.bind(requireView().findViewById(R.id.tv_home_password_add),object : ViewClickHelper.ClickCallback{
            override fun onClick() {
                // 密码添加点击
                requireActivity().invokeOnDone {
                    AnkoInternals.internalStartActivity(requireActivity(),WifiSecurityPage::class.java, arrayOf())
                }
            }
        })


        ViewClickHelper.bind(requireView().findViewById(R.id.tv_connect),object : ViewClickHelper.ClickCallback{
            override fun onClick() {
                requireActivity().invokeOnDone {
                    // Branches on the button's own label, which updateStatusViews sets; only state
                    // 1 writes "开启权限", so only then is location permission requested (request code
                    // 3). Every other label opens WifiListPage.
                    if( requireView().findViewById<TextView>(R.id.tv_connect).text.toString() == "开启权限") {
                        requireActivity().requestPermissions(
                            getLocationPermissions(),
                            3
                        ) {
                            // After the permission request finishes, the Wi-Fi request is repeated
                            // so the new permission state reaches wifiListener.
                            PermissionHelper.requestWifi(requireActivity(), wifiListener)
                        }
                    } else{
                        AnkoInternals.internalStartActivity(requireActivity(),WifiListPage::class.java, arrayOf())
                    }
                }
            }
        })

        ViewClickHelper.bind(requireView().findViewById(R.id.iv_home_wfbb),object : ViewClickHelper.ClickCallback{
            override fun onClick() {
                // Wifi信号增强点击
                requireActivity().invokeOnDone {
                    AnkoInternals.internalStartActivity(requireActivity(),SignalBoostActivity::class.java, arrayOf(Pair("fun_type", 1)))
                }
            }
        })

        ViewClickHelper.bind(requireView().findViewById(R.id.iv_home_wlcs),object : ViewClickHelper.ClickCallback{
            override fun onClick() {
                requireActivity().invokeOnDone {
                    AnkoInternals.internalStartActivity(requireActivity(),ProgressScanActivity::class.java, arrayOf())
                }
            }
        })

        ViewClickHelper.bind(requireView().findViewById(R.id.iv_home_gwcs),object : ViewClickHelper.ClickCallback{
            override fun onClick() {
                requireActivity().invokeOnDone {
                    AnkoInternals.internalStartActivity(requireActivity(),TypedResultActivity::class.java, arrayOf(Pair("type", 3)))
                }
            }
        })

        val refreshLayout = requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        // Load-more does nothing. Refresh only restarts the Wi-Fi request and ends the refresh
        // animation at once, without waiting for wifiListener to answer.
        refreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
            }

            override fun onRefresh(refreshLayout: RefreshLayout) {
                requireActivity().invokeOnDone {
                }
                PermissionHelper.requestWifi(requireActivity(),wifiListener)

                refreshLayout.finishRefresh()
            }
        })


        // First status request; every result comes back through wifiListener.
        PermissionHelper.requestWifi(requireActivity(),wifiListener)
        // 信息备案
        requireView().findViewById<TextView>(R.id.tv_wifi_bah).paint.flags = Paint.UNDERLINE_TEXT_FLAG
        ViewClickHelper.bind(requireView().findViewById(R.id.tv_wifi_bah),object : ViewClickHelper.ClickCallback{
            override fun onClick() {
                // 信息备案点击
                WebLauncher.open(requireActivity(),"https://beian.miit.gov.cn/#/Integrated/recordQuery","ICP/IP地址/域名信息备案管理系统")
            }
        })
    }

    /**
     * Converts permission, Wi-Fi switch and scan callbacks into uiState values and redraws the
     * status area.
     */
    private val wifiListener = object : WifiChangeListener {
        override fun onLocationDenied() {
            uiState =1
            updateStatusViews(uiState?:3)
        }

        override fun onWifiStateChanged(enabled: Boolean) {
            // Only the switched-off case is handled here; when Wi-Fi turns on, the screen waits
            // for a scan result.
            if (!enabled) {
                uiState =2
                updateStatusViews(uiState?:3)
            }
        }

        override fun onPermissionDenied() {
            // Records state 5 without redrawing, so the screen keeps whatever state it showed
            // before.
            uiState = 5
        }

        override fun onScanResult(list: List<WifiEntry>?) {
            // findConnectedWifi runs first, then a non-empty list replaces currentWifi with
            // list[0] and takes its level. For example, with a connected network A and a list
            // starting with B, the screen shows B and B's level.
            findConnectedWifi()

            if (list != null && list.size!=0){
                setSignalStrength(list[0].level)
                currentWifi = list[0]
            }

            // An empty SSID or the literal "unknown ssid" counts as not connected and gives state
            // 3. Returning here keeps state 4 from reaching the !! on currentWifi.
            if (currentWifi?.ssid.isNullOrEmpty() || currentWifi?.ssid == "unknown ssid"){
                uiState = 3
                updateStatusViews(uiState?:3)
                return
            }
            uiState = 4
            updateStatusViews(uiState?:3)
        }
    }

    /**
     * Each of states 1 to 4 sets the state text, the name line, the connect button label, the icon
     * and the signal row visibility. Any other value only hides the signal row and leaves the
     * texts as they were.
     */
    private fun updateStatusViews(state: Int) {
        when (state) {
            1 -> {
                requireView().findViewById<TextView>(R.id.tv_wifi_state).text = "定位未开启"
                requireView().findViewById<TextView>(R.id.tv_wifi_name).text = "获取WiFi信息需开启定位权限"
                requireView().findViewById<TextView>(R.id.tv_connect).text = "开启权限"
                requireView().findViewById<ImageView>(R.id.iv_unendselect).setImageRes(R.mipmap.ic_wifi_unconnected)
                requireView().findViewById<LinearLayout>(R.id.ll_xhqd).visibility = View.GONE
            }

            2 -> {
                requireView().findViewById<TextView>(R.id.tv_wifi_state).text = "WiFi未开启"
                requireView().findViewById<TextView>(R.id.tv_wifi_name).text = "请打开WiFi开关"
                requireView().findViewById<TextView>(R.id.tv_connect).text = "开启WiFi"
                requireView().findViewById<ImageView>(R.id.iv_unendselect).setImageRes(R.mipmap.ic_wifi_unconnected)
                requireView().findViewById<LinearLayout>(R.id.ll_xhqd).visibility = View.GONE
            }

            3 -> {
                requireView().findViewById<TextView>(R.id.tv_wifi_state).text = "WiFi未连接"
                requireView().findViewById<TextView>(R.id.tv_wifi_name).text = "请选择一个WiFi连接"
                requireView().findViewById<TextView>(R.id.tv_connect).text = "查看WiFi"
                requireView().findViewById<ImageView>(R.id.iv_unendselect).setImageRes(R.mipmap.ic_wifi_unconnected)
                requireView().findViewById<LinearLayout>(R.id.ll_xhqd).visibility = View.GONE
            }

            4 -> {
                requireView().findViewById<TextView>(R.id.tv_wifi_state).text = "WiFi已连接"
                // The ssid check in onScanResult runs before state 4 is chosen, so currentWifi has
                // been checked there.
                requireView().findViewById<TextView>(R.id.tv_wifi_name).text = currentWifi!!.ssid
                requireView().findViewById<TextView>(R.id.tv_connect).text = "更换WiFi"
                requireView().findViewById<ImageView>(R.id.iv_unendselect).setImageRes(R.mipmap.ic_wifi_connected)
                requireView().findViewById<LinearLayout>(R.id.ll_xhqd).visibility = View.VISIBLE
                // The same value drives the bar and the text, e.g. signalStrength 73 gives
                // progress 73 and "73%".
                requireView().findViewById<ProgressBar>(R.id.progressBar_wifi_strength).progress = signalStrength
                requireView().findViewById<TextView>(R.id.tv_wifi_strength).text = "${signalStrength}%"
            }

            else -> {
                requireView().findViewById<LinearLayout>(R.id.ll_xhqd).visibility = View.GONE
            }
        }
    }

    fun setSignalStrength(level:Int){
        signalStrength = level
    }

    /**
     * Stores the SSID as the title in AppConfig, falling back to "未知" when the entry or its SSID
     * is null or empty.
     */
    fun saveLastWifiName(wifiInfo: WifiEntry?) {
        val name = wifiInfo?.ssid
        AppConfig.getInstance().setTitle(if (name.isNullOrEmpty()) "未知" else name)
    }

    @SuppressLint("MissingPermission")
    private fun findConnectedWifi() {
        val wifiManager =
            requireActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE) as WifiManager
        val info = wifiManager.connectionInfo
        if (info != null) {
            // Cleared first, so a network that is no longer connected is not reported again.
            currentWifi = null
            for (existingConfig in wifiManager.configuredNetworks) {
                val existingSSID = SsidHelper.unquote(existingConfig.SSID)
                val connectSSID = SsidHelper.unquote(info.ssid)
                // A new entry is built for every configured network but kept only when the match
                // below succeeds.
                val wifiInfo = WifiEntry()
                wifiInfo.ssid = connectSSID
                if (connectSSID == existingSSID) {
                    if (info.networkId == existingConfig.networkId &&
                        (info.supplicantState == SupplicantState.COMPLETED)) {
                        wifiInfo.connected = true
                        // Classifies security in order: a WPA_PSK or WPA_EAP key-management bit
                        // gives "WPA/WPA2", otherwise a WEP key in slot 0 gives "WEP", otherwise
                        // the network is open.
                        if (existingConfig.allowedKeyManagement[WifiConfiguration.KeyMgmt.WPA_PSK] ||
                            existingConfig.allowedKeyManagement[WifiConfiguration.KeyMgmt.WPA_EAP]
                        ) {
                            wifiInfo.security = "WPA/WPA2"
                        } else {
                            if (existingConfig.wepKeys[0] != null) {
                                wifiInfo.security = "WEP"
                            } else {
                                wifiInfo.security = "开放WIFI"
                            }
                        }
                        // Spreads the RSSI over 100 levels, 0 to 99, so a strong signal lands near
                        // 99 and a weak one near 0.
                        val level = WifiManager.calculateSignalLevel(info.rssi, 100)
                        wifiInfo.level = level

                        Log.e(
                            "WifiHomeFragment",
                            info.ssid + ",wifiInfo=" + wifiInfo.summary + "--rssi=" + level + "--connectSSID=" + connectSSID
                        )
                        currentWifi = wifiInfo
                        saveLastWifiName(wifiInfo)
                        return
                    }
                }
            }
        } else {
            // With no connection info at all, any earlier entry is also dropped.
            currentWifi = null
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
