/*
 * Checks how the refuelling form derives its third number from the two the user typed. Amount 300
 * with quantity 40 gives a price of 7.5. Price 8 with quantity 40 gives 320.00, and changing the
 * quantity to 50 recomputes the amount as 400.00 while the typed price stays 8. Price 8 with
 * amount 300 gives 37.5. Each case starts from a newly opened form.
 */
package com.elletra.energy

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Test

class EnergySyncTest : AppTest() {
    /**
     * Opens a new form and replaces the labelled fields one by one, in the order given.
     */
    private fun form(vararg input: Pair<String, String>) {
        compose.onNodeWithContentDescription("记加油").performScrollTo().performClick()
        waitForText("记一笔加油")
        input.forEach { (label, text) -> type(label, text, replace = true) }
    }

    /**
     * hasText without substring matches a field whose label or text equals label exactly.
     */
    private fun expect(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).assert(hasText(text))

    private fun back() = compose.onNodeWithContentDescription("返回").performClick()

    @Test
    fun touchedFieldWins() {
        signIn()
        waitForText("还没有车辆")
        api { createVehicle(car("通勤车")) }
        form("实付金额" to "300", "加油量" to "40")
        expect("单价", "7.5")
        back()
        form("单价" to "8", "加油量" to "40")
        expect("实付金额", "320.00")
        type("加油量", "50", replace = true)
        expect("实付金额", "400.00")
        expect("单价", "8")
        back()
        form("单价" to "8", "实付金额" to "300")
        expect("加油量", "37.5")
    }
}
