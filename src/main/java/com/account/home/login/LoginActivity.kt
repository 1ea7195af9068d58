/*
 * Two actions share the phone field: requestCode asks the server for an SMS code, and login sends
 * the phone with that code. Both check the phone with isValidMobile first, send headers holding
 * the app source and the DeviceIdHelper id, and run in lifecycleScope, so the call stops when the
 * screen is destroyed. Every failure shows the exception's message as a toast. On success, login
 * stores the flag that isLoggedIn and checkLogin read, then closes the screen.
 */
package com.account.home.login

import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.auth.api.AuthApi
import app.base.util.showToast
import app.common.util.DeviceIdHelper
import app.common.util.PreferenceStore
import app.common.util.isValidMobile
import app.common.util.setOnSafeClickListener
import com.app.home.base.BaseActivity
import com.data.model.ApiResult
import com.lq.wifi.guangtraffic.R
import kotlinx.coroutines.launch

/**
 * Phone and SMS-code login. A successful login sets "is_login".
 */
class LoginActivity : BaseActivity() {

    private val authApi = AuthApi()

    override fun getLayoutId(): Int = R.layout.activity_login

    override fun initView() {
        findViewById<ImageView>(R.id.iv_back).setOnSafeClickListener { finish() }
        findViewById<TextView>(R.id.tv_get_code).setOnSafeClickListener { requestCode() }
        findViewById<TextView>(R.id.tv_login).setOnSafeClickListener { login() }
    }

    private fun phone() = findViewById<EditText>(R.id.et_phone).text.toString().trim()

    /**
     * Built anew on each call, so the device id is looked up at request time.
     */
    private fun headers(): MutableMap<String, Any> =
        mutableMapOf("appSource" to "ggwfll", "reqimei" to DeviceIdHelper.getReqImei())

    private fun requestCode() {
        if (!isValidMobile(phone())) {
            showToast("请输入正确的手机号码")
            return
        }
        // lifecycleScope runs on the main dispatcher, so the toasts after the suspend call show on
        // the main thread.
        lifecycleScope.launch {
            when (val result = authApi.getSMS(headers(), phone(), "login")) {
                is ApiResult.Success -> showToast("验证码已发送")
                is ApiResult.Error -> showToast(result.exception.message)
            }
        }
    }

    private fun login() {
        val code = findViewById<EditText>(R.id.et_code).text.toString().trim()
        if (!isValidMobile(phone())) {
            showToast("请输入正确的手机号码")
            return
        }
        if (code.isEmpty()) {
            showToast("请输入验证码")
            return
        }
        lifecycleScope.launch {
            when (val result = authApi.login(headers(), phone(), code)) {
                is ApiResult.Success -> {
                    // Stored before finish, so the screen the user returns to already sees a
                    // logged-in state.
                    PreferenceStore.putBoolean("is_login", true)
                    showToast("登录成功")
                    finish()
                }
                is ApiResult.Error -> showToast(result.exception.message)
            }
        }
    }
}
