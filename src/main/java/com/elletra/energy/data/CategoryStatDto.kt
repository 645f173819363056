/*
 * Holds one category name with its amount, as decoded from JSON.
 */
package com.elletra.energy.data

data class CategoryStatDto(
    val name: String,
    val amount: Double
)
