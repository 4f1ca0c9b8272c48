/*
 * Renders one selectable row of a pending-balance list, using the item at index in items.
 * Selection is held in the shared montos map: an item counts as selected exactly when its
 * idSiniestro is a key, and the stored string is the amount applied to it. Ticking the box seeds
 * that amount from the remaining total, unticking deletes the key, and the text field edits the
 * entry in place.
 */
package com.quadarix.siniestros.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quadarix.siniestros.net.ApiFinanzas

@Composable
internal fun PagoGlobalItem(
    scope: LazyItemScope,
    index: Int,
    items: List<ApiFinanzas.Pendiente>,
    montos: SnapshotStateMap<Int, String>,
    total: Double,
    aplicado: Double,
) {
    val pendiente = items[index]
    // Keyed by idSiniestro rather than by index, so a selection stays with the claim and not with
    // its position in the list.
    val seleccionado = montos.containsKey(pendiente.idSiniestro)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (seleccionado) Paleta.elevada else Color.Transparent)
            .padding(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = seleccionado,
            onCheckedChange = { marcado ->
                if (marcado) {
                    // Remaining budget is floored at zero. For example, total 1000, aplicado 700
                    // and debe 500 give restante 300, so the field starts at moneda(300.0); if
                    // aplicado already exceeds total, the seed is moneda(0.0).
                    val restante = (total - aplicado).coerceAtLeast(0.0)
                    montos[pendiente.idSiniestro] =
                        moneda(pendiente.debe.coerceAtMost(restante))
                } else {
                    // Removing the key both clears the checkbox and hides the amount field on the
                    // next composition.
                    montos.remove(pendiente.idSiniestro)
                }
            },
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = pendiente.siniestro,
                color = Paleta.texto,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The insured name is appended after a separator only when it has visible characters.
            Text(
                text = "Saldo ${dineroCompleto(pendiente.debe)}" +
                    if (pendiente.asegurado.isNotBlank()) " · ${pendiente.asegurado}" else "",
                color = Paleta.tenue,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (seleccionado) {
            // Input keeps only digits and dots, so typing 1,2a3.4 stores 123.4, and the map entry
            // is rewritten on every keystroke.
            OutlinedTextField(
                value = montos[pendiente.idSiniestro] ?: "",
                onValueChange = { v -> montos[pendiente.idSiniestro] = v.filter { c -> c.isDigit() || c == '.' } },
                singleLine = true,
                textStyle = LocalTextStyle.current.copy(fontSize = 14.sp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                shape = RoundedCornerShape(10.dp),
                modifier = Modifier.width(118.dp),
            )
        }
    }
}
