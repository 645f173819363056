/*
 * Request body for the change-password call, carrying old and new passwords.
 */
package com.elletra.energy.data

data class ChangePasswordRequest(
    val oldPassword: String,
    val newPassword: String
)
