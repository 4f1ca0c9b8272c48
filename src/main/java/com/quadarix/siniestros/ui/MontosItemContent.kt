/*
 * Draws one row of a lazy list of amounts as a card that shows the amount and lets it be clicked.
 */
package com.quadarix.siniestros.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.quadarix.siniestros.net.ApiFinanzas

class MontosItemContent(private val items: List<ApiFinanzas.Monto>,
                        private val editar: MutableState<ApiFinanzas.Monto?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val monto = items[index]
        // A click stores this row's amount in the shared editar state, so the caller can read
        // which card was picked.
        Tarjeta(onClick = { editar.value = monto }, padding = 14.dp) { MontosTarjetaContent(monto) }
    }

}
