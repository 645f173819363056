/*
 * Shows the statistics screen from the view model alone. It needs no navigation controller and
 * reads nothing from the back-stack entry.
 */
package com.elletra.energy

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.elletra.energy.ui.StatsScreen

internal class AppRootStatsRoute(private val vm: MainViewModel) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        StatsScreen(vm)
    }
}
