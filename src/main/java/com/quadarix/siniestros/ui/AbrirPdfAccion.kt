/*
 * Opens the PDF for a sales document, building its path and display name from the document id and
 * showing any thrown error as a long toast.
 */
package com.quadarix.siniestros.ui

import android.content.Context
import android.widget.Toast
import com.quadarix.siniestros.net.ApiVentas

internal suspend fun abrirPdfAccion(context: Context, documento: ApiVentas.Documento) {
    runCatching {
        // For example, tipo FACT and id 7 give the name FACT-7.
        abrirPdf(context, "/ventas/api/pdf/${documento.id}", "${documento.tipo}-${documento.id}")
    }.onFailure {
        Toast.makeText(context, it.message, Toast.LENGTH_LONG).show()
    }
}
