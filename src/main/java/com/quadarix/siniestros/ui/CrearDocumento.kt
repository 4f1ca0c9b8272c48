package com.quadarix.siniestros.ui

import androidx.compose.runtime.MutableState
import com.quadarix.siniestros.net.ApiVentas

// Crea el documento con los items recolectados. En facturación por siniestro
// (porSiniestro=true) NO se manda cliente, sino el id del siniestro. En modo
// normal manda el cliente elegido.
internal suspend fun crearDocumento(
    porSiniestro: Boolean,
    cliente: ApiVentas.Cliente?,
    tipo: MutableState<String>,
    uso: MutableState<String>,
    metodo: MutableState<String>,
    forma: MutableState<String>,
    partidas: MutableState<List<ApiVentas.NuevaPartida>>,
    estado: MutableState<String>,
    siniestro: MutableState<ApiVentas.SiniestroFactura?>,
    alCrear: (String) -> Unit,
    error: MutableState<String?>,
    enviando: MutableState<Boolean>,
) {
    // Type is read once, so the value sent and the origin check always agree.
    val tipoDoc = tipo.value
    runCatching {
        // idCliente goes null when billing by claim or no client is chosen. idSiniestro goes null
        // if no claim is loaded.
        ApiVentas.crear(
            tipoDoc,
            idCliente = if (porSiniestro || cliente == null) null else cliente.id,
            usoCfdi = uso.value,
            metodo = metodo.value,
            forma = forma.value,
            partidas = partidas.value,
            estado = estado.value,
            origen = if (tipoDoc == "Factura") (if (porSiniestro) "siniestro" else "externo") else null,
            idSiniestro = if (porSiniestro) siniestro.value?.id else null,
        )
    }.onSuccess { (_, folio) ->
        alCrear(folio.ifBlank { "Documento creado" })
    }.onFailure { e -> error.value = e.message }
    // Cleared on both outcomes, so sending never stays stuck on.
    enviando.value = false
}
