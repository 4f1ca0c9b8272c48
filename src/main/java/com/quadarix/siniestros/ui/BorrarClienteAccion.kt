/*
 * Deletes a client through ApiVentas and then increments a reload counter and shows a short toast,
 * or shows the error message if the call throws.
 */
package com.quadarix.siniestros.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import com.quadarix.siniestros.net.ApiVentas

internal suspend fun borrarClienteAccion(cliente: ApiVentas.Cliente, context: Context, recarga: MutableIntState) {
    runCatching { ApiVentas.borrarCliente(cliente.id) }.onSuccess {
        // Runs only after a successful delete, so a failed delete leaves the counter unchanged;
        // for example, 3 becomes 4.
        recarga.intValue = recarga.intValue + 1
        Toast.makeText(context, "Cliente eliminado", Toast.LENGTH_SHORT).show()
    }.onFailure {
        Toast.makeText(context, it.message, Toast.LENGTH_LONG).show()
    }
}
