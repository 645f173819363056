/*
 * One recent entry: amount is always present, while subtitle, consumption, odometer, quantity and
 * unit price may be null.
 */
package com.elletra.energy.data

data class RecentItemDto(
    val id: Int,
    val type: String,
    val occurredAt: String,
    val title: String,
    val subtitle: String?,
    val amount: Double,
    val consumption: Double?,
    val odometer: Double?,
    val quantity: Double?,
    val unitPrice: Double?
)
