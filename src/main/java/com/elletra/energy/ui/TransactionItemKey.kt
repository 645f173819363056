package com.elletra.energy.ui

import com.elletra.energy.data.TransactionDto

// Maps a list index to the key of the item at that index
class TransactionItemKey(
    private val key: (TransactionDto) -> Any,
    private val items: List<TransactionDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
