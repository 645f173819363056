package com.elletra.energy.ui

import com.elletra.energy.data.EnergyLogDto

// Maps a list index to the content type of the item at that index
class EnergyItemContentType(
    private val contentType: (EnergyLogDto) -> Any?,
    private val items: List<EnergyLogDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
