/*
 * Changes the password through the 我的 tab and checks both the refusal and the effect. A wrong
 * current password must be refused with 原密码错误. After the right one the change is confirmed, and
 * once logged out, the old password fails while the new one reaches the no-vehicle screen.
 */
package com.elletra.energy

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Test

class PasswordTest : AppTest() {
    @Test
    fun changePasswordThenOnlyNewOneLogsIn() {
        signIn()
        waitForText("还没有车辆")
        compose.onNodeWithContentDescription("我的").performClick()
        compose.onNodeWithText("修改密码").performScrollTo().performClick()
        type("原密码", "wrong")
        // This uses an exact match because type() matches by substring, and 新密码 is also part of
        // the 确认新密码 label, which would give two nodes.
        compose.onNode(hasSetTextAction() and hasText("新密码")).performTextInput("654321")
        type("确认新密码", "654321")
        click("确定")
        waitForToast("原密码错误")
        // replace is needed because the field still holds "wrong".
        type("原密码", "123456", replace = true)
        click("确定")
        waitForToast("密码已修改")
        compose.onNodeWithText("退出登录").performScrollTo().performClick()
        click("退出")
        type("账号", "alin")
        type("密码", "123456")
        click("登录")
        waitForToast("账号或密码错误")
        type("密码", "654321", replace = true)
        click("登录")
        waitForText("还没有车辆")
    }
}
