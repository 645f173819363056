/*
 * Holds the fields of one energy log entry; unit price, amount, station and note may be null.
 */
package com.elletra.energy.data

data class EnergyLogUpsert(
    val occurredAt: String,
    val odometer: Double,
    val quantity: Double,
    val unitPrice: Double?,
    val amount: Double?,
    val isFull: Boolean,
    val warningLight: Boolean,
    val missedPrevious: Boolean,
    val station: String?,
    val note: String?
)
