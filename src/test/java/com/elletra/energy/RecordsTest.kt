/*
 * Seeds three fill-ups with fixed March and April timestamps, plus one expense and one income in
 * March, then checks the month grouping on the records screen. April must show one fill at 150.00,
 * and March must sum 300 + 200 = 500.00 over two fills. The first delete icon belongs to the April
 * row because the newest month comes first; deleting it removes the April header while March
 * stays. The transaction tab must show expense 30.00 and income 100.00, and tapping the car-wash
 * row must open its edit form with 30.
 */
package com.elletra.energy

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.elletra.energy.data.TransactionUpsert
import org.junit.Test

class RecordsTest : AppTest() {
    @Test
    fun monthGroupsEditAndDelete() {
        signedIn()
        api {
            val id = createVehicle(car("通勤车")).id
            // copy overrides the timestamp from fill(0, …), so the months do not depend on today's
            // date.
            createEnergyLog(id, fill(0, 1000.0, 40.0, 300.0).copy(occurredAt = "2024-03-05T08:00:00"))
            createEnergyLog(id, fill(0, 1400.0, 30.0, 200.0).copy(occurredAt = "2024-03-20T08:00:00"))
            createEnergyLog(id, fill(0, 1800.0, 20.0, 150.0).copy(occurredAt = "2024-04-02T08:00:00"))
            createTransaction(id, TransactionUpsert("2024-03-10T09:00:00", "expense", "洗车", 30.0, null))
            createTransaction(id, TransactionUpsert("2024-03-12T09:00:00", "income", "赔偿", 100.0, null))
        }
        // The 全部 entry leads to the list that shows the month headers.
        compose.onNodeWithText("全部").performScrollTo().performClick()
        waitForText("2024-04")
        waitForText("1 次 · ¥150.00")
        waitForText("2 次 · ¥500.00")
        compose.onAllNodesWithContentDescription("删除")[0].performClick()
        waitForText("确定删除这条能耗记录吗？")
        click("删除")
        waitForToast("已删除")
        waitFor("April gone") { compose.onAllNodes(hasText("2024-04")).fetchSemanticsNodes().isEmpty() }
        waitForText("2 次 · ¥500.00")
        click("收支记录")
        waitForText("支出 ¥30.00 · 收入 ¥100.00")
        click("洗车")
        waitForText("编辑费用记录")
        compose.onAllNodes(hasSetTextAction())[0].assert(hasText("30"))
    }
}
