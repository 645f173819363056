/*
 * Shows the vehicle edit screen for the vehicle id in the back-stack arguments and pops back when
 * that screen finishes.
 */
package com.elletra.energy

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elletra.energy.ui.VehicleEditScreen

internal class AppRootVehicleEditRoute(private val vm: MainViewModel, private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // With no arguments the id is 0, the same id the profile route passes when adding a
        // vehicle.
        val id = backStackEntry.arguments?.getInt("vehicleId") ?: 0
        VehicleEditScreen(vm, id) { nav.popBackStack() }
    }
}
