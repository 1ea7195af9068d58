/*
 * Hosts the app's four bottom tabs, each backed by one fragment placed in the container view.
 * initData creates the home fragment, shows it as the starting tab, wires the four tab buttons
 * and, at most once per day, opens a dialog. Each tab click runs the same path in one transaction:
 * hide every fragment created so far, reset all tab styles, add the tab's fragment on its first
 * visit or show it again later, then highlight the tab. Fragments are only hidden, never removed,
 * so each keeps its state while the user switches tabs, and the selected flag on each tab button
 * records which tab is current.
 */
package com.melvenor.home

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentTransaction

import com.melvenor.yjuz.notebookpicture.TabThreeFragment
import com.wifiapp.home.tabtwo.TabTwoFragment
import com.zennora.home.WifiHomeFragment
import com.app.home.camera.MineFragment
import com.app.home.base.BaseActivity
import com.gyf.immersionbar.ImmersionBar
import com.lq.wifi.guangtraffic.R
import com.lq.wifi.guangtraffic.ui.splash.SplashActivity
import com.umeng.analytics.MobclickAgent
import app.ui.dialog.NetworkConflictDialog

import app.common.util.PreferenceStore

class MainActivity : BaseActivity() {
    /**
     * The fragment fields stay null until that tab's fragment is first created (the home one in
     * initData, the others on their first click); once set, hideAllFragments hides them on every
     * switch.
     */
    var homeFragment: WifiHomeFragment? = null
    var tabTwoFragment: TabTwoFragment? = null
    var tabThreeFragment: TabThreeFragment? = null
    var mineFragment: MineFragment? = null
    /**
     * Time of the last back press that showed the exit toast; starting at 0 means the first press
     * always shows it.
     */
    var lastBackPressTime: Long = 0
    var homeDialog: NetworkConflictDialog? = null

    private val handler: Handler = Handler()

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun initViews() {
    }

