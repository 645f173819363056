/*
 * Takes one refuelling log through create, validation, edit and delete in the UI against
 * StubServer. The vehicle is created through the API after sign-in. The form must then compute 40
 * × 7.25 as 290.00 and refuse to save while the odometer is blank. The edited amount of 300 must
 * show as 300.00 in the list, and deleting the log must bring back the empty state.
 */
package com.elletra.energy

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Test

class EnergyLogTest : AppTest() {
    @Test
    fun addEditDelete() {
        signIn()
        waitForText("还没有车辆")
        api { createVehicle(car("通勤车", odometer = 1000.0)) }
        compose.onNodeWithContentDescription("记加油").performScrollTo().performClick()
        waitForText("记一笔加油")
        type("加油量", "40")
        type("单价", "7.25")
        compose.onNode(hasSetTextAction() and hasText("实付金额")).assert(hasText("290.00"))
        // Replacing with an empty string clears whatever the form put in the odometer field. The
        // append on the next try therefore yields exactly 1420.
        type("当前总里程", "", replace = true)
        click("保存")
        waitForText("请填写当前总里程")
        type("当前总里程", "1420")
        click("保存")
        waitForToast("已保存")
        // Tapping the row labelled 加油 opens it in the edit form, where the odometer must still
        // read 1420.
        compose.onNodeWithText("加油").performScrollTo().performClick()
        waitForText("编辑能耗记录")
        compose.onNode(hasSetTextAction() and hasText("当前总里程")).assert(hasText("1420"))
        type("实付金额", "300", replace = true)
        click("保存")
        waitForText("300.00")
        compose.onNodeWithText("加油").performScrollTo().performClick()
        // The icon only asks for confirmation; the following click on 删除 hits the dialog's confirm
        // button.
        compose.onNodeWithContentDescription("删除").performClick()
        click("删除")
        waitForToast("已删除")
        waitForText("暂无记录")
    }
}
