/*
 * Renders one year filter chip for a given lazy list index. The chip reads its year from the list
 * and compares it with the shared MutableIntState to decide whether it is selected. Clicking the
 * chip writes that year back into the state. Every chip reads the same state, so one write
 * recomposes them all and moves the highlight.
 */
package com.quadarix.siniestros.ui

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.quadarix.siniestros.net.ApiSiniestros

// Year filter chip for one entry of the lazy list; shows a check icon when selected.
private class AnioChipItem(
    private val items: List<ApiSiniestros.Anio>,
    private val anioState: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val anio = items[index]
        // Selection is by value: with the state at 2023 and entries 2022 and 2023, only the second
        // chip is selected.
        val selected = anioState.intValue == anio.anio
        FilterChip(
            selected = selected,
            onClick = { seleccionarAnio(anio, anioState) },
            label = { etiquetaAnio(anio) },
            leadingIcon = if (selected) { { Icon(Icons.Filled.Check, null, Modifier.size(16.dp)) } } else null,
            shape = RoundedCornerShape(10.dp),
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = Paleta.cian,
                selectedLabelColor = Color.White,
                selectedLeadingIconColor = Color.White,
            ),
        )
    }
}

/**
 * Replaces the year instead of toggling it, so clicking an already selected chip leaves it
 * selected.
 */
private fun seleccionarAnio(anio: ApiSiniestros.Anio, anioState: MutableIntState) {
    anioState.intValue = anio.anio
}

@Composable
private fun etiquetaAnio(anio: ApiSiniestros.Anio) = Text("${anio.anio}")
