/*
 * Turns a key function that takes a client into one that takes a list index, reading the client at
 * that position.
 */
package com.quadarix.siniestros.ui

import com.quadarix.siniestros.net.ApiVentas

internal class ClientesItemsKey(private val key: (Any) -> Any, private val items: List<ApiVentas.Cliente>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
