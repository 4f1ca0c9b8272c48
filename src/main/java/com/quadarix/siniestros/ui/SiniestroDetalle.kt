package com.quadarix.siniestros.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.io.File

/** Fotos tomadas con la cámara en esta sesión; se borran al cerrarla. */
private val fotosSesion = mutableListOf<File>()

/** Borra los archivos de las fotos tomadas en esta sesión. */
fun limpiarFotosSesion() {
    synchronized(fotosSesion) { fotosSesion.forEach { it.delete() }; fotosSesion.clear() }
}

/** Detalle de un siniestro: datos, seguimiento, reporte fotográfico y PDFs. */
@Composable
fun SiniestroDetalleScreen(id: Int, salir: () -> Unit, atras: () -> Unit, alEditar: () -> Unit) {
    Column(Modifier.fillMaxSize()) { BarraModulo("Siniestro", atras) }
}
