/*
 * Tests the login gate and the login screen. checkLogin on a host activity returns false and
 * starts the login screen while the user is logged out; after a successful code login it returns
 * true and runs its block. enter types into one field and clicks one button. Each network step is
 * awaited through its toast, because the server answers asynchronously.
 */
package com.lq.wifi.guangtraffic

import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import app.common.util.checkLogin
import app.common.util.isLoggedIn
import com.account.home.login.LoginActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private fun LoginActivity.enter(id: Int, text: String, click: Int) {
        findViewById<EditText>(id).setText(text)
        findViewById<View>(click).performClick()
    }

    @Test
    fun checkLoginOpensLoginUntilServerLoginSucceedsThenRunsBlock() {
        server()
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        var ran = 0
        // While logged out, the block does not run and ran stays 0.
        assertFalse(host.checkLogin { ran++ })
        val intent = host.nextStarted()!!
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)

        val login = start(intent).get() as LoginActivity
        val phone = "13700137002"
        login.enter(R.id.et_phone, phone, R.id.tv_get_code)
        // A code must be requested first so the server has one on record for this phone.
        waitUntil { ShadowToast.getTextOfLatestToast() == "验证码已发送" }
        login.enter(R.id.et_code, "x", R.id.tv_login)
        waitUntil { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        // A wrong code leaves the user logged out and the screen open.
        assertFalse(isLoggedIn() || login.isFinishing)

        // Logs in with the code the server issued for this phone.
        login.enter(R.id.et_code, server().smsCode(phone)!!, R.id.tv_login)
        waitUntil { login.isFinishing }
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast())
        assertTrue(host.checkLogin { ran++ })
        // Only the second checkLogin call ran the block.
        assertEquals(1, ran)
        // Once logged in, checkLogin starts no further login screen.
        assertNull(host.nextStarted())
    }

    @Test
    fun invalidPhoneOnlyToasts() {
        val login = start(Intent(RuntimeEnvironment.getApplication(), LoginActivity::class.java)).get() as LoginActivity
        // The number has eleven digits and is still rejected, so length is not the only check.
        login.enter(R.id.et_phone, "12345678901", R.id.tv_get_code)
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast())
        // No code was requested for the rejected number.
        assertNull(server().smsCode("12345678901"))
        assertFalse(login.isFinishing)
    }
}
