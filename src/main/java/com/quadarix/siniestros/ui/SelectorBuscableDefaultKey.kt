package com.quadarix.siniestros.ui

/**
 * Default key function: returns null for every item, whatever it holds.
 */
internal object SelectorBuscableDefaultKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
