/*
 * Draws a month header whose subtitle shows the month's expense and, only when it is positive, its
 * income.
 */
package com.elletra.energy.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ExpenseMonthHeaderContent(
    private val month: String,
    private val expense: Double,
    private val income: Double,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Income is only shown when there is any
        val subtitle = buildString { append("支出 ${money(expense)}"); if (income > 0.0) append(" · 收入 ${money(income)}") }
        // Zero or negative income leaves only the expense part, so expense 30.0 with income 0.0
        // shows just the expense text.
        MonthHeader(month, subtitle)
    }
}
