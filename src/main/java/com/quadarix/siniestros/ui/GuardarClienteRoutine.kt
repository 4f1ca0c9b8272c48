/*
 * Saves a client from the form's text states with ApiVentas.guardarCliente. On success it closes
 * the form, bumps a reload counter and shows a toast; on failure it stores the exception message
 * in err.
 */
package com.quadarix.siniestros.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.quadarix.siniestros.net.ApiVentas

internal suspend fun guardarClienteRoutine(cliente: ApiVentas.Cliente?, nombre: MutableState<String>, rfc: MutableState<String>, cp: MutableState<String>, regimen: MutableState<String>, direccion: MutableState<String>, telefono: MutableState<String>, email: MutableState<String>, cerrar: () -> Unit, context: Context, recarga: MutableIntState, err: MutableState<String?>) {
    runCatching {
        // The id goes in as a separate argument, which is null when cliente is null, while the
        // built Cliente always has id 0. Only nombre, rfc, direccion and telefono are trimmed.
        ApiVentas.guardarCliente(
            cliente?.id, ApiVentas.Cliente(
                id = 0,
                nombre = nombre.value.trim(), rfc = rfc.value.trim(),
                cpFiscal = cp.value, regimen = regimen.value,
                direccion = direccion.value.trim(), telefono = telefono.value.trim(),
                email = email.value
            )
        )
    }.onSuccess {
        cerrar()
        // Raising the counter, for example from 3 to 4, gives anything that reads recarga a new
        // value to react to.
        recarga.intValue++
        Toast.makeText(context, "Cliente guardado", Toast.LENGTH_SHORT).show()
    }.onFailure { e -> err.value = e.message }
}
