/*
 * Holds one dated trend sample; only consumption may be null.
 */
package com.elletra.energy.data

data class TrendPointDto(val date: String, val odometer: Double, val consumption: Double?, val unitPrice: Double, val amount: Double, val quantity: Double)
