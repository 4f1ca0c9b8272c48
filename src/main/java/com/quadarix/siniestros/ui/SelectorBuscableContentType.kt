/*
 * Turns a per-item contentType function into a lookup by index into items.
 */
package com.quadarix.siniestros.ui

internal class SelectorBuscableContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
