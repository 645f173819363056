package com.elletra.energy.ui

import com.elletra.energy.data.EnergyLogDto

// Maps a list index to the key of the item at that index
class EnergyItemKey(
    private val key: (EnergyLogDto) -> Any,
    private val items: List<EnergyLogDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
