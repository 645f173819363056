package com.elletra.energy

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.junit.Test

class SwitchVehicleTest : AppTest() {
    @Test
    fun heroFollowsChosenVehicle() {
        signIn()
        waitForText("还没有车辆")
        api {
            createEnergyLog(createVehicle(car("通勤车")).id, fill(2, 1000.0, 40.0, 300.0))
            val other = createVehicle(car("备用车")).id
            createEnergyLog(other, fill(3, 5000.0, 20.0, 150.0))
            createEnergyLog(other, fill(1, 5420.0, 30.0, 240.0))
        }
        waitForText("300.00")
        compose.onAllNodesWithText("通勤车")[0].performClick()
        click("备用车")
        waitForText("390.00")
        waitForText("420")
        compose.onAllNodesWithText("通勤车").assertCountEquals(0)
        compose.onAllNodesWithText("300.00").assertCountEquals(0)
    }
}
