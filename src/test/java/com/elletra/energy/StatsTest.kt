/*
 * Seeds a 300 fill-up from 10 days ago and a 50 expense from 60 days ago, then checks the stats
 * range filter. The opening range must count both records, for a total of 350.00. The one-month
 * preset must drop the 60-day-old expense, and a custom start 70 days back must bring it back and
 * show the range as start 至 today. A start date of tomorrow must be refused with a toast.
 */
package com.elletra.energy

import android.app.DatePickerDialog
import android.content.DialogInterface
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.elletra.energy.data.TransactionUpsert
import java.time.LocalDate
import org.junit.Test
import org.robolectric.shadows.ShadowDatePickerDialog

class StatsTest : AppTest() {
    private fun pickStart(date: LocalDate) {
        click("开始日期")
        // Idling lets the click open the platform DatePickerDialog before ShadowDatePickerDialog
        // is asked for the latest dialog.
        compose.waitForIdle()
        (ShadowDatePickerDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePickerDialog counts months from zero, so monthValue is lowered by one.
            updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        click("应用")
    }

    @Test
    fun presetAndCustomRanges() {
        signedIn()
        api {
            val id = createVehicle(car("通勤车")).id
            createEnergyLog(id, fill(10, 1000.0, 40.0, 300.0))
            createTransaction(id, TransactionUpsert(at(60), "expense", "洗车", 50.0, null))
        }
        compose.onNodeWithContentDescription("看统计").performScrollTo().performClick()
        waitForText("¥350.00")
        waitForText("1 条能耗 · 1 条收支")
        click("近1月")
        waitForText("1 条能耗 · 0 条收支")
        click("自定义")
        val today = LocalDate.now()
        pickStart(today.minusDays(70))
        waitForText("${today.minusDays(70)} 至 $today")
        waitForText("1 条能耗 · 1 条收支")
        pickStart(today.plusDays(1))
        waitForToast("开始日期不能晚于结束日期")
    }
}
