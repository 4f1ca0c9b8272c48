/*
 * Each value is one fixed Text label with a RowScope receiver, so it can be passed directly as a
 * button's content slot.
 */
package com.quadarix.siniestros.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared TextButton contents for the update prompt.
object ComposableSingletonsActualizaciones {
    internal val botonActualizar: @Composable RowScope.() -> Unit = {
        Text("Actualizar")
    }
    internal val botonDespues: @Composable RowScope.() -> Unit = {
        Text("Después")
    }
}
