package com.quadarix.siniestros.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared TextButton contents for the update prompt.
object `ComposableSingletons$ActualizacionesKt` {
    /**
     * Label for the button that accepts the update.
     */
    internal val `lambda$_783482119`: @Composable RowScope.() -> Unit = {
        Text("Actualizar")
    }
    /**
     * Label for the button that postpones it.
     */
    internal val `lambda$_116100229`: @Composable RowScope.() -> Unit = {
        Text("Después")
    }
}
