/*
 * Same fields as TransactionDto minus id, vehicleId and source; note may be null.
 */
package com.elletra.energy.data

data class TransactionUpsert(
    val occurredAt: String,
    val direction: String,
    val category: String,
    val amount: Double,
    val note: String?,
)
