/*
 * Shows the profile screen and sends its add callback to vehicle_edit with id 0 and its edit
 * callback to vehicle_edit with the given vehicle id.
 */
package com.elletra.energy

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elletra.energy.ui.ProfileScreen

internal class AppRootProfileRoute(private val vm: MainViewModel, private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        ProfileScreen(vm,
        { nav.navigate("vehicle_edit/0") },
        { vid -> nav.navigate("vehicle_edit/$vid") }
    )
}
}
