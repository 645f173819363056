/*
 * Immutable totals, averages and counts for one statistics range, with no behaviour of its own.
 */
package com.elletra.energy.data

/**
 * The averages and per-km and per-100km costs are nullable, so readers must handle null, while the
 * sums and counts are non-null.
 */
data class SummaryDto(
    val distance: Double,
    val energyQuantity: Double,
    val energyAmount: Double,
    val otherExpense: Double,
    val totalExpense: Double,
    val income: Double,
    val netExpense: Double,
    val avgConsumption: Double?,
    val avgUnitPrice: Double?,
    val energyCostPerKm: Double?,
    val totalCostPerKm: Double?,
    val energyCostPer100km: Double?,
    val totalCostPer100km: Double?,
    val logCount: Int,
    val transactionCount: Int,
)
