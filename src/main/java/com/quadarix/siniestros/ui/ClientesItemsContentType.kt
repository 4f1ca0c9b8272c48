/*
 * Turns a content-type function that takes a client into one that takes a list index, looking the
 * client up by position.
 */
package com.quadarix.siniestros.ui

import com.quadarix.siniestros.net.ApiVentas

internal class ClientesItemsContentType(private val contentType: (Any) -> Any?, private val items: List<ApiVentas.Cliente>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
