/*
 * Provides fixed content for the search screen. Two lambdas take no receiver and fit a text
 * field's label and icon slots. The other two take a LazyItemScope receiver, so each can be
 * emitted as a single item of a lazy list.
 */
package com.quadarix.siniestros.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Shared search field slots and list items for the queries screen.
object ComposableSingletonsConsultasScreen {
    internal val etiquetaBusqueda: @Composable () -> Unit = {
        Text("Siniestro o aseguradora")
    }
    internal val iconoBuscar: @Composable () -> Unit = {
        Icon(Icons.Default.Search, null)
    }
    /**
     * No progress value is passed, so the bar runs in indeterminate mode across the full item
     * width.
     */
    internal val cargando: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(Modifier.fillMaxWidth())
    }
    /**
     * Delegates to EstadoVacio with the icon, title and hint passed by position, so their order
     * must match that function's parameters.
     */
    internal val sinResultados: @Composable LazyItemScope.() -> Unit = {
        EstadoVacio(Icons.Default.SearchOff, "Sin resultados", "Prueba con otros filtros")
    }
}
