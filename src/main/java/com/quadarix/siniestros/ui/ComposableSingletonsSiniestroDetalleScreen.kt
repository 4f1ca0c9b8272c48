/*
 * Holds the fixed parts of the claim detail screen as composable lambdas stored in the properties
 * of a single object: top-bar and photo-viewer icons, button contents, the loading and empty rows
 * of the photo list, and the texts of the delete-photo dialog. An object's properties are
 * initialized once, so every caller gets the same lambda instance and not a new one on each
 * recomposition. No lambda takes parameters, and none reads anything beyond the Paleta colors and
 * fixed strings. Each can go into any slot whose receiver type matches.
 */
package com.quadarix.siniestros.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsSiniestroDetalleScreen {

    /**
     * This icon carries its own contentDescription because no text comes with it in this lambda.
     * The RowScope button contents below pass null instead, since their Text already names the
     * action.
     */
    internal val iconoRegresar: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Regresar", tint = Paleta.texto)
    }

    internal val iconoMedicion: @Composable () -> Unit = {
        Icon(Icons.Default.PictureAsPdf, contentDescription = "Hoja de medición", tint = Paleta.texto)
    }

    internal val iconoEditar: @Composable () -> Unit = {
        Icon(Icons.Default.Edit, contentDescription = "Editar", tint = Paleta.naranja)
    }

    /**
     * An empty lambda for slots that require content but should show nothing; it is one shared
     * instance however often it is passed.
     */
    internal val sinContenido: @Composable () -> Unit = {}

    /**
     * The RowScope receiver matches a Material button's content slot, so the Icon, Spacer and Text
     * are laid out in a row, with 8.dp between the icon and the label.
     */
    internal val botonGuardarSeguimiento: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Save, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Guardar seguimiento", fontWeight = FontWeight.Bold)
    }

    internal val botonTomarFoto: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PhotoCamera, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Tomar foto")
    }

    internal val botonGaleria: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PhotoLibrary, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Galería")
    }

    /**
     * The LazyItemScope receiver lets this lambda and sinFotos serve as lazy-list item content.
     * With no progress value, the bar is indeterminate and fills the row width.
     */
    internal val cargandoFotos: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(Modifier.fillMaxWidth())
    }

    internal val sinFotos: @Composable LazyItemScope.() -> Unit = {
        EstadoVacio(
            Icons.Default.PhotoCamera,
            "Sin fotos todavía",
            "Toma fotos del daño, de la medición y de la colocación."
        )
    }

    /**
     * The gap here is 6.dp, not the 8.dp used by the other icon-and-label buttons.
     */
    internal val botonReportePdf: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PictureAsPdf, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text("Reporte PDF")
    }

    /**
     * This icon and the two move arrows after it are tinted Color.White rather than a Paleta
     * color.
     */
    internal val iconoCerrar: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Cerrar", tint = Color.White)
    }

    internal val iconoMoverAntes: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowUpward, contentDescription = "Mover antes", tint = Color.White)
    }

    internal val iconoMoverDespues: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowDownward, contentDescription = "Mover después", tint = Color.White)
    }

    /**
     * Paleta.rojo is also used for the "Borrar" confirm text, so the delete icon and its
     * confirmation share one color.
     */
    internal val iconoBorrar: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, contentDescription = "Borrar", tint = Paleta.rojo)
    }

    internal val botonGuardarDescripcion: @Composable RowScope.() -> Unit = {
        Text("Guardar descripción")
    }

    /**
     * This title and the body text below, together with botonBorrar and botonCancelar, make up the
     * delete-photo confirmation.
     */
    internal val tituloBorrarFoto: @Composable () -> Unit = {
        Text("¿Borrar esta foto?")
    }

    internal val textoBorrarFoto: @Composable () -> Unit = {
        Text("Se quita del reporte fotográfico. No se puede deshacer.")
    }

    internal val botonBorrar: @Composable RowScope.() -> Unit = {
        Text("Borrar", color = Paleta.rojo)
    }

    internal val botonCancelar: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }
}
