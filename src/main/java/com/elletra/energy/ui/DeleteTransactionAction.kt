/*
 * Marks one transaction for deletion, and the "transaction" tag lets whoever reads the shared
 * state tell it apart from energy logs.
 */
package com.elletra.energy.ui

import androidx.compose.runtime.MutableState
import com.elletra.energy.data.TransactionDto

internal class DeleteTransactionAction(
    private val tx: TransactionDto,
    private val pendingDelete: MutableState<Pair<String, Int>?>,
) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = "transaction" to tx.id
    }
}
