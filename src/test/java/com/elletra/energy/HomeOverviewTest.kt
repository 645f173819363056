/*
 * Seeds two full fill-ups and a maintenance expense, then checks the home screen's figures. The
 * fills are 1500 - 1000 = 500 km apart and the second one is 36.5 L, so 36.5 / 500 × 100 = 7.30
 * per 100 km, which must appear on exactly two nodes. The 450 expense from five days ago must show
 * as the last maintenance, with its note and a signed -450.00. Tapping the 7.30 L/100km row must
 * open the second fill, whose amount is 262.5.
 */
package com.elletra.energy

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.elletra.energy.data.TransactionUpsert
import org.junit.Test

class HomeOverviewTest : AppTest() {
    @Test
    fun heroMaintenanceAndRecentRecords() {
        signIn()
        waitForText("还没有车辆")
        api {
            val id = createVehicle(car("通勤车")).id
            createEnergyLog(id, fill(20, 1000.0, 40.0, 300.0))
            createEnergyLog(id, fill(10, 1500.0, 36.5, 262.5))
            createTransaction(id, TransactionUpsert(at(5), "expense", "保养", 450.0, "更换机油"))
        }
        waitForText("最近一次百公里能耗")
        compose.onAllNodesWithText("7.30").assertCountEquals(2)
        waitForText("上次保养")
        waitForText("¥450.00")
        waitForText("5 天前")
        waitForText("更换机油", substring = true)
        waitForText("-450.00")
        compose.onNodeWithText("7.30 L/100km").performScrollTo().performClick()
        waitForText("编辑能耗记录")
        compose.onNode(hasSetTextAction() and hasText("实付金额")).assert(hasText("262.5"))
    }
}
