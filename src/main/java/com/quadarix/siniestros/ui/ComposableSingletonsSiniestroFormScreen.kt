/*
 * Holds two fixed composable lambdas: a close icon tinted with the palette's text colour, and a
 * save icon followed by a "Guardar" label. Because each lambda is held once in an object, every
 * caller gets the same instance.
 */
package com.quadarix.siniestros.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsSiniestroFormScreen {
  /**
   * Carries "Cancelar" as its content description because it shows no text of its own.
   */
  internal val iconoCancelar: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Close,
        contentDescription =  "Cancelar",
        tint = Paleta.texto)
  }

  /**
   * The RowScope receiver means it must go into a Row-based slot, such as a button's content; the
   * icon has no description because the label names the action.
   */
  internal val botonGuardar: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Default.Save, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("Guardar")
  }
}
