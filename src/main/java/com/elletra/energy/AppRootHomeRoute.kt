/*
 * Shows the home screen and turns each of its eight callbacks into navigation to a route string.
 * The first six go to fixed routes, and the last two insert the id they receive.
 */
package com.elletra.energy

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elletra.energy.ui.HomeScreen

internal class AppRootHomeRoute(private val vm: MainViewModel, private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        HomeScreen(vm,
            { nav.navigate("energy_edit/0") },
            { nav.navigate("tx_edit/0?direction=expense") },
            { nav.navigate("tx_edit/0?direction=income") },
            { nav.navigate("records") },
            { nav.navigate("stats") },
            { nav.navigate("profile") },
            { id -> nav.navigate("energy_edit/$id") },
            { id -> nav.navigate("tx_edit/$id?direction=expense") })
    }
}
