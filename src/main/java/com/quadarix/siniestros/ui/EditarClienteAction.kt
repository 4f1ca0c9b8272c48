package com.quadarix.siniestros.ui

import androidx.compose.runtime.MutableState

import com.quadarix.siniestros.net.ApiVentas

/**
 * Captures one cliente so each row's handler passes that row's client to editarCliente.
 */
internal class EditarClienteAction(private val cliente: ApiVentas.Cliente,
                           private val editar: MutableState<ApiVentas.Cliente?>): Function0<Unit> {
      override fun invoke() {
          editarCliente(editar,cliente)
      }
}
