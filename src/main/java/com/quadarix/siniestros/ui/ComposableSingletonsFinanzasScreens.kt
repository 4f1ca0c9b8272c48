package com.quadarix.siniestros.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Shared, state-free composable lambdas used by the finance screens. */
internal object ComposableSingletonsFinanzasScreens {
  /**
   * Renders nothing. It fills a RowScope slot that must be supplied but should stay visually
   * empty.
   */
  internal val sinAcciones: @Composable RowScope.() -> Unit = {
  }

  /**
   * This icon stands alone with no visible text, so "Regresar" is the only label accessibility
   * services can announce.
   */
  internal val iconoRegresar: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Regresar", tint = Paleta.texto)
  }

  /**
   * Like the back icon, it carries its own description because nothing visible beside it names the
   * action.
   */
  internal val iconoPagosMasivos: @Composable () -> Unit = {
    Icon(Icons.Default.History, contentDescription = "Pagos masivos", tint = Paleta.texto)
  }

  /**
   * The icon has a null description because the "Pago masivo" text already labels the button. The
   * 4.dp spacer keeps the icon from touching the text.
   */
  internal val botonPagoMasivo: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Payments, contentDescription = null)
    Spacer(modifier = Modifier.width(4.dp))
    Text(text = "Pago masivo")
  }

  internal val ayudaBusquedaCobranza: @Composable () -> Unit = {
    Text(text = "Siniestro, asegurado o aseguradora")
  }

  /**
   * The description is null, so screen readers skip this search icon and rely on the field's label
   * text instead.
   */
  internal val iconoBuscarCobranza: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = null)
  }

  /**
   * Used as lazy-list item content. Besides the icon and the message, it passes null as the last
   * argument to EstadoVacio.
   */
  internal val sinCuentas: @Composable LazyItemScope.() -> Unit = {
    EstadoVacio(Icons.Default.TaskAlt, "Sin cuentas aquí", null)
  }

  /**
   * LinearProgressIndicator with no progress value is the indeterminate form. It spans the full
   * width while a list is still loading.
   */
  internal val cargandoCuentas: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  internal val botonLiquidarSaldo: @Composable RowScope.() -> Unit = {
    Text(text = "Liquidar saldo completo")
  }

  /**
   * The bold weight is the only styling difference from the other plain-text button labels in this
   * object.
   */
  internal val botonRegistrarAbono: @Composable RowScope.() -> Unit = {
    Text(text = "Registrar abono", fontWeight = FontWeight.Bold)
  }

  /**
   * Section heading emitted as its own lazy item, so it scrolls together with the entries below
   * it.
   */
  internal val tituloAbonos: @Composable LazyItemScope.() -> Unit = {
    SeccionTitulo("Abonos registrados")
  }

  internal val cargandoAbonos: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  /**
   * The muted Paleta.tenue color keeps this empty-list message less prominent than regular list
   * content.
   */
  internal val sinAbonos: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Sin abonos todavía", color = Paleta.tenue)
  }

  internal val botonDelMasAntiguo: @Composable RowScope.() -> Unit = {
    Text(text = "Del más antiguo")
  }

  internal val cargandoPendientes: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  internal val sinPendientes: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Esta aseguradora no tiene siniestros con saldo.", color = Paleta.tenue)
  }

  internal val ayudaBusquedaPendientes: @Composable () -> Unit = {
    Text(text = "Buscar siniestro o asegurado")
  }

  internal val iconoBuscarPendientes: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = null)
  }

  internal val botonCancelarPago: @Composable RowScope.() -> Unit = {
    Text(text = "Cancelar")
  }

  internal val tituloPagoRegistrado: @Composable () -> Unit = {
    Text(text = "Pago registrado")
  }

  internal val botonListo: @Composable RowScope.() -> Unit = {
    Text(text = "Listo")
  }

  internal val cargandoPagos: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  internal val sinPagosMasivos: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Todavía no hay pagos masivos.", color = Paleta.tenue)
  }

  internal val botonCerrar: @Composable RowScope.() -> Unit = {
    Text(text = "Cerrar")
  }

  /**
   * Unlike the "Pago masivo" content, there is no spacer between the icon and the text here.
   * Adding one changes the button's layout.
   */
  internal val botonNuevoMonto: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Add, contentDescription = null)
    Text(text = "Nuevo")
  }

  internal val ayudaBusquedaMontos: @Composable () -> Unit = {
    Text(text = "Siniestro o aseguradora")
  }

  internal val iconoBuscarMontos: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = null)
  }

  internal val cargandoMontos: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  internal val botonGuardarMonto: @Composable RowScope.() -> Unit = {
    Text(text = "Guardar")
  }

  internal val botonCancelarMonto: @Composable RowScope.() -> Unit = {
    Text(text = "Cancelar")
  }

  internal val botonNuevoCatalogo: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Add, contentDescription = null)
    Text(text = "Nuevo")
  }

  internal val cargandoCatalogo: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  internal val botonGuardarCatalogo: @Composable RowScope.() -> Unit = {
    Text(text = "Guardar")
  }

  internal val botonCancelarCatalogo: @Composable RowScope.() -> Unit = {
    Text(text = "Cancelar")
  }
}
