package com.quadarix.siniestros.ui

/**
 * Returns null for every item, so all items share one content type.
 */
internal object ClientesItemsNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
