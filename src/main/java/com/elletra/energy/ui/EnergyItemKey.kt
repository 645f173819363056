package com.elletra.energy.ui

import kotlin.jvm.internal.Lambda

// Maps a list index to the key of the item at that index
class EnergyItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Any?, Any?> {
    override fun invoke(index: Any?): Any? {
        // The index arrives boxed; a non-Number or out-of-range index throws.
        return key.invoke(items[(index as Number).toInt()])
    }
}
