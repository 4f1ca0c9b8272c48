package com.quadarix.siniestros.ui

/**
 * Default content type function: returns null for every item, whatever it holds.
 */
internal object SelectorBuscableDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
