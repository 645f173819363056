/*
 * Totals for one month covering distance, energy, other expenses and income; consumption may be
 * null.
 */
package com.elletra.energy.data

data class MonthlyStatDto(
    val month: String,
    val distance: Double,
    val energyQuantity: Double,
    val energyAmount: Double,
    val otherExpense: Double,
    val income: Double,
    val consumption: Double?
)