    override fun initData(savedInstanceState: Bundle?) {
        // Restored after the process was killed: restart from the splash screen
        savedInstanceState?.let {
            val intent = Intent(this, SplashActivity::class.java).apply {
                // CLEAR_TASK together with NEW_TASK drops the current task, this activity
                // included, so the splash screen starts in a fresh one; the rest of initData still
                // runs on this instance.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(intent)
        }

        val startTime = System.currentTimeMillis()

        // Must run before selectDefaultTab, which adds homeFragment with a non-null assertion.
        initializeHomeFragment()

        selectDefaultTab()

        // Listeners are wired after the home tab is marked selected, so a tap on it returns at
        // once.
        setupClickListeners()

        // Show the home dialog at most once a day
        if (System.currentTimeMillis() - PreferenceStore.getLong("home_dialog") > 24 * 60 * 60 * 1000) {
            homeDialog = NetworkConflictDialog(this, 1)
            homeDialog!!.show()
            // Storing the time right after show() starts the next 24-hour window from this
            // display.
            PreferenceStore.putLong("home_dialog", System.currentTimeMillis())
        }

    }

    private fun initializeHomeFragment() {
        if (homeFragment == null) {
            homeFragment = WifiHomeFragment()

        }
    }

    /**
     * Sets up the starting state without hide or reset steps, since no other fragment exists yet;
     * it uses light status bar text, while every tab click switches to dark text.
     */
    fun selectDefaultTab() {
        val immersionBar = ImmersionBar.with(this)
        immersionBar.statusBarDarkFont(false)
        immersionBar.init()

        val transaction = supportFragmentManager.beginTransaction()

        transaction.add(R.id.container, homeFragment!!)
        transaction.commit()

        val tvOne = findViewById<TextView>(R.id.tv_one)
        tvOne.setTextColor(resources.getColor(R.color.app_green))

        val ivOne = findViewById<ImageView>(R.id.iv_one)
        ivOne.setImageResource(R.drawable.home_bottom_select)

        val llOne = findViewById<LinearLayout>(R.id.ll_one)
        // With ll_one selected, onTabOneClick returns early, and resetTabStyles clears the flag on
        // the first switch away.
        llOne.setSelected(true)
    }

    private fun setupClickListeners() {
        // Each listener passes this activity and the clicked view; the handlers use the activity
        // only for its own members and ignore the view.
        findViewById<LinearLayout>(R.id.ll_one).setOnClickListener { onTabOneClick(this,it) }

        findViewById<LinearLayout>(R.id.ll_two).setOnClickListener { onTabTwoClick(this,it) }

        findViewById<LinearLayout>(R.id.ll_three).setOnClickListener { onTabThreeClick(this,it) }

        findViewById<LinearLayout>(R.id.ll_four).setOnClickListener { onTabFourClick(this,it) }
    }

    /**
     * Shows the profile tab using the same steps as the other tab handlers, plus an analytics
     * event named "mine".
     */
    fun onTabFourClick(activity:MainActivity,v: View) {
        // A tap on the tab already shown does nothing: no transaction is started and no event is
        // logged.
        if (findViewById<LinearLayout>(R.id.ll_four).isSelected) {
            return
        }

        val transaction = supportFragmentManager.beginTransaction()
        // Hiding everything and then showing or adding one fragment within a single commit leaves
        // exactly one visible fragment in the container.
        activity.hideAllFragments(transaction)
        activity.resetTabStyles()

        MobclickAgent.onEvent(activity, "mine")
        val immersionBar = ImmersionBar.with(activity)
        immersionBar.statusBarDarkFont(true)
        immersionBar.init()

        // The first visit creates and adds the fragment; later visits only show the instance kept
        // in the field, so its views and state survive.
        if (mineFragment == null) {
            mineFragment = MineFragment()

            transaction.add(R.id.container, mineFragment!!)
        } else {
            transaction.show(mineFragment!!)
        }

        findViewById<TextView>(R.id.tv_four).setTextColor(activity.resources.getColor(R.color.app_green))
        findViewById<ImageView>(R.id.iv_four).setImageResource(R.drawable.profile_select)
        findViewById<LinearLayout>(R.id.ll_four).setSelected(true)

        // Nothing in the transaction takes effect until this commit, which runs after the tab
        // styles have already been updated.
        transaction.commit()
    }

    /**
     * Because initData already created homeFragment, the show branch is the one that runs here.
     */
    fun onTabOneClick(activity:MainActivity,v: View) {
        if (findViewById<LinearLayout>(R.id.ll_one).isSelected) {
            return
        }

        val transaction = supportFragmentManager.beginTransaction()
        activity.hideAllFragments(transaction)
        activity.resetTabStyles()

        MobclickAgent.onEvent(activity, "home")
        val immersionBar = ImmersionBar.with(activity)
        immersionBar.statusBarDarkFont(true)
        immersionBar.init()

        if (homeFragment == null) {
            homeFragment = WifiHomeFragment()

            transaction.add(R.id.container, homeFragment!!)
        } else {
            transaction.show(homeFragment!!)
        }

        findViewById<TextView>(R.id.tv_one).setTextColor(activity.resources.getColor(R.color.app_green))
        findViewById<ImageView>(R.id.iv_one).setImageResource(R.drawable.home_bottom_select)
        findViewById<LinearLayout>(R.id.ll_one).setSelected(true)

        transaction.commit()
    }

    /**
     * Unlike the home and profile handlers, the second and third tabs send no analytics event.
     */
    fun onTabTwoClick(activity:MainActivity,v: View) {
        if (findViewById<LinearLayout>(R.id.ll_two).isSelected) {
            return
        }

        val transaction = supportFragmentManager.beginTransaction()
        activity.hideAllFragments(transaction)
        activity.resetTabStyles()

        val immersionBar = ImmersionBar.with(activity)
        immersionBar.statusBarDarkFont(true)
        immersionBar.init()

        if (tabTwoFragment == null) {
            tabTwoFragment = TabTwoFragment()
            transaction.add(R.id.container, tabTwoFragment!!)
        } else {
            transaction.show(tabTwoFragment!!)
        }

        findViewById<TextView>(R.id.tv_two).setTextColor(resources.getColor(R.color.app_green))
        findViewById<ImageView>(R.id.iv_two).setImageResource(R.drawable.talk_bottom_select)
        findViewById<LinearLayout>(R.id.ll_two).setSelected(true)

        transaction.commit()
    }

    fun onTabThreeClick(activity:MainActivity,v: View) {
        if (findViewById<LinearLayout>(R.id.ll_three).isSelected) {
            return
        }

        val transaction = supportFragmentManager.beginTransaction()
        activity.hideAllFragments(transaction)
        activity.resetTabStyles()

        val immersionBar = ImmersionBar.with(activity)
        immersionBar.statusBarDarkFont(true)
        immersionBar.init()

        if (tabThreeFragment == null) {
            tabThreeFragment = TabThreeFragment()
            transaction.add(R.id.container, tabThreeFragment!!)
        } else {
            transaction.show(tabThreeFragment!!)
        }

        findViewById<TextView>(R.id.tv_three).setTextColor(resources.getColor(R.color.app_green))
        findViewById<ImageView>(R.id.iv_three).setImageResource(R.drawable.shortvideo_bottom_select)
        findViewById<LinearLayout>(R.id.ll_three).setSelected(true)

        transaction.commit()
    }

    /**
     * Puts all four tabs back to unselected by clearing the selected flag, greying the labels and
     * setting the normal icons; the caller then highlights one tab.
     */
    fun resetTabStyles() {
        findViewById<LinearLayout>(R.id.ll_one).setSelected(false)
        findViewById<LinearLayout>(R.id.ll_two).setSelected(false)
        findViewById<LinearLayout>(R.id.ll_three).setSelected(false)
        findViewById<LinearLayout>(R.id.ll_four).setSelected(false)

        findViewById<TextView>(R.id.tv_one).setTextColor(resources.getColor(R.color.app_grey))
        findViewById<TextView>(R.id.tv_two).setTextColor(resources.getColor(R.color.app_grey))
        findViewById<TextView>(R.id.tv_three).setTextColor(resources.getColor(R.color.app_grey))
        findViewById<TextView>(R.id.tv_four).setTextColor(resources.getColor(R.color.app_grey))

        findViewById<ImageView>(R.id.iv_one).setImageResource(R.drawable.home_bottom_noraml)
        findViewById<ImageView>(R.id.iv_two).setImageResource(R.drawable.talk_bottom_noraml)
        findViewById<ImageView>(R.id.iv_three).setImageResource(R.drawable.luyin_bottom_noraml)
        findViewById<ImageView>(R.id.iv_four).setImageResource(R.drawable.profile_noraml)
    }

    /**
     * Hides only fragments already created and skips null fields, so a tab that was never opened
     * adds nothing to the transaction.
     */
    fun hideAllFragments(transaction: FragmentTransaction) {
        homeFragment?.let {
            transaction.hide(it)
        }
        tabTwoFragment?.let {
            transaction.hide(it)
        }
        tabThreeFragment?.let {
            transaction.hide(it)
        }
        mineFragment?.let {
            transaction.hide(it)
        }
    }

    /**
     * Exit needs two presses within 2000 ms: at t=10,000 the first press shows the toast and
     * stores the time; a press at t=11,500 (gap 1,500) finishes the activity, while one at
     * t=12,500 (gap 2,500) shows the toast again and restarts the window.
     */
    override fun onBackPressed() {
        val currentTime = System.currentTimeMillis()

        if (currentTime - lastBackPressTime > 2000) {
            Toast.makeText(this, "请再按一次退出程序", Toast.LENGTH_SHORT).show()
            lastBackPressTime = currentTime
        } else {
            finish()
        }
    }
}
