/*
 * Checks that a server refusal is toasted again on each attempt, not only on the first. The
 * expense form's first text field gets 0, so saving must toast 金额必须大于0. A second save must raise
 * the shown-toast count by exactly one with the same text, and the form must stay open.
 */
package com.elletra.energy

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class MessagesTest : AppTest() {
    @Test
    fun serverRefusalShownEachTime() {
        signedIn()
        api { createVehicle(car("通勤车")) }
        compose.onNodeWithContentDescription("记费用").performScrollTo().performClick()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("0")
        click("保存")
        waitForToast("金额必须大于0")
        val shown = ShadowToast.shownToastCount()
        click("保存")
        // The count has to be compared, because the latest toast text already matches after the
        // first save.
        waitFor("second toast") { ShadowToast.shownToastCount() == shown + 1 }
        waitForToast("金额必须大于0")
        waitForText("记一笔费用")
    }
}
