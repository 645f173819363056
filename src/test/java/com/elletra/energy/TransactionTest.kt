/*
 * Drives the expense and income screens through the Compose UI for one vehicle created through
 * api. An empty save must show the amount error. An expense of 120 then shows as -120.00 and an
 * income of 50 as +50.00. The row labelled 保险返现 is edited to 80 and then deleted after confirming,
 * which leaves only the expense.
 */
package com.elletra.energy

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Test

class TransactionTest : AppTest() {
    /**
     * Fills the first node that accepts text, so the amount field must stay the first editable
     * field on the form.
     */
    private fun amount(text: String) = compose.onAllNodes(hasSetTextAction())[0].performTextReplacement(text)

    @Test
    fun addExpenseAndIncomeEditDelete() {
        signedIn()
        api { createVehicle(car("通勤车")) }
        compose.onNodeWithContentDescription("记费用").performScrollTo().performClick()
        click("保存")
        waitForText("请填写正确的金额")
        amount("120")
        click("保存")
        waitForToast("已保存")
        waitForText("-120.00")
        compose.onNodeWithContentDescription("记收入").performScrollTo().performClick()
        amount("50")
        click("保存")
        waitForText("+50.00")
        compose.onNodeWithText("保险返现").performScrollTo().performClick()
        waitForText("编辑费用记录")
        amount("80")
        click("保存")
        waitForText("+80.00")
        compose.onNodeWithText("保险返现").performScrollTo().performClick()
        compose.onNodeWithContentDescription("删除").performClick()
        waitForText("删除该费用记录？")
        click("删除")
        waitForToast("已删除")
        waitFor("income gone") { compose.onAllNodes(hasText("+80.00")).fetchSemanticsNodes().isEmpty() }
        waitForText("-120.00")
    }
}
