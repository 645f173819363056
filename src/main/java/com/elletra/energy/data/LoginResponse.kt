/*
 * Pairs an auth token with its user, which Session.save stores.
 */
package com.elletra.energy.data

data class LoginResponse(
    val token: String,
    val user: UserDto
)
