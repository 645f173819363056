/*
 * Takes the sign-in form through its three outcomes: empty fields toast a prompt, a wrong password
 * toasts 账号或密码错误, and the right password reaches the no-vehicle screen.
 */
package com.elletra.energy

import org.junit.Test

class SignInTest : AppTest() {
    @Test
    fun blankWrongAndRightPassword() {
        launch()
        click("登录")
        waitForToast("请输入账号和密码")
        type("账号", "alin")
        type("密码", "wrong")
        click("登录")
        waitForToast("账号或密码错误")
        type("密码", "123456", replace = true)
        click("登录")
        waitForText("还没有车辆")
    }
}
