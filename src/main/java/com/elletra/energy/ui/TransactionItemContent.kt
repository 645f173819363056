/*
 * Renders the transaction at a lazy-list index as a card, together with its edit and delete
 * handlers. The handlers are remembered, so recompositions reuse them while the item and callbacks
 * stay equal.
 */
package com.elletra.energy.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.elletra.energy.data.TransactionDto

class TransactionItemContent(
    private val items: List<TransactionDto>,
    private val onEditTransaction: (Int) -> Unit,
    private val pendingDelete: MutableState<Pair<String, Int>?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the lookup throws.
        val item = items[index]
        val onEdit = remember(onEditTransaction, item) {
            EditTransactionAction(onEditTransaction, item)
        }
        // Keyed only on the item, so a different pendingDelete passed in later is not used until
        // the item changes.
        val onDelete = remember(item) {
            DeleteTransactionAction(item, pendingDelete)
        }
        TransactionCard(item, onEdit, onDelete)
    }
}
