package com.elletra.energy.ui

import kotlin.jvm.internal.Lambda

// Maps a list index to the content type of the item at that index
class TransactionItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Any?, Any?> {
    override fun invoke(index: Any?): Any? {
        // The boxed index is cast to Number; anything else throws ClassCastException.
        return contentType.invoke(items[(index as Number).toInt()])
    }
}
