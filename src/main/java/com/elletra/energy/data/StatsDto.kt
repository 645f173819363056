/*
 * Immutable holder for one vehicle's statistics: range bounds as strings, one summary, and
 * monthly, trend, category and recent lists.
 */
package com.elletra.energy.data

data class StatsDto(
    val vehicle: VehicleDto,
    val range: String,
    val from: String,
    val to: String,
    val summary: SummaryDto,
    val monthly: List<MonthlyStatDto>,
    val trend: List<TrendPointDto>,
    val categories: List<CategoryStatDto>,
    val recent: List<RecentItemDto>,
)
