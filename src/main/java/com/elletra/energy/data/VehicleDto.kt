/*
 * Immutable vehicle record combining descriptive fields with odometer and count summaries.
 */
package com.elletra.energy.data

/**
 * Color is required here but nullable in VehicleUpsert.
 */
data class VehicleDto(
    val id: Int,
    val name: String,
    val model: String?,
    val kind: String,
    val energyType: String,
    val fuelGrade: String?,
    val plate: String?,
    val purchaseDate: String?,
    val initialOdometer: Double?,
    val color: String,
    val isHidden: Boolean,
    val sortOrder: Int,
    val lastOdometer: Double?,
    val lastLogAt: String?,
    val logCount: Int,
    val transactionCount: Int,
)
