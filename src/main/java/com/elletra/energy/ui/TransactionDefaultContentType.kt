/*
 * Returns null for any item, so every transaction gets the same content type.
 */
package com.elletra.energy.ui

object TransactionDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
