/*
 * Click handler that passes the transaction's id to the edit callback when invoked.
 */
package com.elletra.energy.ui

import com.elletra.energy.data.TransactionDto

internal class EditTransactionAction(
    private val onEditTransaction: (Int) -> Unit,
    private val tx: TransactionDto,
) : () -> Unit {
    override fun invoke() {
        onEditTransaction.invoke(tx.id)
    }
}
