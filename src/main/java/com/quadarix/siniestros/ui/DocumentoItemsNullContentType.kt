package com.quadarix.siniestros.ui

/**
 * Returns null for every document, so all documents share one content type.
 */
internal object DocumentoItemsNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
