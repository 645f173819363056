package com.elletra.energy.ui

import kotlin.jvm.internal.Lambda

object EnergyDefaultContentType : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
