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
internal object `ComposableSingletons$FinanzasScreensKt` {
  /**
   * Renders nothing. It fills a RowScope slot that must be supplied but should stay visually
   * empty.
   */
  private val lambda1315520351: @Composable RowScope.() -> Unit = {
  }

  /**
   * This icon stands alone with no visible text, so "Regresar" is the only label accessibility
   * services can announce.
   */
  private val lambda1339168486: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Regresar", tint = Paleta.texto)
  }

  /**
   * Like the back icon, it carries its own description because nothing visible beside it names the
   * action.
   */
  private val lambda1778705520: @Composable () -> Unit = {
    Icon(Icons.Default.History, contentDescription = "Pagos masivos", tint = Paleta.texto)
  }

  /**
   * The icon has a null description because the "Pago masivo" text already labels the button. The
   * 4.dp spacer keeps the icon from touching the text.
   */
  private val lambda988604977: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Payments, contentDescription = null)
    Spacer(modifier = Modifier.width(4.dp))
    Text(text = "Pago masivo")
  }

  private val lambda339162461: @Composable () -> Unit = {
    Text(text = "Siniestro, asegurado o aseguradora")
  }

  /**
   * The description is null, so screen readers skip this search icon and rely on the field's label
   * text instead.
   */
  private val lambda472749372: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = null)
  }

  /**
   * Used as lazy-list item content. Besides the icon and the message, it passes null as the last
   * argument to EstadoVacio.
   */
  private val lambda7690943: @Composable LazyItemScope.() -> Unit = {
    EstadoVacio(Icons.Default.TaskAlt, "Sin cuentas aquí", null)
  }

  /**
   * LinearProgressIndicator with no progress value is the indeterminate form. It spans the full
   * width while a list is still loading.
   */
  private val lambda1144880714: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  private val lambda64718082: @Composable RowScope.() -> Unit = {
    Text(text = "Liquidar saldo completo")
  }

  /**
   * The bold weight is the only styling difference from the other plain-text button labels in this
   * object.
   */
  private val lambda556009647: @Composable RowScope.() -> Unit = {
    Text(text = "Registrar abono", fontWeight = FontWeight.Bold)
  }

  /**
   * Section heading emitted as its own lazy item, so it scrolls together with the entries below
   * it.
   */
  private val lambda921962600: @Composable LazyItemScope.() -> Unit = {
    SeccionTitulo("Abonos registrados")
  }

  private val lambda209716542: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  /**
   * The muted Paleta.tenue color keeps this empty-list message less prominent than regular list
   * content.
   */
  private val lambda1622324363: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Sin abonos todavía", color = Paleta.tenue)
  }

  private val lambda216792765: @Composable RowScope.() -> Unit = {
    Text(text = "Del más antiguo")
  }

  private val lambda428954477: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  private val lambda43042932: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Esta aseguradora no tiene siniestros con saldo.", color = Paleta.tenue)
  }

  private val lambda279785134: @Composable () -> Unit = {
    Text(text = "Buscar siniestro o asegurado")
  }

  private val lambda1950102099: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = null)
  }

  private val lambda1720246925: @Composable RowScope.() -> Unit = {
    Text(text = "Cancelar")
  }

  private val lambda62595331: @Composable () -> Unit = {
    Text(text = "Pago registrado")
  }

  private val lambda1663655780: @Composable RowScope.() -> Unit = {
    Text(text = "Listo")
  }

  private val lambda297058466: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  private val lambda716529099: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Todavía no hay pagos masivos.", color = Paleta.tenue)
  }

  private val lambda2136672885: @Composable RowScope.() -> Unit = {
    Text(text = "Cerrar")
  }

  /**
   * Unlike the "Pago masivo" content, there is no spacer between the icon and the text here.
   * Adding one changes the button's layout.
   */
  private val lambda67461203: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Add, contentDescription = null)
    Text(text = "Nuevo")
  }

  private val lambda287837025: @Composable () -> Unit = {
    Text(text = "Siniestro o aseguradora")
  }

  private val lambda211998464: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = null)
  }

  private val lambda135536963: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  private val lambda1860941704: @Composable RowScope.() -> Unit = {
    Text(text = "Guardar")
  }

  private val lambda1372894598: @Composable RowScope.() -> Unit = {
    Text(text = "Cancelar")
  }

  private val lambda168595636: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Add, contentDescription = null)
    Text(text = "Nuevo")
  }

  private val lambda2113885092: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  private val lambda484798156: @Composable RowScope.() -> Unit = {
    Text(text = "Guardar")
  }

  private val lambda1913189682: @Composable RowScope.() -> Unit = {
    Text(text = "Cancelar")
  }

  /**
   * Each getter returns the same stored instance on every call, so callers get a stable reference
   * across recompositions instead of a fresh lambda each time.
   */
  public fun `getLambda$_1144880714$app`(): @Composable LazyItemScope.() -> Unit = lambda1144880714

  public fun `getLambda$1315520351$app`(): @Composable RowScope.() -> Unit = lambda1315520351

  public fun `getLambda$1339168486$app`(): @Composable () -> Unit = lambda1339168486

  public fun `getLambda$135536963$app`(): @Composable LazyItemScope.() -> Unit = lambda135536963

  public fun `getLambda$_1372894598$app`(): @Composable RowScope.() -> Unit = lambda1372894598

  public fun `getLambda$_1622324363$app`(): @Composable LazyItemScope.() -> Unit = lambda1622324363

  public fun `getLambda$1663655780$app`(): @Composable RowScope.() -> Unit = lambda1663655780

  public fun `getLambda$_168595636$app`(): @Composable RowScope.() -> Unit = lambda168595636

  public fun `getLambda$_1720246925$app`(): @Composable RowScope.() -> Unit = lambda1720246925

  public fun `getLambda$1778705520$app`(): @Composable () -> Unit = lambda1778705520

  public fun `getLambda$_1860941704$app`(): @Composable RowScope.() -> Unit = lambda1860941704

  public fun `getLambda$_1913189682$app`(): @Composable RowScope.() -> Unit = lambda1913189682

  public fun `getLambda$1950102099$app`(): @Composable () -> Unit = lambda1950102099

  public fun `getLambda$209716542$app`(): @Composable LazyItemScope.() -> Unit = lambda209716542

  public fun `getLambda$_2113885092$app`(): @Composable LazyItemScope.() -> Unit = lambda2113885092

  public fun `getLambda$2136672885$app`(): @Composable RowScope.() -> Unit = lambda2136672885

  public fun `getLambda$211998464$app`(): @Composable () -> Unit = lambda211998464

  public fun `getLambda$_216792765$app`(): @Composable RowScope.() -> Unit = lambda216792765

  public fun `getLambda$_279785134$app`(): @Composable () -> Unit = lambda279785134

  public fun `getLambda$287837025$app`(): @Composable () -> Unit = lambda287837025

  public fun `getLambda$297058466$app`(): @Composable LazyItemScope.() -> Unit = lambda297058466

  public fun `getLambda$339162461$app`(): @Composable () -> Unit = lambda339162461

  public fun `getLambda$428954477$app`(): @Composable LazyItemScope.() -> Unit = lambda428954477

  public fun `getLambda$_43042932$app`(): @Composable LazyItemScope.() -> Unit = lambda43042932

  public fun `getLambda$472749372$app`(): @Composable () -> Unit = lambda472749372

  public fun `getLambda$484798156$app`(): @Composable RowScope.() -> Unit = lambda484798156

  public fun `getLambda$556009647$app`(): @Composable RowScope.() -> Unit = lambda556009647

  public fun `getLambda$_62595331$app`(): @Composable () -> Unit = lambda62595331

  public fun `getLambda$64718082$app`(): @Composable RowScope.() -> Unit = lambda64718082

  public fun `getLambda$67461203$app`(): @Composable RowScope.() -> Unit = lambda67461203

  public fun `getLambda$716529099$app`(): @Composable LazyItemScope.() -> Unit = lambda716529099

  public fun `getLambda$7690943$app`(): @Composable LazyItemScope.() -> Unit = lambda7690943

  public fun `getLambda$_921962600$app`(): @Composable LazyItemScope.() -> Unit = lambda921962600

  public fun `getLambda$_988604977$app`(): @Composable RowScope.() -> Unit = lambda988604977
}
