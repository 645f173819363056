/*
 * Immutable stored transaction keyed by id and linked to a vehicle through vehicleId.
 */
package com.elletra.energy.data

data class TransactionDto(
    val id: Int,
    val vehicleId: Int,
    val occurredAt: String,
    val direction: String,
    val category: String,
    val amount: Double,
    val note: String?,
    val source: String,
)
