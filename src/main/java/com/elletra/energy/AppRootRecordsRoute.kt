/*
 * Shows the records screen and maps its four callbacks to the energy and transaction edit routes.
 * The first two pass id 0 and the last two pass the chosen record's id.
 */
package com.elletra.energy

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elletra.energy.ui.RecordsScreen

internal class AppRootRecordsRoute(private val vm: MainViewModel, private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        RecordsScreen(vm,
            { nav.navigate("energy_edit/0") },
            { nav.navigate("tx_edit/0?direction=expense") },
            { id -> nav.navigate("energy_edit/$id") },
            { id -> nav.navigate("tx_edit/$id?direction=expense") })
    }
}
