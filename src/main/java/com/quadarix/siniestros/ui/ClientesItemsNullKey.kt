package com.quadarix.siniestros.ui

/**
 * Returns null for every item, so items get no key of their own.
 */
internal object ClientesItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
