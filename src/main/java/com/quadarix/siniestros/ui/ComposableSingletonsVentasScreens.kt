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
object `ComposableSingletons$VentasScreensKt` {
  /**
   * Each value here captures nothing and is created once, so every recomposition gets the same
   * instance. Content with a RowScope receiver goes inside a Row, and its icons pass a null
   * contentDescription because the text beside them already names the action.
   */
  internal val `lambda$1687079304`: @Composable() (RowScope.() -> Unit) = @Composable {
    Icon(
      Icons.Default.Add,
      contentDescription = null,
    )
    Text("Nuevo")
  }

  internal val `lambda$833739834`: @Composable() () -> Unit = @Composable {
    Text("Cliente o RFC")
  }

  /**
   * A null description makes the search icon decorative. The field's label text names the field.
   */
  internal val `lambda$509731451`: @Composable() () -> Unit = @Composable {
    Icon(Icons.Default.Search, null)
  }

  internal val `lambda$_258210152`: @Composable() (LazyItemScope.() -> Unit) = @Composable {
    EstadoVacio(
      Icons.Default.ReceiptLong,
      "Sin documentos",
      "Toca \"Nuevo\" para crear uno",
    )
  }

  internal val `lambda$_598003007`: @Composable() (LazyItemScope.() -> Unit) = @Composable {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  /**
   * Amber text warns that a temporary document does not deduct inventory until it is confirmed.
   */
  internal val `lambda$1139072281`: @Composable() (LazyItemScope.() -> Unit) = @Composable {
    Text(
      "Temporal: todavía no descuenta inventario. Confírmalo cuando esté listo.",
      color = Paleta.ambar,
      fontSize = 12.sp,
    )
  }

  internal val `lambda$_513784492`: @Composable() (LazyItemScope.() -> Unit) = @Composable {
    SeccionTitulo("Partidas")
  }

  internal val `lambda$2090904120`: @Composable() (LazyItemScope.() -> Unit) = @Composable {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  internal val `lambda$1489128700`: @Composable() (RowScope.() -> Unit) = @Composable {
    Icon(
      Icons.Default.PictureAsPdf,
      contentDescription = null,
    )
    // The 6.dp gap separates icon and text. "Nuevo" and "Agregar" have no spacer, so their icon
    // sits directly against the text.
    Spacer(Modifier.width(6.dp))
    Text("Ver PDF")
  }

  internal val `lambda$1311900931`: @Composable() (RowScope.() -> Unit) = @Composable {
    Icon(
      Icons.Default.CheckCircle,
      contentDescription = null,
    )
    Spacer(Modifier.width(6.dp))
    Text("Confirmar")
  }

  /**
   * Both the icon tint and the text use the red colour to mark this cancel as destructive. The
   * plain "Cancelar" below keeps the default content colour.
   */
  internal val `lambda$2004508102`: @Composable() (RowScope.() -> Unit) = @Composable {
    Icon(
      Icons.Default.Block,
      contentDescription = null,
      tint = Paleta.rojo,
    )
    Spacer(Modifier.width(6.dp))
    Text("Cancelar temporal", color = Paleta.rojo)
  }

  internal val `lambda$345715953`: @Composable() (RowScope.() -> Unit) = @Composable {
    Icon(
      Icons.Default.Block,
      contentDescription = null,
    )
    Spacer(Modifier.width(6.dp))
    Text("Cancelar")
  }

  internal val `lambda$_1954844488`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text("Sí, cancelar", color = Paleta.rojo)
  }

  internal val `lambda$_1544234122`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text("No")
  }

  internal val `lambda$1977566019`: @Composable() (RowScope.() -> Unit) = @Composable {
    Icon(
      Icons.Default.Add,
      contentDescription = null,
    )
    Text("Agregar")
  }

  internal val `lambda$584666571`: @Composable() (LazyItemScope.() -> Unit) = @Composable {
    Text("Agrega al menos un artículo.", color = Paleta.tenue, fontSize = 13.sp)
  }

  /**
   * This icon has no text beside it, so "Quitar" is the only label an accessibility service can
   * announce.
   */
  internal val `lambda$372934549`: @Composable() () -> Unit = @Composable {
    Icon(
      Icons.Default.Delete,
      "Quitar",
      tint = Paleta.rojo,
    )
  }

  internal val `lambda$_1436251111`: @Composable() (RowScope.() -> Unit) = @Composable {
    Text("Cancelar")
  }

  internal val `lambda$_547081049`: @Composable() () -> Unit = @Composable {
    Text("Buscar")
  }

  internal val `lambda$_1376730042`: @Composable() () -> Unit = @Composable {
    Icon(Icons.Default.Search, null)
  }

  internal val `lambda$_2113163989`: @Composable() RowScope.() -> Unit = @Composable {
    Text("Cerrar")
  }

  internal val `lambda$774931129`: @Composable() RowScope.() -> Unit = @Composable {
    Icon(
      Icons.Default.Add,
      contentDescription = null,
    )
    Text("Nuevo")
  }

  internal val `lambda$995306951`: @Composable() () -> Unit = @Composable {
    Text("Nombre, RFC o correo")
  }

  internal val `lambda$919468390`: @Composable() () -> Unit = @Composable {
    Icon(Icons.Default.Search, null)
  }

  internal val `lambda$843006889`: @Composable() (LazyItemScope.() -> Unit) = @Composable {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  internal val `lambda$_1379419040`: @Composable() (LazyItemScope.() -> Unit) = @Composable {
    // A null third argument gives this empty state no hint line, unlike "Sin documentos", which
    // tells the user to tap "Nuevo".
    EstadoVacio(Icons.Default.PersonSearch, "Sin clientes", null)
  }

  /**
   * Icon-only like the remove icon, so "Eliminar" carries the spoken label. The muted tint sets it
   * apart from the red "Quitar" icon.
   */
  internal val `lambda$1284800942`: @Composable() () -> Unit = @Composable {
    Icon(
      Icons.Default.DeleteOutline,
      "Eliminar",
      tint = Paleta.tenue,
    )
  }

  internal val `lambda$410096441`: @Composable() RowScope.() -> Unit = @Composable {
    Text("Guardar")
  }

  internal val `lambda$_174675209`: @Composable() RowScope.() -> Unit = @Composable {
    Text("Cancelar")
  }

  internal val `lambda$893328427`: @Composable() () -> Unit = @Composable {
    Text("Solo se puede si no tiene documentos de venta.")
  }

  internal val `lambda$105483699`: @Composable() RowScope.() -> Unit = @Composable {
    Text("Eliminar", color = Paleta.rojo)
  }

  internal val `lambda$_1262976911`: @Composable() RowScope.() -> Unit = @Composable {
    Text("No")
  }
}
