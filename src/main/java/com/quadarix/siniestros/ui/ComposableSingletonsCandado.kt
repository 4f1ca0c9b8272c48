/*
 * Keeps three lock-screen button bodies as RowScope lambdas held by one object, so every caller
 * receives the same lambda instance. Two of them lay out an icon, a fixed-width spacer and a label
 * in a row, and one is plain text.
 */
package com.quadarix.siniestros.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared button contents for the lock screen.
object ComposableSingletonsCandado {
    /**
     * A null content description marks the fingerprint icon as decorative, so the bold label
     * carries the button's meaning.
     */
    internal val botonDesbloquear: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Fingerprint, null)
        Spacer(Modifier.width(8.dp))
        Text("Desbloquear", fontWeight = FontWeight.Bold)
    }
    internal val botonConfigurarBloqueo: @Composable RowScope.() -> Unit = {
        Text("Configurar bloqueo de pantalla")
    }
    /**
     * Icon tint and text colour both use Paleta.tenue so they match, and the spacer is 6.dp
     * against the 8.dp of the unlock button.
     */
    internal val botonCerrarSesion: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Logout, null, tint = Paleta.tenue)
        Spacer(Modifier.width(6.dp))
        Text("Cerrar sesión", color = Paleta.tenue)
    }
}
