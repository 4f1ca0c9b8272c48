/*
 * Cancels a document through ApiVentas, passing the returned string to alCancelar or showing the
 * error as a toast, then clears the busy flag.
 */
package com.quadarix.siniestros.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.quadarix.siniestros.net.ApiVentas

internal suspend fun cancelarDocumentoAccion(
    documento: ApiVentas.Documento,
    alCancelar: (String) -> Unit,
    context: Context,
    ocupado: MutableState<Boolean>
) {
    runCatching { ApiVentas.cancelar(documento.id) }.onSuccess(alCancelar)
        .onFailure { Toast.makeText(context, it.message, Toast.LENGTH_LONG).show() }
    // Runs after either outcome, because runCatching keeps an exception from skipping this line.
    ocupado.value = false
}
