/*
 * Renders one status filter chip for a given lazy list index. The chip is selected when its status
 * code equals the shared string state, and clicking it stores that code. The selected fill comes
 * from colorEstatus of the code, and the label from nombreBonito of the name.
 */
package com.quadarix.siniestros.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quadarix.siniestros.net.ApiSiniestros

// Status filter chip for one entry of the lazy list, colored by the status code.
private class EstatusChipItem(
    private val items: List<ApiSiniestros.Estatus>,
    private val estatusState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val estatus = items[index]
        // Codes are compared as strings, so the match is exact and case-sensitive.
        val selected = estatusState.value == estatus.codigo
        FilterChip(
            selected = selected,
            onClick = { seleccionarEstatus(estatus, estatusState) },
            label = { etiquetaEstatus(estatus) },
            shape = CircleShape,
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = colorEstatus(estatus.codigo),
                selectedLabelColor = Paleta.fondo,
            ),
        )
    }
}

/**
 * Overwrites the shared code, which recomposes every chip that reads it.
 */
private fun seleccionarEstatus(estatus: ApiSiniestros.Estatus, estatusState: MutableState<String>) {
    estatusState.value = estatus.codigo
}

@Composable
private fun etiquetaEstatus(estatus: ApiSiniestros.Estatus) = Text(nombreBonito(estatus.nombre))
