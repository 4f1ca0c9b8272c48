/*
 * Holds the fixed pieces of composable UI used by the sales document and customer screens as
 * values of a singleton object, so each lambda is built once and the same instance is handed to
 * every caller. Each value's type says where it can go: RowScope lambdas fill button or row
 * content, LazyItemScope lambdas are emitted as single lazy-list items, and receiverless lambdas
 * fill label or icon slots such as those of a text field. None of them holds state or takes input;
 * they only combine Icon, Text, Spacer, progress bars, EstadoVacio, SeccionTitulo and Paleta
 * colors.
 */
package com.quadarix.siniestros.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Fixed composable content shared by the sales screens (button contents, field labels, list items).
object ComposableSingletonsVentasScreens {
  /**
   * Icon and Text sit directly side by side here with no Spacer, unlike botonVerPdf and
   * botonConfirmar, which put 6.dp between them.
   */
  internal val botonNuevoDocumento: @Composable RowScope.() -> Unit = {
    Icon(
      Icons.Default.Add,
      contentDescription = null,
    )
    Text("Nuevo")
  }

  /**
   * The receiverless type lets this fill a slot that takes a plain composable, such as a text
   * field label; the same pattern is used for the other etiqueta and icono values.
   */
  internal val etiquetaBusquedaDocumentos: @Composable () -> Unit = {
    Text("Cliente o RFC")
  }

  internal val iconoBuscarDocumentos: @Composable () -> Unit = {
    Icon(Icons.Default.Search, null)
  }

  /**
   * Emitted as one list item when there are no documents; the hint line refers to the "Nuevo"
   * button built by botonNuevoDocumento.
   */
  internal val sinDocumentos: @Composable LazyItemScope.() -> Unit = {
    EstadoVacio(
      Icons.Default.ReceiptLong,
      "Sin documentos",
      "Toca \"Nuevo\" para crear uno",
    )
  }

  /**
   * Fills the full row width; cargandoPartidas and cargandoClientes are identical but kept as
   * separate values.
   */
  internal val cargandoDocumentos: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  /**
   * Amber notice for temporary documents; its text says inventory is not deducted until the
   * document is confirmed.
   */
  internal val avisoTemporal: @Composable LazyItemScope.() -> Unit = {
    Text(
      "Temporal: todavía no descuenta inventario. Confírmalo cuando esté listo.",
      color = Paleta.ambar,
      fontSize = 12.sp,
    )
  }

  internal val tituloPartidas: @Composable LazyItemScope.() -> Unit = {
    SeccionTitulo("Partidas")
  }

  internal val cargandoPartidas: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  internal val botonVerPdf: @Composable RowScope.() -> Unit = {
    Icon(
      Icons.Default.PictureAsPdf,
      contentDescription = null,
    )
    Spacer(Modifier.width(6.dp))
    Text("Ver PDF")
  }

  internal val botonConfirmar: @Composable RowScope.() -> Unit = {
    Icon(
      Icons.Default.CheckCircle,
      contentDescription = null,
    )
    Spacer(Modifier.width(6.dp))
    Text("Confirmar")
  }

  /**
   * Both icon and text are tinted red, which sets it apart from botonCancelarDocumento, which uses
   * the same Block icon in default colors.
   */
  internal val botonCancelarTemporal: @Composable RowScope.() -> Unit = {
    Icon(
      Icons.Default.Block,
      contentDescription = null,
      tint = Paleta.rojo,
    )
    Spacer(Modifier.width(6.dp))
    Text("Cancelar temporal", color = Paleta.rojo)
  }

  internal val botonCancelarDocumento: @Composable RowScope.() -> Unit = {
    Icon(
      Icons.Default.Block,
      contentDescription = null,
    )
    Spacer(Modifier.width(6.dp))
    Text("Cancelar")
  }

  /**
   * Red confirmation of a cancellation, paired with the plain "No" in botonNoCancelar.
   */
  internal val botonSiCancelar: @Composable RowScope.() -> Unit = {
    Text("Sí, cancelar", color = Paleta.rojo)
  }

  internal val botonNoCancelar: @Composable RowScope.() -> Unit = {
    Text("No")
  }

  internal val botonAgregarPartida: @Composable RowScope.() -> Unit = {
    Icon(
      Icons.Default.Add,
      contentDescription = null,
    )
    Text("Agregar")
  }

  internal val sinPartidas: @Composable LazyItemScope.() -> Unit = {
    Text("Agrega al menos un artículo.", color = Paleta.tenue, fontSize = 13.sp)
  }

  /**
   * Gets the contentDescription "Quitar" because there is no Text next to it, while icons paired
   * with Text pass null.
   */
  internal val iconoQuitarPartida: @Composable () -> Unit = {
    Icon(
      Icons.Default.Delete,
      "Quitar",
      tint = Paleta.rojo,
    )
  }

  internal val botonCancelarDocumentoNuevo: @Composable RowScope.() -> Unit = {
    Text("Cancelar")
  }

  internal val etiquetaBuscar: @Composable () -> Unit = {
    Text("Buscar")
  }

  internal val iconoBuscar: @Composable () -> Unit = {
    Icon(Icons.Default.Search, null)
  }

  internal val botonCerrar: @Composable RowScope.() -> Unit = {
    Text("Cerrar")
  }

  internal val botonNuevoCliente: @Composable RowScope.() -> Unit = {
    Icon(
      Icons.Default.Add,
      contentDescription = null,
    )
    Text("Nuevo")
  }

  internal val etiquetaBusquedaClientes: @Composable () -> Unit = {
    Text("Nombre, RFC o correo")
  }

  internal val iconoBuscarClientes: @Composable () -> Unit = {
    Icon(Icons.Default.Search, null)
  }

  internal val cargandoClientes: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  /**
   * Passes null where sinDocumentos passes a hint line.
   */
  internal val sinClientes: @Composable LazyItemScope.() -> Unit = {
    EstadoVacio(Icons.Default.PersonSearch, "Sin clientes", null)
  }

  /**
   * Like iconoQuitarPartida, it stands alone, so it carries the description "Eliminar", but it
   * uses the muted tint rather than red.
   */
  internal val iconoEliminarCliente: @Composable () -> Unit = {
    Icon(
      Icons.Default.DeleteOutline,
      "Eliminar",
      tint = Paleta.tenue,
    )
  }

  internal val botonGuardarCliente: @Composable RowScope.() -> Unit = {
    Text("Guardar")
  }

  internal val botonCancelarCliente: @Composable RowScope.() -> Unit = {
    Text("Cancelar")
  }

  /**
   * Only tells the user the rule for deletion; nothing in this lambda checks whether the customer
   * has documents.
   */
  internal val textoEliminarCliente: @Composable () -> Unit = {
    Text("Solo se puede si no tiene documentos de venta.")
  }

  /**
   * Destructive action in red, paired with the plain botonNoEliminar below.
   */
  internal val botonEliminarCliente: @Composable RowScope.() -> Unit = {
    Text("Eliminar", color = Paleta.rojo)
  }

  internal val botonNoEliminar: @Composable RowScope.() -> Unit = {
    Text("No")
  }
}
