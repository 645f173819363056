/*
 * One energy log entry as decoded from JSON, tied to its vehicle by vehicleId; the fields typed
 * nullable, such as consumption and station, may be null.
 */
package com.elletra.energy.data

data class EnergyLogDto(
    val id: Int,
    val vehicleId: Int,
    val occurredAt: String,
    val odometer: Double,
    val quantity: Double,
    val unitPrice: Double,
    val amount: Double,
    val consumption: Double?,
    val reportedConsumption: Double?,
    val distance: Double?,
    val isFull: Boolean,
    val warningLight: Boolean,
    val missedPrevious: Boolean,
    val station: String?,
    val note: String?,
    val source: String
)
