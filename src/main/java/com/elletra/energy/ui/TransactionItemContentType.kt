package com.elletra.energy.ui

import com.elletra.energy.data.TransactionDto

// Maps a list index to the content type of the item at that index
class TransactionItemContentType(
    private val contentType: (TransactionDto) -> Any?,
    private val items: List<TransactionDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
