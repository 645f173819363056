/*
 * Runs unit-level checks under Robolectric, without launching the activity, on decimalFilter,
 * AppContainer.errorMessage and Session. They pin down which characters and lengths the number
 * filter keeps, the order in which an error becomes a message, and how Session handles a blank
 * token, a zero vehicle id, a login save and clear.
 */
package com.elletra.energy

import androidx.test.core.app.ApplicationProvider
import com.elletra.energy.data.AppContainer
import com.elletra.energy.data.LoginResponse
import com.elletra.energy.data.Session
import com.elletra.energy.data.UserDto
import com.elletra.energy.ui.decimalFilter
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun decimalFilterKeepsOneDotAndCapsParts() {
        // Non-digits are dropped, so "1a2-3" keeps 123.
        assertEquals("123", decimalFilter("1a2-3"))
        // The integer part stops at ten digits, so twelve digits become the first ten.
        assertEquals("1234567890", decimalFilter("123456789012"))
        // Only the first dot is kept and at most three digits follow it: "12.3.456" keeps 3, drops
        // the second dot, then keeps 45.
        assertEquals("12.345", decimalFilter("12.3.456"))
        // The ten-digit cap holds even when a fraction follows, and the fraction survives.
        assertEquals("1234567890.5", decimalFilter("12345678901.5"))
    }

    @Test
    fun errorMessagePrefersServerThenStatusThenKind() {
        val c = AppContainer(context)
        // http builds a Retrofit HttpException from a raw status and body, exactly as a failed
        // call would raise it.
        fun http(code: Int, body: String) = c.errorMessage(HttpException(Response.error<Any>(code, body.toResponseBody())))
        // A non-empty JSON message in the body wins. Otherwise 401, 403 and 404 get fixed texts,
        // even for an HTML body. Any other status falls back to showing its code, as 500 with an
        // empty message does.
        assertEquals("原密码错误", http(400, """{"message":"原密码错误"}"""))
        assertEquals("登录已失效，请重新登录", http(401, ""))
        assertEquals("没有权限执行此操作", http(403, "{}"))
        assertEquals("数据不存在", http(404, "<html>not found</html>"))
        assertEquals("请求失败（500）", http(500, """{"message":""}"""))
        // Non-HTTP errors map by type. Unknown host and refused connection share one text, a
        // timeout has its own, and any other IOException gets a generic network text. Anything
        // else uses its own message, or a default when the message is null.
        assertEquals("无法连接服务器，请检查网络", c.errorMessage(UnknownHostException()))
        assertEquals("无法连接服务器，请检查网络", c.errorMessage(ConnectException()))
        assertEquals("请求超时，请稍后重试", c.errorMessage(SocketTimeoutException()))
        assertEquals("网络异常，请检查网络后重试", c.errorMessage(IOException("x")))
        assertEquals("坏了", c.errorMessage(IllegalStateException("坏了")))
        assertEquals("操作失败", c.errorMessage(IllegalStateException()))
    }

    @Test
    fun sessionTokenVehicleAndClear() {
        val s = Session(context)
        // A token of only whitespace does not count as logged in.
        s.token = " "
        assertFalse(s.isLoggedIn)
        // Zero is treated as no selection and reads back as null.
        s.selectedVehicleId = 0
        assertNull(s.selectedVehicleId)
        s.selectedVehicleId = 3
        // save() keeps the vehicle id 3 chosen before it and takes the display name from the user.
        // clear() then drops both the token and the vehicle.
        s.save(LoginResponse("t1", UserDto(1, "alin", "阿林")))
        assertTrue(s.isLoggedIn)
        assertEquals(3, s.selectedVehicleId)
        assertEquals("阿林", s.displayName)
        s.clear()
        assertFalse(s.isLoggedIn)
        assertNull(s.selectedVehicleId)
    }
}
