/*
 * Collects fixed composable lambdas for a screen's search and filter controls: a search field's
 * label and icons, a small calendar icon, texts for the "all" options, a full-width loading bar
 * and the parts of a "Nuevo" button. Each lambda is held once in an object, so every caller gets
 * the same instance. None takes parameters, so anything that varies must come from the code that
 * places them.
 */
package com.quadarix.siniestros.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsSiniestrosScreen {
  internal val etiquetaBusqueda: @Composable () -> Unit = {
    Text("Número, asegurado, aseguradora o póliza")
  }

  internal val iconoBuscar: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Search, contentDescription = null)
  }

  internal val iconoBorrar: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Clear, contentDescription = "Borrar")
  }

  /**
   * Sized to 16 dp, smaller than Material's default 24 dp icon.
   */
  internal val iconoCalendario: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.CalendarMonth, contentDescription = null,
        modifier = Modifier.size(16.dp))
  }

  internal val textoTodosLosAnios: @Composable () -> Unit = {
    Text("Todos los años")
  }

  internal val textoTodos: @Composable () -> Unit = {
    Text("Todos")
  }

  /**
   * The LazyItemScope receiver lets it be used as an item inside a lazy list; with no progress
   * value the bar is indeterminate, spans the full width and has 8 dp of padding above and below.
   */
  internal val cargando: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(Modifier
        .fillMaxWidth()
        .padding(vertical = 8.dp))
  }

  /**
   * The bold text and the add icon below are separate values, so a caller can place them in
   * different slots, such as a button's text and its icon.
   */
  internal val textoNuevo: @Composable () -> Unit = {
    Text("Nuevo", fontWeight = FontWeight.Bold)
  }

  internal val iconoNuevo: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Add, contentDescription = null)
  }
}
