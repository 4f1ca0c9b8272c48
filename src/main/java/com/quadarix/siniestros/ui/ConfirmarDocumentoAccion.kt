/*
 * Confirms a document through ApiVentas, passing the returned string to alConfirmar or showing the
 * error as a toast, then clears the busy flag.
 */
package com.quadarix.siniestros.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.quadarix.siniestros.net.ApiVentas

internal suspend fun confirmarDocumentoAccion(
    documento: ApiVentas.Documento,
    alConfirmar: (String) -> Unit,
    context: Context,
    ocupado: MutableState<Boolean>
) {
    runCatching { ApiVentas.confirmar(documento.id) }.onSuccess(alConfirmar)
        .onFailure { Toast.makeText(context, it.message, Toast.LENGTH_LONG).show() }
    // Reset whether the call succeeded or failed, since runCatching catches the exception.
    ocupado.value = false
}
