/*
 * Marks one energy log for deletion by writing the tag "energy" and the log's id into shared
 * state; it deletes nothing itself.
 */
package com.elletra.energy.ui

import androidx.compose.runtime.MutableState
import com.elletra.energy.data.EnergyLogDto

internal class DeleteEnergyAction(
    private val log: EnergyLogDto,
    private val pendingDelete: MutableState<Pair<String, Int>?>,
) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = "energy" to log.id
    }
}
