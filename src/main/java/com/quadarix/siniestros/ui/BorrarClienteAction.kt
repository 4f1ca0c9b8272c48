package com.quadarix.siniestros.ui

import androidx.compose.runtime.MutableState

import com.quadarix.siniestros.net.ApiVentas

/**
 * Captures one cliente so each row's handler passes that row's client to preguntarBorrarCliente.
 */
internal class BorrarClienteAction(private val cliente: ApiVentas.Cliente,
                           private val borrar: MutableState<ApiVentas.Cliente?>
):Function0<Unit> {
      override fun invoke() {
          preguntarBorrarCliente(borrar,cliente)
      }
}
