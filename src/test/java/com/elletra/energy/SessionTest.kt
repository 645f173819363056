/*
 * Checks that the login survives closing and relaunching the activity: the created vehicle and the
 * display name on 我的 appear without a new sign-in. After logging out, a relaunch must land on the
 * sign-in form, recognised by its 账号 field.
 */
package com.elletra.energy

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Test

class SessionTest : AppTest() {
    @Test
    fun restartKeepsSessionAndLogoutEndsIt() {
        signIn()
        waitForText("还没有车辆")
        api { createVehicle(car("通勤车")) }
        scenario!!.close()
        launch()
        waitForText("通勤车")
        compose.onNodeWithContentDescription("我的").performClick()
        waitForText("阿林")
        compose.onNodeWithText("退出登录").performScrollTo().performClick()
        click("退出")
        waitForText("账号")
        scenario!!.close()
        launch()
        waitForText("账号")
    }
}
