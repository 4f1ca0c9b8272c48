package com.quadarix.siniestros.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.quadarix.siniestros.net.ApiVentas

/** Documentos de venta (remisiones, facturas). [tipoForzado] vacío = todos los tipos. */
@Composable
fun DocumentosScreen(tipoForzado: String, salir: () -> Unit, onVolver: () -> Unit, elegirTipo: Boolean = false) {
    Column(Modifier.fillMaxSize()) { BarraModulo(tipoForzado.ifBlank { "Ventas" }, onVolver) }
}

/** Catálogo de clientes. */
@Composable
fun ClientesScreen(salir: () -> Unit, onVolver: () -> Unit) {
    Column(Modifier.fillMaxSize()) { BarraModulo("Clientes", onVolver) }
}

internal fun clientesScreenLambda14(editar: MutableState<ApiVentas.Cliente?>, cliente: ApiVentas.Cliente) {
    editar.value = cliente
}

internal fun clientesScreenLambda20(borrar: MutableState<ApiVentas.Cliente?>, cliente: ApiVentas.Cliente) {
    borrar.value = cliente
}
