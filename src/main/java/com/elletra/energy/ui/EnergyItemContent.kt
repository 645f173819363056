/*
 * Renders the energy log at a lazy-list index as a card, together with its edit and delete
 * handlers. Both handlers are remembered, so recompositions reuse the same instances while their
 * keys stay equal.
 */
package com.elletra.energy.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.elletra.energy.data.EnergyLogDto

class EnergyItemContent(
    private val items: List<EnergyLogDto>,
    private val isElectric: Boolean,
    private val onEditEnergy: (Int) -> Unit,
    private val pendingDelete: MutableState<Pair<String, Int>?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the lookup throws.
        val item = items[index]
        val onEdit = remember(onEditEnergy, item) {
            EditEnergyAction(onEditEnergy, item)
        }
        // Keyed only on the item, so a different pendingDelete passed in later is not used until
        // the item changes.
        val onDelete = remember(item) {
            DeleteEnergyAction(item, pendingDelete)
        }
        EnergyLogCard(item, isElectric, onEdit, onDelete)
    }
}
