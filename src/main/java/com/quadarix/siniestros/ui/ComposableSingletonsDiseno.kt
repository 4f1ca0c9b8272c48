package com.quadarix.siniestros.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared slot contents for the design components.
object ComposableSingletonsDiseno {
    // Empty row content, used where nothing is drawn.
    internal val sinAcciones: @Composable RowScope.() -> Unit = {
    }
    /**
     * Retry label shared by the design components offering a retry action.
     */
    internal val botonReintentar: @Composable RowScope.() -> Unit = {
        Text("Reintentar")
    }
}
