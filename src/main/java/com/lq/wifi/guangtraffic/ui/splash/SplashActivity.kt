/*
 * Shows a splash screen that first makes sure the user has accepted the privacy terms, then plays
 * an animation and opens the main screen three seconds later. On start it stores agreement page
 * addresses in preferences, either a fixed set for one channel or a set fetched in the background
 * from the server. Once the terms are accepted, it also refreshes a stored login token in the
 * background. Both network calls run on IO coroutines that are not tied to the activity and
 * swallow every exception, so the splash flow never waits on them or fails because of them.
 */
package com.lq.wifi.guangtraffic.ui.splash

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import com.melvenor.home.MainActivity
import com.app.home.base.BaseActivity
import com.lq.wifi.guangtraffic.R
import com.core.app.AppState
import app.common.util.ChannelHelper
import app.common.util.DeviceIdHelper
import app.common.util.PreferenceStore
import app.network.api.ApiClient
import app.common.util.AgreementStore
import app.view.dialog.privacy.agreement.popup.PrivacyDialog
import kotlinx.android.synthetic.main.activity_splash.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SplashActivity : BaseActivity() {

    private val handler = Handler()
    /**
     * Kept as a field so that the exact instance posted in showSplashAnimation can be removed
     * again in onDestroy.
     */
    private val jumpRunnable = Runnable { navigateToMain() }

    override fun getLayoutId(): Int = R.layout.activity_splash

    override fun initView() {}

    override fun initData(savedInstanceState: Bundle?) {
        // The agreement links start loading before the privacy check and are never awaited, so the
        // dialog may open while they are still loading.
        loadAgreementList()
        checkPrivacyPolicy()
    }

    private fun loadAgreementList() {
        val channel = ChannelHelper.getChannel(this@SplashActivity)
        // The baidu channel uses fixed agreement pages instead of the server list
        if (channel == "baidu") {
            PreferenceStore.putString("privacy_agreement", "https://h5.company.example/protocol-config/ggwfll/0109dd9cac4444328a26489b76e82611.html")
            PreferenceStore.putString("user_agreement", "https://h5.company.example/protocol-config/ggwfll/a0706b51883f415f95aa533438717721.html")
            PreferenceStore.putString("sdk_list_agreement", "https://h5.company.example/protocol-config/ggwfll/422d7ea39afe448898c771c2d5652ef5.html")
            PreferenceStore.putString("detailed_list_agreement", "https://h5.company.example/protocol-config/ggwfll/30e43258fc7541edb9b37721a28d9364.html")
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = ApiClient(2).apiService().agreementAll()
                if (response.code == 200 && response.data != null) {
                    // Each protocolType fills one key: 1 is privacy, 2 is user, 7 is SDK list and
                    // 8 is detailed list. Null items and other types are skipped, and a later item
                    // of the same type overwrites an earlier one. A non-200 code or null data
                    // leaves the previously stored values untouched.
                    for (item in response.data) {
                        if (item?.protocolType == 1) {
                            PreferenceStore.putString("privacy_agreement", item.protocolUrl)
                        }
                        if (item?.protocolType == 2) {
                            PreferenceStore.putString("user_agreement", item.protocolUrl)
                        }
                        if (item?.protocolType == 7) {
                            PreferenceStore.putString("sdk_list_agreement", item.protocolUrl)
                        }

                        if (item?.protocolType == 8) {
                            PreferenceStore.putString("detailed_list_agreement", item.protocolUrl)
                        }
                    }
                }
            } catch (e: Exception) {
                // silent
            }
        }
    }

    private fun checkPrivacyPolicy() {
        // When consent is already stored, the dialog is skipped and the splash proceeds at once.
        if (AgreementStore.isAgreed()) {
            proceedToSplash()
        } else {
            PrivacyDialog.show(this, object : PrivacyDialog.Listener {
                override fun onAgree() {
                    // Consent is saved before moving on, so the next launch skips the dialog.
                    // Rejecting closes the activity without saving anything, so the dialog appears
                    // again on the next launch.
                    AgreementStore.setAgreed(true)
                    AppState.init().saveLocalChannel()
                    proceedToSplash()
                }

                override fun onReject() {
                    finish()
                }
            })
        }
    }

    @SuppressLint("CheckResult")
    private fun proceedToSplash() {
        showSplashAnimation()
    }

    private fun showSplashAnimation() {
        // The token request is only started here, and navigation happens after the fixed delay
        // whether or not it has finished.
        fetchLoginToken()
        ll_ani.visibility = View.VISIBLE
        ll_ani.playAnimation()
        // The main screen opens 3000 ms after the animation starts, unless onDestroy removes the
        // runnable first.
        handler.postDelayed(jumpRunnable, 3000)
    }

    private fun fetchLoginToken() {
        val params = mutableMapOf<String, Any?>()
        params["appSource"] = "ggwfll"
        params["reqimei"] = DeviceIdHelper.getReqImei()
        val cachedToken = PreferenceStore.getString("login_token")
        // A token is sent only when a non-empty one is stored, so the first run sends just
        // appSource and reqimei. A successful response overwrites the stored token.
        if (!cachedToken.isNullOrEmpty()) {
            params["token"] = PreferenceStore.getString("login_token")
        }
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = ApiClient(2).apiService().loginToken(params, DeviceIdHelper.getReqImei())
                if (response.code == 200 && response.data != null) {
                    PreferenceStore.putString("login_token", response.data.token)
                }
            } catch (e: Exception) {
                // silent
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mainHandler.removeCallbacksAndMessages(null)
        // This keeps navigateToMain from firing after the activity is destroyed, for example when
        // it is closed within the three seconds.
        handler.removeCallbacks(jumpRunnable)
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    private fun navigateToMain() {
        startActivity(Intent(this, MainActivity::class.java).apply {
            // If MainActivity is already in the task, the activities above it are cleared, and
            // finish then removes the splash screen from the back stack.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        })
        finish()
    }

    // The back key is ignored while the splash screen is shown
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
