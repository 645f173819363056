/*
 * Wraps a single message string, which may be null.
 */
package com.elletra.energy.data

data class MessageResponse(
    val message: String?
)
