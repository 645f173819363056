/*
 * Reads the transaction id and direction from the back-stack arguments, shows the transaction edit
 * screen, and pops the back stack when that screen finishes.
 */
package com.elletra.energy

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elletra.energy.ui.TransactionEditScreen

internal class AppRootTransactionEditRoute(private val vm: MainViewModel, private val nav: NavHostController) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val txId = backStackEntry.arguments?.getInt("txId") ?: 0
        // Without a direction argument this falls back to expense, the same direction the home and
        // records routes pass for existing entries.
        val direction = backStackEntry.arguments?.getString("direction") ?: "expense"
        TransactionEditScreen(vm, txId, direction) { nav.popBackStack() }
    }
}
