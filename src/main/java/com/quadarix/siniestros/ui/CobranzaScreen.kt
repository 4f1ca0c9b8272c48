package com.quadarix.siniestros.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.quadarix.siniestros.net.ApiFinanzas

/** Cobranza (cuentas por cobrar), abonos y pagos masivos. */
@Composable
fun CobranzaScreen(salir: () -> Unit, onVolver: () -> Unit) {
    Column(Modifier.fillMaxSize()) { BarraModulo("Cobranza", onVolver) }
}

/** Montos de pago por siniestro. */
@Composable
fun MontosScreen(salir: () -> Unit, onVolver: () -> Unit) {
    Column(Modifier.fillMaxSize()) { BarraModulo("Montos", onVolver) }
}

/** Catálogo de aseguradoras o de estatus. [editable]: la clave la escribe el usuario. */
@Composable
fun CatalogoScreen(titulo: String, editable: Boolean, salir: () -> Unit, onVolver: () -> Unit) {
    Column(Modifier.fillMaxSize()) { BarraModulo(titulo, onVolver) }
}

/** Contenido de la tarjeta de un monto. */
@Composable
fun ColumnScope.MontosTarjetaContent(monto: ApiFinanzas.Monto) {
    Text(monto.siniestro, color = Paleta.texto)
}
