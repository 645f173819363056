/*
 * Vehicle input without id, sort order, odometer history or counts.
 */
package com.elletra.energy.data

/**
 * Only color differs in nullability from the matching VehicleDto field.
 */
data class VehicleUpsert(
    val name: String,
    val model: String?,
    val kind: String,
    val energyType: String,
    val fuelGrade: String?,
    val plate: String?,
    val purchaseDate: String?,
    val initialOdometer: Double?,
    val color: String?,
    val isHidden: Boolean,
)
