/*
 * One page of items, with an overall total and an optional last odometer.
 */
package com.elletra.energy.data

data class PagedResult<T>(
    val items: List<T>,
    val total: Int,
    val lastOdometer: Double?
)
