/*
 * Immutable value holding a user's numeric id, username and display name.
 */
package com.elletra.energy.data

data class UserDto(val id: Int, val username: String, val displayName: String)
