/*
 * Runs AuthApi under Robolectric. The first test takes every call through a success and an error.
 * The second makes the server unreachable and expects the failure to come back as an Error, not as
 * a thrown exception.
 */
package com.lq.wifi.guangtraffic

import android.content.ContextWrapper
import android.content.res.Resources
import app.auth.api.AuthApi
import com.core.app.AppState
import com.data.model.ApiResult
import com.data.model.FeedbackRequest
import com.data.model.LoginData
import com.data.model.StatusInfo
import com.data.model.StatusRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AuthApiTest {
    private val api = AuthApi()
    /**
     * The only header sent with getSMS and login.
     */
    private val headers = mutableMapOf<String, Any>("appSource" to "ggwfll")

    @Test
    fun eachCallIsSuccessOnCode200AndErrorOtherwise() = runBlocking {
        // server() is called before any request; later, server().smsCode(phone) supplies the code
        // used for the successful login.
        server()
        val phone = "13900139001"
        assertTrue(api.getSMS(headers, phone, "login") is ApiResult.Success)
        // A phone of three digits is refused, so the same call returns an Error.
        assertTrue(api.getSMS(headers, "139", "login") is ApiResult.Error)

        // A wrong code gives an Error whose exception carries the server's message 验证码错误.
        assertEquals("验证码错误", (api.login(headers, phone, "x") as ApiResult.Error).exception.message)
        val login = api.login(headers, phone, server().smsCode(phone)!!) as ApiResult.Success<LoginData?>
        assertEquals(phone, login.data!!.phone)

        // The status sent, 3, comes back in the response; a null deviceId gives an Error.
        val status = api.getUpdateStatu(StatusRequest("ggwfll", "dev-1", 3)) as ApiResult.Success<StatusInfo?>
        assertEquals(3, status.data!!.status)
        assertTrue(api.getUpdateStatu(StatusRequest("ggwfll", null, 3)) is ApiResult.Error)

        val bean = FeedbackRequest().apply { content = "api test"; contactInformation = "13900139001" }
        // Comparing with a new Success works because Success is a data class with equality by
        // value.
        assertEquals(ApiResult.Success("反馈成功"), api.feedback(bean))
        // A request with nothing filled in is refused.
        assertTrue(api.feedback(FeedbackRequest()) is ApiResult.Error)
    }

    @Test
    fun unreachableServerBecomesError() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        // Resources whose every string is an address on loopback port 1, where nothing listens;
        // the test relies on AuthApi reading its base address through AppState.context's
        // resources.
        val res = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
            override fun getString(id: Int) = "http://127.0.0.1:1/"
        }
        // Only AppState.context is swapped, so only code that reads that field sees the fake
        // resources.
        AppState.context = object : ContextWrapper(app) {
            override fun getResources() = res
        }
        val result = api.feedback(FeedbackRequest().apply { content = "x" }) as ApiResult.Error
        // The refused connection must arrive as an Error wrapping ConnectException.
        assertTrue(result.exception is java.net.ConnectException)
    }
}
