/*
 * Draws a month header whose subtitle gives the month's number of energy logs and the sum of their
 * amounts.
 */
package com.elletra.energy.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.elletra.energy.data.EnergyLogDto

internal class EnergyMonthHeaderContent(
    private val month: String,
    private val list: List<EnergyLogDto>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        val count = list.size
        var total = 0.0
        for (log in list) {
            total += log.amount
        }
        // For example, logs of 12.5 and 7.5 give count 2 and total 20.0, and an empty list gives 0
        // and 0.0.
        MonthHeader(month, "$count 次 · ${money(total)}")
    }
}
