package com.quadarix.siniestros.ui

import androidx.compose.runtime.MutableState
import com.quadarix.siniestros.net.ApiVentas

// Guarda los datos fiscales de una aseguradora; al éxito el Cliente devuelto se
// entrega a alGuardar.
internal suspend fun guardarFiscalAseguradora(
    alGuardar: (ApiVentas.Cliente) -> Unit,
    factura: ApiVentas.SiniestroFactura,
    nombre: MutableState<String>,
    rfc: MutableState<String>,
    cp: MutableState<String>,
    regimen: MutableState<String>,
    err: MutableState<String?>,
    guardando: MutableState<Boolean>,
) {
    // Name and RFC are trimmed, but the postal code and regime are sent as typed.
    runCatching {
        ApiVentas.guardarFiscal(
            factura.idAseguradora,
            nombre.value.trim(), rfc.value.trim(), cp.value, regimen.value,
        )
    }.onSuccess { cliente ->
        alGuardar(cliente)
    }.onFailure { e -> err.value = e.message }
    // Runs after success or failure alike, because runCatching holds any thrown error.
    guardando.value = false
}
