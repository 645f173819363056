package com.elletra.energy.data

/**
 * Gson sends this as the JSON body with keys username and password.
 */
data class LoginRequest(
    val username: String,
    val password: String
)
