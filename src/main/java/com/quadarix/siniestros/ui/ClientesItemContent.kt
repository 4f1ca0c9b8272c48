/*
 * Renders the client at a position in a lazy list as a Tarjeta holding TarjetaClienteContent, with
 * the click handled by EditarClienteAction.
 */
package com.quadarix.siniestros.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.quadarix.siniestros.net.ApiVentas

@Composable
internal fun LazyItemScope.ClientesItemContent(index: Int, items: List<ApiVentas.Cliente>, editar: MutableState<ApiVentas.Cliente?>, borrar: MutableState<ApiVentas.Cliente?>) { val cliente = items[index]
    // The borrar state goes to the card content and the editar state goes to the click action.
    Tarjeta(padding = 14.dp, contenido = { TarjetaClienteContent(cliente, borrar) }, onClick = EditarClienteAction(cliente, editar))
 }
