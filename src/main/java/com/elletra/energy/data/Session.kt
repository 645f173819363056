/*
 * Keeps login state in a private SharedPreferences file, and each getter reads straight from
 * storage on every access. save copies the token and user names out of a LoginResponse. clear
 * removes every key, which also drops the selected vehicle. Writes use apply, so later reads see
 * the new value at once while the disk write happens in the background.
 */
package com.elletra.energy.data

import android.content.Context
import android.content.SharedPreferences

class Session(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("xiaoqi_energy_session", Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString("token", null)
        set(value) { prefs.edit().putString("token", value).apply() }

    var displayName: String?
        get() = prefs.getString("display_name", null)
        set(value) { prefs.edit().putString("display_name", value).apply() }

    var username: String?
        get() = prefs.getString("username", null)
        set(value) { prefs.edit().putString("username", value).apply() }

    // A stored id of 0 (or less) means no vehicle is selected.
    var selectedVehicleId: Int?
        get() = prefs.getInt("selected_vehicle_id", 0).takeIf { it > 0 }
        set(value) { prefs.edit().putInt("selected_vehicle_id", value ?: 0).apply() }

    /**
     * A blank token counts as logged out, the same as a missing one.
     */
    val isLoggedIn: Boolean get() = !token.isNullOrBlank()

    fun save(login: LoginResponse) {
        token = login.token
        displayName = login.user.displayName
        username = login.user.username
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
