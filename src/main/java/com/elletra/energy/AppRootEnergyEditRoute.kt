/*
 * Shows the energy edit screen for the log id taken from the back-stack arguments and pops the
 * back stack when that screen finishes.
 */
package com.elletra.energy

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elletra.energy.ui.EnergyEditScreen

internal class AppRootEnergyEditRoute(private val vm: MainViewModel, private val nav: NavHostController) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // With no arguments the id is 0, the same id the home and records routes pass for a new
        // entry.
        val id = backStackEntry.arguments?.getInt("logId") ?: 0
        EnergyEditScreen(vm, id) { nav.popBackStack() }
    }
}
