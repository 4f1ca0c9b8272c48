package com.quadarix.siniestros.ui

/**
 * Always yields null, so all lazy items share one content type.
 */
object PagoGlobalItemsDefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }

}
