package com.quadarix.siniestros.ui

/**
 * Returns null for every document, so no item carries its own key.
 */
internal object DocumentoItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
