/*
 * Takes a vehicle through add, rename, hide and delete in the UI, starting from an account with no
 * vehicles. A second vehicle made through api gives the list something visible to pick once 通勤车 is
 * hidden. Before the hidden vehicle is deleted, the test checks that it still appears with 已隐藏 in
 * the management list.
 */
package com.elletra.energy

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Test

class VehicleTest : AppTest() {
    @Test
    fun addEditHideDelete() {
        signIn()
        waitForText("还没有车辆")
        click("添加车辆")
        waitForText("我的车辆")
        click("添加车辆")
        click("保存")
        waitForText("请填写车辆名称")
        type("车辆名称", "家用车")
        click("保存")
        waitForToast("车辆已保存")
        waitForText("我的车辆")
        click("家用车")
        type("车辆名称", "通勤车", replace = true)
        click("保存")
        waitForText("我的车辆")
        compose.onAllNodesWithText("家用车").assertCountEquals(0)
        api { createVehicle(car("备用车")) }
        click("通勤车")
        // onNode needs exactly one match, so the hide switch must be the only toggleable node on
        // the form.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        click("保存")
        waitForText("已隐藏")
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onAllNodesWithText("备用车")[0].performClick()
        waitForText("添加车辆")
        compose.onAllNodesWithText("通勤车").assertCountEquals(0)
        click("添加车辆")
        waitForText("已隐藏")
        click("通勤车")
        compose.onNodeWithContentDescription("删除").performClick()
        click("删除")
        waitForToast("车辆已删除")
        waitForText("我的车辆")
        compose.onAllNodesWithText("通勤车").assertCountEquals(0)
    }
}
