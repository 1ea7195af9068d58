/*
 * Base for screens whose view model must exist before any view hook runs; subclasses give the
 * layout and the view model and override only the hooks they need.
 */
package com.app.module.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel

/**
 * Sets the layout and creates the view model, then calls onViewReady, observeViewModel and initData.
 */
abstract class BaseViewModelActivity<VM : ViewModel> : AppCompatActivity() {

    /**
     * Set in onCreate before the hooks; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewModel: VM

    abstract fun getLayoutId(): Int
    abstract fun createViewModel(): VM
    open fun onViewReady(savedInstanceState: Bundle?) {}
    open fun observeViewModel() {}
    open fun initData() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        // Runs after setContentView, so creation may look up views, and it is called on every
        // onCreate.
        viewModel = createViewModel()
        onViewReady(savedInstanceState)
        observeViewModel()
        initData()
    }
}
