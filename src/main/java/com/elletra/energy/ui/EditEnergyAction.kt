/*
 * Click handler that passes the energy log's id to the edit callback when invoked.
 */
package com.elletra.energy.ui

import com.elletra.energy.data.EnergyLogDto

internal class EditEnergyAction(
    private val onEditEnergy: (Int) -> Unit,
    private val log: EnergyLogDto,
) : () -> Unit {
    override fun invoke() {
        onEditEnergy.invoke(log.id)
    }
}
