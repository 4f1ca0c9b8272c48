/*
 * Draws one client row: an avatar, a column of name and details that fills the middle, and a
 * delete icon button. The button deletes nothing itself; it puts the row's client into the borrar
 * state for other code to act on.
 */
package com.quadarix.siniestros.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quadarix.siniestros.net.ApiVentas

@Composable
internal fun ColumnScope.TarjetaClienteContent(cliente: ApiVentas.Cliente, borrar: MutableState<ApiVentas.Cliente?>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Avatar(cliente.nombre, size = 42.dp)
        // weight(1f) gives this column the width left after the 42 dp avatar and the button, so
        // each one-line text ellipsizes. For example, a blank RFC, phone 555 and a blank e-mail
        // show as "Sin RFC · 555".
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(
                cliente.nombre, color = Paleta.texto, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            // Secondary line: RFC (or placeholder), phone and e-mail, skipping blank values
            Text(
                listOf(cliente.rfc.ifBlank { "Sin RFC" }, cliente.telefono, cliente.email)
                    .filter { it.isNotBlank() }.joinToString(" · "),
                color = Paleta.tenue, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
        // The lambda captures this row's cliente, so every row reports its own client through the
        // one shared borrar state.
        IconButton(onClick = { borrar.value = cliente }) {
            Icon(Icons.Default.Delete, "Borrar", tint = Paleta.alerta)
        }
    }
}
