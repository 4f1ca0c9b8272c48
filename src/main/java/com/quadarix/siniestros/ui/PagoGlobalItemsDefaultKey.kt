package com.quadarix.siniestros.ui

/**
 * Always yields null, so lazy items are keyed by their position.
 */
object PagoGlobalItemsDefaultKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }

}
