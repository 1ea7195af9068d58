/*
 * Each hook defaults to doing nothing, so a subclass overrides only the ones it needs, and views
 * are already set when any hook runs. All hooks run once per onCreate, so they run again whenever
 * the activity is recreated.
 */
package com.app.home.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.common.util.getTheme as storedTheme

/**
 * Sets the theme and the layout, then calls the view hooks and then the data hooks.
 */
abstract class BaseActivity : AppCompatActivity() {

    abstract fun getLayoutId(): Int

    open fun initView() {}
    open fun initViews() {}
    open fun initView(savedInstanceState: Bundle?) {}
    open fun initData(savedInstanceState: Bundle?) {}
    open fun initData() {}
    open fun initialize(savedInstanceState: Bundle?) {}
    open fun onInitData() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate and setContentView, so that the views are
        // inflated with it.
        setTheme(storedTheme())
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        initView()
        initViews()
        initView(savedInstanceState)
        initData(savedInstanceState)
        initData()
        initialize(savedInstanceState)
        onInitData()
    }
}
