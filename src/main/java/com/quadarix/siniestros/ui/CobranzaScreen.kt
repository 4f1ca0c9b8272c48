/*
 * Implements the finance screens: receivables with per-claim abonos and bulk insurer payments,
 * per-claim amounts, and the insurer and status catalogs. Each screen follows one pattern. Local
 * state feeds a LaunchedEffect keyed on its inputs that calls ApiFinanzas. SesionVencidaException
 * goes to salir, and any other failure becomes a shown message. An editor or detail view replaces
 * the list through an early return. Sub-screens report back through atras or cerrar, and
 * CobranzaScreen's volver also bumps recarga so balances reload. Money is compared with a
 * half-cent tolerance (0.005) against floating-point error.
 */
package com.quadarix.siniestros.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.PendingActions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadarix.siniestros.net.ApiFinanzas
import com.quadarix.siniestros.net.SesionVencidaException
import com.quadarix.siniestros.ui.ComposableSingletonsFinanzasScreens as F
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Tipos de comprobante de un abono o de un pago masivo. */
private val TIPOS = listOf("Transferencia", "Cheque", "Efectivo", "Depósito").map { it to it }

/** Filtro de estado de la cobranza: clave que entiende el servidor → nombre. */
private val ESTADOS = listOf("pendiente" to "Con saldo", "pagado" to "Liquidadas", "" to "Todas")

/**
 * One padding value shared by every list and detail view in this file.
 */
private val relleno = PaddingValues(16.dp)

/** Buscador de las listas de finanzas, con su texto de ayuda e icono. */
@Composable
private fun Buscador(valor: String, alCambiar: (String) -> Unit, ayuda: @Composable () -> Unit, icono: @Composable () -> Unit) =
    OutlinedTextField(valor, alCambiar, Modifier.fillMaxWidth(), singleLine = true, placeholder = ayuda,
        leadingIcon = icono, shape = RoundedCornerShape(16.dp))

/** Cobranza (cuentas por cobrar), abonos y pagos masivos. */
@Composable
fun CobranzaScreen(salir: () -> Unit, onVolver: () -> Unit) {
    // The coroutine scope is used for retries that call cargar outside the effect.
    val scope = rememberCoroutineScope()
    var busqueda by remember { mutableStateOf("") }
    // The starting filter is "pendiente", so the screen opens on the accounts that still have a
    // balance.
    var estado by remember { mutableStateOf("pendiente") }
    var datos by remember { mutableStateOf<ApiFinanzas.Cobranza?>(null) }
    var cuentas by remember { mutableStateOf<List<ApiFinanzas.Cuenta>>(emptyList()) }
    // pagina is the last page merged into cuentas. The infinite scroll asks for pagina + 1.
    var pagina by remember { mutableIntStateOf(0) }
    var cargando by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var recarga by remember { mutableIntStateOf(0) }      // bumped on coming back from an abono or a payment: reloads
    var abierta by remember { mutableStateOf<ApiFinanzas.Cuenta?>(null) }
    var masivo by remember { mutableStateOf(false) }
    var verPagos by remember { mutableStateOf(false) }
    val lista = rememberLazyListState()

    // Page 0 replaces the list and later pages are appended. pagina and datos change only on
    // success, so a failed page is asked for again with the same number. Example: with pages 0 and
    // 1 loaded, a failed page 2 leaves pagina at 1.
    suspend fun cargar(pag: Int) {
        cargando = true
        try {
            val r = ApiFinanzas.cobranza(busqueda, estado, pag)
            // Example: with 20 accounts loaded, page 1 adds its rows after them. A new search or
            // filter goes back through page 0 and replaces everything.
            cuentas = if (pag == 0) r.cuentas else cuentas + r.cuentas
            datos = r; pagina = pag; error = null
        } catch (e: SesionVencidaException) { salir() }
        catch (e: Exception) { error = e.message ?: "Sin conexión" }
        cargando = false
    }

    // Any change to the query, the filter or recarga cancels the running effect. A non-blank query
    // first waits 400 ms, so only a pause in typing sends a request. A blank query, a filter
    // change or a reload load at once.
    LaunchedEffect(busqueda, estado, recarga) {
        if (busqueda.isNotBlank()) delay(400)
        cargar(0)
    }
    // Infinite scroll: near the end, the next page is asked for.
    val alFinal by remember { derivedStateOf { (lista.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) >= lista.layoutInfo.totalItemsCount - 4 } }
    // The effect reruns when alFinal or datos change. alFinal means the last visible index is at
    // least the total minus 4. Example: with 30 items, showing index 26 triggers it. hayMas stops
    // requests past the last page and cargando stops duplicates. Keying on datos lets it ask for
    // another page if the list is still near the end after one arrives.
    LaunchedEffect(alFinal, datos) { if (alFinal && datos?.hayMas == true && !cargando) cargar(pagina + 1) }

    // One callback closes either sub-view and bumps recarga, so the balances and KPIs reload after
    // an abono or a bulk payment.
    val volver: () -> Unit = { abierta = null; masivo = false; recarga++ }
    // An open account replaces the whole screen through return. Its BackHandler sends system back
    // through volver, so back also reloads.
    abierta?.let {
        BackHandler(onBack = volver)
        CuentaDetalle(it, salir, volver)
        return
    }
    // The bulk-payment form takes over the screen the same way.
    if (masivo) {
        BackHandler(onBack = volver)
        PagoMasivo(salir, volver)
        return
    }
    // The payment history is a dialog drawn over the list, so unlike the two views above it does
    // not return.
    if (verPagos) PagosMasivos(salir) { verPagos = false }

    Column(Modifier.fillMaxSize()) {
        BarraModulo("Cobranza", onVolver) {
            IconButton(onClick = { verPagos = true }, content = F.iconoPagosMasivos)
        }
        // The positional arguments are the list state, which the alFinal check watches, and the
        // shared padding.
        LazyColumn(Modifier.fillMaxSize(), lista, relleno, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Before the first response datos is null, so both KPIs show zero.
                    Kpi("Pendientes", "${datos?.pendientes ?: 0}", Icons.Filled.PendingActions, Paleta.ambar, Modifier.weight(1f))
                    Kpi("Saldo", dinero(datos?.saldo ?: 0.0), Icons.Filled.AccountBalanceWallet, Paleta.naranja, Modifier.weight(1f))
                }
            }
            item { Button(onClick = { masivo = true }, Modifier.fillMaxWidth(), content = F.botonPagoMasivo) }
            item { Buscador(busqueda, { busqueda = it }, F.ayudaBusquedaCobranza, F.iconoBuscarCobranza) }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The empty key for "Todas" asks the server for every state.
                    ESTADOS.forEach { (clave, nombre) -> FilterChip(estado == clave, { estado = clave }, { Text(nombre) }) }
                }
            }
            // Retry calls cargar(0) directly, which skips the debounce and reloads from the first
            // page.
            error?.let { item { TarjetaError(it) { scope.launch { cargar(0) } } } }
            // The empty message appears only when the list is empty, nothing is loading and no
            // error is shown.
            if (cuentas.isEmpty() && !cargando && error == null) item(content = F.sinCuentas)
            items(cuentas) { c -> TarjetaCuenta(c) { abierta = c } }
            // The loading row goes after the accounts, so during pagination it appears under the
            // rows already loaded.
            if (cargando) item(content = F.cargandoCuentas)
        }
    }
}

@Composable
private fun TarjetaCuenta(c: ApiFinanzas.Cuenta, alTocar: () -> Unit) {
    Tarjeta(onClick = alTocar, padding = 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(c.siniestro, color = Paleta.texto, fontWeight = FontWeight.Bold)
                Text(c.asegurado, color = Paleta.suave, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Blank parts are dropped before joining, so a missing insurer or status leaves no
                // stray separator.
                Text(listOf(c.aseguradora, nombreBonito(c.estatus)).filter { it.isNotBlank() }.joinToString(" · "),
                    color = Paleta.tenue, fontSize = 12.sp, maxLines = 1)
            }
            Column(horizontalAlignment = Alignment.End) {
                // An account that owes more than zero is shown in orange, and a settled one in
                // green.
                Text(dineroCompleto(c.debe), color = if (c.debe > 0) Paleta.naranja else Paleta.verde, fontWeight = FontWeight.Bold)
                Text("de ${dineroCompleto(c.monto)}", color = Paleta.tenue, fontSize = 12.sp)
            }
        }
    }
}

/** Detalle de una cuenta: su saldo, el registro de un abono y los abonos ya registrados. */
@Composable
private fun CuentaDetalle(c: ApiFinanzas.Cuenta, salir: () -> Unit, atras: () -> Unit) {
    val scope = rememberCoroutineScope()
    // This local balance goes down after each successful abono. The Cuenta object is not refetched
    // until the user goes back.
    var debe by remember { mutableDoubleStateOf(c.debe) }
    var abonos by remember { mutableStateOf<List<ApiFinanzas.Abono>?>(null) }   // null while loading
    var errorLista by remember { mutableStateOf<String?>(null) }
    var recarga by remember { mutableIntStateOf(0) }
    var monto by remember { mutableStateOf("") }
    var tipo by remember { mutableStateOf(TIPOS[0].first) }
    var nota by remember { mutableStateOf("") }
    var errorMonto by remember { mutableStateOf<String?>(null) }
    var aviso by remember { mutableStateOf<String?>(null) }   // the server's answer to the last abono
    var enviando by remember { mutableStateOf(false) }

    // Keyed on recarga, which each successful abono bumps, so the list shows the new entry.
    LaunchedEffect(recarga) {
        try { abonos = ApiFinanzas.abonos(c.idSiniestro); errorLista = null }
        catch (e: SesionVencidaException) { salir() }
        catch (e: Exception) { errorLista = e.message ?: "Sin conexión" }
    }

    fun registrar() {
        // Text that does not parse counts as 0, so it is refused as "zero".
        val m = monto.toDoubleOrNull() ?: 0.0
        // Refused before asking the server: nothing, zero, or more than is owed (to the cent).
        errorMonto = when {
            m <= 0.0 -> "Escribe un monto mayor a cero"
            // Example: with debe 100.00, an abono of 100.004 passes, while 100.01 exceeds 100.005
            // and is refused.
            m > debe + 0.005 -> "El abono no puede pasar del saldo (${dineroCompleto(debe)})"
            else -> null
        }
        if (errorMonto != null) return
        // enviando disables the register button until the request ends, so repeated taps send one
        // abono.
        enviando = true; aviso = null
        scope.launch {
            try {
                // Only after the server accepts does the local balance drop and the form clear. On
                // a failure the amount and note stay, with the message under the amount field.
                aviso = ApiFinanzas.abonar(c, m, tipo, nota)
                debe -= m; monto = ""; nota = ""; recarga++
            } catch (e: SesionVencidaException) { salir() }
            catch (e: Exception) { errorMonto = e.message ?: "Sin conexión" }
            enviando = false
        }
    }

    Column(Modifier.fillMaxSize()) {
        BarraModulo(c.siniestro, atras)
        LazyColumn(Modifier.fillMaxSize(), contentPadding = relleno, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                Tarjeta {
                    Text("${c.asegurado} · ${c.aseguradora}", color = Paleta.suave, fontSize = 13.sp)
                    Text("Saldo ${dineroCompleto(debe)}", color = Paleta.texto, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Text("Monto ${dineroCompleto(c.monto)}", color = Paleta.tenue, fontSize = 13.sp)
                }
            }
            item {
                SeccionFormulario("Nuevo abono") {
                    CampoTexto("Monto del abono", monto, { monto = it; errorMonto = null },
                        tecladoEspecial = KeyboardType.Decimal, error = errorMonto)
                    // "Liquidar" fills the field with the current balance formatted by moneda, so
                    // one tap pays off the account.
                    TextButton(onClick = { monto = moneda(debe); errorMonto = null }, content = F.botonLiquidarSaldo)
                    CampoSelector("Tipo de comprobante", TIPOS, tipo, { tipo = it }, placeholder = null)
                    CampoTexto("Observaciones", nota, { nota = it })
                    // The button calls registrar by reference, so the checks above run on each
                    // tap.
                    Button(onClick = ::registrar, Modifier.fillMaxWidth(), enabled = !enviando, content = F.botonRegistrarAbono)
                    aviso?.let { Text(it, color = Paleta.verde, fontSize = 13.sp) }
                }
            }
            item(content = F.tituloAbonos)
            errorLista?.let { item { TarjetaError(it) { recarga++ } } }
            // The copy into a local val lets the when below smart-cast the delegated state.
            val lista = abonos
            when {
                // Null with an error shows only the error card. Null without an error means the
                // first load is still running.
                lista == null -> if (errorLista == null) item(content = F.cargandoAbonos)
                lista.isEmpty() -> item(content = F.sinAbonos)
                else -> items(lista) { a ->
                    Tarjeta(padding = 14.dp) {
                        Row {
                            Column(Modifier.weight(1f)) {
                                Text(dineroCompleto(a.monto), color = Paleta.texto, fontWeight = FontWeight.Bold)
                                Text(listOf(a.tipo, a.observaciones).filter { it.isNotBlank() }.joinToString(" · "),
                                    color = Paleta.tenue, fontSize = 12.sp)
                            }
                            Column(horizontalAlignment = Alignment.End) {
                                Text(fechaSimple(a.fecha), color = Paleta.tenue, fontSize = 12.sp)
                                Text("Saldo antes ${dineroCompleto(a.saldoAntes)}", color = Paleta.tenue, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Pago masivo: un monto de una aseguradora repartido entre sus siniestros con saldo. */
@Composable
private fun PagoMasivo(salir: () -> Unit, atras: () -> Unit) {
    val scope = rememberCoroutineScope()
    var aseguradoras by remember { mutableStateOf<List<ApiFinanzas.Opcion>>(emptyList()) }
    // The list starts empty, meaning no insurer is chosen, and is set to null only while a chosen
    // insurer's claims load.
    var pendientes by remember { mutableStateOf<List<ApiFinanzas.Pendiente>?>(emptyList()) }   // null while loading
    var busqueda by remember { mutableStateOf("") }
    var totalTexto by remember { mutableStateOf("") }
    // MutableState objects, as PagoGlobalEnviar reads and writes them.
    val aseguradora = remember { mutableStateOf("") }
    val tipo = remember { mutableStateOf(TIPOS[0].first) }
    val referencia = remember { mutableStateOf("") }
    val nota = remember { mutableStateOf("") }
    val hecho = remember { mutableStateOf<ApiFinanzas.PagoMasivo?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val enviando = remember { mutableStateOf(false) }
    val montos = remember { mutableStateMapOf<Int, String>() }   // chosen claim → amount to apply
    // An unparsable total counts as 0, which disables "Del más antiguo".
    val total = totalTexto.toDoubleOrNull() ?: 0.0
    // Amounts that do not parse add 0. Every entry in montos counts, including claims hidden by
    // the search.
    val aplicado = montos.values.sumOf { it.toDoubleOrNull() ?: 0.0 }

    // Insurers are loaded once, when the form opens.
    LaunchedEffect(Unit) {
        try { aseguradoras = ApiFinanzas.aseguradoras() }
        catch (e: SesionVencidaException) { salir() }
        catch (e: Exception) { error.value = e.message ?: "Sin conexión" }
    }
    LaunchedEffect(aseguradora.value) {
        // Amounts chosen for one insurer are cleared before anything else happens, so they can
        // never be sent with another.
        montos.clear()
        // A value that is not a number stops before loading. The list shown is then left as it
        // was.
        val id = aseguradora.value.toIntOrNull() ?: return@LaunchedEffect
        pendientes = null
        // On a failure the list becomes empty, which replaces the loading row with the error text.
        try { pendientes = ApiFinanzas.pendientes(id) }
        catch (e: SesionVencidaException) { salir() }
        catch (e: Exception) { error.value = e.message ?: "Sin conexión"; pendientes = emptyList() }
    }

    // "Del más antiguo": the server lists the claims oldest first; each takes what it owes, or
    // what is left of the total, until the total runs out.
    fun repartir() {
        // Earlier amounts are discarded, so running it again after changing the total
        // redistributes from scratch.
        montos.clear()
        var hasta = 0.0
        for (p in pendientes.orEmpty()) {
            // The loop stops once less than half a cent of the total is left.
            if (total - hasta < 0.005) break
            // The toggle is built for this claim with the total and the running sum, then invoked
            // with true.
            PagoGlobalMontoToggle(montos, p, total, hasta)(true)
            // getValue throws if the toggle stored no entry for the claim. Example: total 1000
            // with claims owing 600, 300 and 500 gives 600, 300 and 100, after which nothing is
            // left and the loop stops.
            hasta += montos.getValue(p.idSiniestro).toDouble()
        }
    }

    fun enviar() {
        enviando.value = true; error.value = null
        // Claims are taken in the server's order, and only those with an entry in montos. An
        // amount that does not parse is sent as 0. The search filter does not apply, so hidden
        // claims with amounts are sent too.
        val aplicaciones = pendientes.orEmpty().mapNotNull { p -> montos[p.idSiniestro]?.let { p.idSiniestro to (it.toDoubleOrNull() ?: 0.0) } }
        // enviando is set before launch. PagoGlobalEnviar receives the same holders the form
        // draws, including hecho, error and enviando.
        scope.launch(block = PagoGlobalEnviar(total, aplicaciones, aseguradora, tipo, referencia, nota, hecho, error, enviando))
    }

    Column(Modifier.fillMaxSize()) {
        BarraModulo("Pago masivo", atras)
        LazyColumn(Modifier.fillMaxSize(), contentPadding = relleno, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                SeccionFormulario("Pago") {
                    CampoSelector("Aseguradora", aseguradoras.map { it.id to it.nombre }, aseguradora.value,
                        { aseguradora.value = it }, placeholder = null)
                    CampoTexto("Monto total", totalTexto, { totalTexto = it }, tecladoEspecial = KeyboardType.Decimal)
                    CampoSelector("Tipo de comprobante", TIPOS, tipo.value, { tipo.value = it }, placeholder = null)
                    CampoTexto("Referencia", referencia.value, { referencia.value = it })
                    CampoTexto("Observaciones", nota.value, { nota.value = it })
                }
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The summary turns red once the applied sum exceeds the total by more than
                    // half a cent.
                    Text("Aplicado ${dineroCompleto(aplicado)} de ${dineroCompleto(total)}", Modifier.weight(1f),
                        color = if (aplicado > total + 0.005) Paleta.rojo else Paleta.suave, fontSize = 13.sp)
                    // "Del más antiguo" works only with a positive total.
                    TextButton(onClick = ::repartir, enabled = total > 0, content = F.botonDelMasAntiguo)
                }
            }
            item { Buscador(busqueda, { busqueda = it }, F.ayudaBusquedaPendientes, F.iconoBuscarPendientes) }
            val lista = pendientes
            if (lista == null) item(content = F.cargandoPendientes)
            else if (lista.isEmpty() && aseguradora.value.isNotBlank()) item(content = F.sinPendientes)
            // The search matches the claim number or the insured name, case-insensitively. It only
            // hides rows, and amounts already chosen stay in montos.
            val visibles = lista.orEmpty().filter { busqueda.isBlank() || it.siniestro.contains(busqueda, true) || it.asegurado.contains(busqueda, true) }
            // Rows are built by index over the filtered list, with their content type taken from
            // the same list.
            items(visibles.size, contentType = PagoGlobalItemContentTypeAt(PagoGlobalItemsDefaultContentType, visibles)) {
                PagoGlobalItem(this, it, visibles, montos, total, aplicado)
            }
            error.value?.let { item { Text(it, color = Paleta.rojo, fontSize = 13.sp) } }
            item {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = atras, content = F.botonCancelarPago)
                    // Registering needs some applied amount and no request in flight.
                    Button(onClick = ::enviar, enabled = !enviando.value && aplicado > 0) {
                        Text(if (enviando.value) "Registrando…" else "Registrar pago")
                    }
                }
            }
        }
    }
    // The dialog appears once hecho is set. Both dismissing it and "Listo" call atras, which in
    // CobranzaScreen is volver, so the list reloads.
    hecho.value?.let {
        AlertDialog(onDismissRequest = atras, title = F.tituloPagoRegistrado, text = { DetallePago(it) },
            confirmButton = { TextButton(onClick = atras, content = F.botonListo) })
    }
}

/** Un pago masivo y, por siniestro, lo aplicado con el saldo de antes y el de después. */
@Composable
private fun DetallePago(p: ApiFinanzas.PagoMasivo) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Folio ${p.folio} · ${p.aseguradora} · ${dineroCompleto(p.montoTotal)}", color = Paleta.texto, fontWeight = FontWeight.Bold)
        // Blank parts are dropped before joining, so optional fields leave no empty separators.
        Text(listOf(p.tipo, p.referencia, p.observaciones, fechaSimple(p.fecha)).filter { it.isNotBlank() }.joinToString(" · "),
            color = Paleta.tenue, fontSize = 12.sp)
        // Each claim shows the amount applied and its balance before and after.
        p.siniestros.forEach { a ->
            Text("${a.siniestro} · ${a.asegurado} · ${dineroCompleto(a.monto)}", color = Paleta.texto, fontSize = 14.sp)
            Text("Saldo ${dineroCompleto(a.saldoAntes)} → ${dineroCompleto(a.saldoDespues)}", color = Paleta.suave, fontSize = 13.sp)
        }
    }
}

/** Pagos masivos ya registrados; al tocar uno se ve su reparto. */
@Composable
private fun PagosMasivos(salir: () -> Unit, cerrar: () -> Unit) {
    // The list stays null until the response arrives.
    var pagos by remember { mutableStateOf<List<ApiFinanzas.PagoMasivo>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var detalle by remember { mutableStateOf<ApiFinanzas.PagoMasivo?>(null) }
    LaunchedEffect(Unit) {
        try { pagos = ApiFinanzas.pagosMasivos() }
        catch (e: SesionVencidaException) { salir() }
        catch (e: Exception) { error = e.message ?: "Sin conexión" }
    }
    // A single dialog holds both the list and the detail of one payment, switched by detalle.
    AlertDialog(
        onDismissRequest = cerrar,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The back arrow appears only in the detail and returns to the list without
                // closing the dialog.
                if (detalle != null) IconButton(onClick = { detalle = null }, content = F.iconoRegresar)
                Text("Pagos masivos")
            }
        },
        text = {
            detalle?.let { DetallePago(it) } ?: LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                error?.let { item { Text(it, color = Paleta.rojo) } }
                val lista = pagos
                // The loading row is shown only while there is no error, so a failure shows just
                // its message.
                if (lista == null) { if (error == null) item(content = F.cargandoPagos) }
                else if (lista.isEmpty()) item(content = F.sinPagosMasivos)
                items(lista.orEmpty()) { p ->
                    Tarjeta(onClick = { detalle = p }, color = Paleta.elevada, padding = 12.dp) {
                        Text("#${p.folio} · ${p.aseguradora}", color = Paleta.texto, fontWeight = FontWeight.Bold)
                        Text("${dineroCompleto(p.montoTotal)} · ${fechaSimple(p.fecha)}", color = Paleta.tenue, fontSize = 12.sp)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = cerrar, content = F.botonCerrar) },
    )
}

/** Montos de pago por siniestro. */
@Composable
fun MontosScreen(salir: () -> Unit, onVolver: () -> Unit) {
    val scope = rememberCoroutineScope()
    var busqueda by remember { mutableStateOf("") }
    var montos by remember { mutableStateOf<List<ApiFinanzas.Monto>>(emptyList()) }
    var cargando by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var recarga by remember { mutableIntStateOf(0) }
    var nuevo by remember { mutableStateOf(false) }
    val editar = remember { mutableStateOf<ApiFinanzas.Monto?>(null) }

    suspend fun cargar() {
        cargando = true
        try { montos = ApiFinanzas.montos(busqueda); error = null }
        catch (e: SesionVencidaException) { salir() }
        catch (e: Exception) { error = e.message ?: "Sin conexión" }
        cargando = false
    }
    // This uses the same 400 ms typing debounce as the receivables list. Every change restarts the
    // effect.
    LaunchedEffect(busqueda, recarga) {
        if (busqueda.isNotBlank()) delay(400)
        cargar()
    }

    // The editor replaces the list while either flag is set. editar.value is the amount being
    // changed, and null means a new one.
    if (nuevo || editar.value != null) {
        val m = editar.value
        // These holders are remembered inside the branch, so they are created when the editor
        // opens and dropped when it closes. Reopening therefore starts from the chosen amount
        // again.
        var siniestros by remember { mutableStateOf<List<ApiFinanzas.Opcion>>(emptyList()) }
        var idSiniestro by remember { mutableStateOf("") }
        // An existing amount is pre-filled through moneda, and a new one starts blank.
        var monto by remember { mutableStateOf(m?.let { moneda(it.monto) } ?: "") }
        var nota by remember { mutableStateOf(m?.observaciones ?: "") }
        var fallo by remember { mutableStateOf<String?>(null) }
        val cerrar = { nuevo = false; editar.value = null }
        // Only a new amount picks its claim, among those that have none yet.
        if (m == null) LaunchedEffect(Unit) {
            try { siniestros = ApiFinanzas.siniestrosSinMonto() }
            catch (e: SesionVencidaException) { salir() }
            catch (e: Exception) { fallo = e.message ?: "Sin conexión" }
        }
        Editor(m?.siniestro ?: "Nuevo monto", fallo, cerrar, F.botonGuardarMonto, F.botonCancelarMonto, {
            scope.launch {
                try {
                    // Editing sends the stored id and claim. A new amount sends the selected
                    // claim, or 0 when none is chosen. An amount that does not parse is sent as
                    // 0.0.
                    ApiFinanzas.guardarMonto(m?.id, m?.idSiniestro ?: idSiniestro.toIntOrNull() ?: 0, monto.toDoubleOrNull() ?: 0.0, nota)
                    // The editor closes and the list reloads only after the save succeeds. A
                    // failure keeps the editor open with its message.
                    cerrar(); recarga++
                } catch (e: SesionVencidaException) { salir() }
                catch (e: Exception) { fallo = e.message ?: "Sin conexión" }
            }
        }) {
            // Only a new amount offers the claim selector. An existing one keeps its claim.
            if (m == null) CampoSelector("Siniestro", siniestros.map { it.id to it.nombre }, idSiniestro, { idSiniestro = it }, placeholder = null)
            CampoTexto("Monto", monto, { monto = it }, tecladoEspecial = KeyboardType.Decimal)
            CampoTexto("Observaciones", nota, { nota = it })
        }
        // The return keeps the list from being drawn under the editor.
        return
    }

    Column(Modifier.fillMaxSize()) {
        BarraModulo("Montos", onVolver) { TextButton(onClick = { nuevo = true }, content = F.botonNuevoMonto) }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = relleno, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item { Buscador(busqueda, { busqueda = it }, F.ayudaBusquedaMontos, F.iconoBuscarMontos) }
            // Retry calls cargar directly, without waiting for the debounce.
            error?.let { item { TarjetaError(it) { scope.launch { cargar() } } } }
            items(montos.size, contentType = MontosItemContentTypeAt(MontosItemsDefaultContentType, montos)) {
                // MontosItemContent builds the row from the list and the editar holder. It is then
                // invoked with the item scope and the index.
                MontosItemContent(montos, editar)(this, it)
            }
            if (cargando) item(content = F.cargandoMontos)
        }
    }
}

/** Contenido de la tarjeta de un monto. */
@Composable
fun ColumnScope.MontosTarjetaContent(monto: ApiFinanzas.Monto) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(monto.siniestro, color = Paleta.texto, fontWeight = FontWeight.Bold)
            Text(monto.aseguradora, color = Paleta.suave, fontSize = 13.sp)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(dineroCompleto(monto.monto), color = Paleta.texto, fontWeight = FontWeight.Bold)
            // The pending balance is orange while something is owed and green when settled.
            Text("Debe ${dineroCompleto(monto.debe)}", color = if (monto.debe > 0) Paleta.naranja else Paleta.verde, fontSize = 12.sp)
        }
    }
    // The deductible line and the notes line appear only when they have a value.
    if (monto.deducible > 0) Text("Deducible ${dineroCompleto(monto.deducible)}", color = Paleta.ambar, fontSize = 12.sp)
    if (monto.observaciones.isNotBlank()) Text(monto.observaciones, color = Paleta.tenue, fontSize = 12.sp)
}

/** Catálogo de aseguradoras o de estatus. [editable]: la clave la escribe el usuario. */
@Composable
fun CatalogoScreen(titulo: String, editable: Boolean, salir: () -> Unit, onVolver: () -> Unit) {
    val scope = rememberCoroutineScope()
    var filas by remember { mutableStateOf<List<ApiFinanzas.Opcion>>(emptyList()) }
    var cargando by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var recarga by remember { mutableIntStateOf(0) }
    // Setting editar to a row opens the editor for that row.
    var editar by remember { mutableStateOf<ApiFinanzas.Opcion?>(null) }   // id "" = a new one

    // The key typed by the user is the status catalog's; insurers get theirs from the server.
    suspend fun cargar() {
        cargando = true
        // editable picks the status catalog, otherwise the insurer list is loaded.
        try { filas = if (editable) ApiFinanzas.estatus() else ApiFinanzas.aseguradoras(); error = null }
        catch (e: SesionVencidaException) { salir() }
        catch (e: Exception) { error = e.message ?: "Sin conexión" }
        cargando = false
    }
    LaunchedEffect(recarga) { cargar() }

    // The editor replaces the list until it is saved or cancelled.
    editar?.let { o ->
        val nuevo = o.id.isEmpty()
        // clave starts blank and is asked for only for a new status. An edit sends the existing id
        // instead.
        var clave by remember { mutableStateOf("") }
        var nombre by remember { mutableStateOf(o.nombre) }
        var detalle by remember { mutableStateOf(o.detalle) }
        var fallo by remember { mutableStateOf<String?>(null) }
        Editor(if (nuevo) "Agregar" else "Editar", fallo, { editar = null }, F.botonGuardarCatalogo, F.botonCancelarCatalogo, {
            scope.launch {
                try {
                    // Example: a new status sends the typed key, while an edited one sends o.id
                    // with the new description.
                    if (editable) ApiFinanzas.guardarEstatus(nuevo, if (nuevo) clave else o.id, nombre)
                    else ApiFinanzas.guardarAseguradora(o.id.ifEmpty { null }, nombre, detalle)
                    // The editor closes and the list reloads only after a successful save.
                    editar = null; recarga++
                } catch (e: SesionVencidaException) { salir() }
                catch (e: Exception) { fallo = e.message ?: "Sin conexión" }
            }
        }) {
            // The key field is shown only when creating a status. Insurers get theirs from the
            // server.
            if (editable && nuevo) CampoTexto("Clave", clave, { clave = it })
            CampoTexto(if (editable) "Descripción" else "Nombre", nombre, { nombre = it })
            if (!editable) CampoTexto("Descripción", detalle, { detalle = it })
        }
        return
    }

    Column(Modifier.fillMaxSize()) {
        BarraModulo(titulo, onVolver) {
            // An option with an empty id opens the editor in "Agregar" mode.
            TextButton(onClick = { editar = ApiFinanzas.Opcion("", "") }, content = F.botonNuevoCatalogo)
        }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = relleno, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            error?.let { item { TarjetaError(it) { scope.launch { cargar() } } } }
            items(filas) { o ->
                Tarjeta(onClick = { editar = o }, padding = 14.dp) {
                    Text(o.nombre, color = Paleta.texto, fontWeight = FontWeight.Bold)
                    // The line joins the key and the description, skipping whichever is blank.
                    Text(listOf(o.id, o.detalle).filter { it.isNotBlank() }.joinToString(" · "), color = Paleta.tenue, fontSize = 12.sp)
                }
            }
            if (cargando) item(content = F.cargandoCatalogo)
        }
    }
}

/** Formulario de captura (en lugar de la lista) con Guardar / Cancelar y el error del servidor, si lo hubo. */
@Composable
private fun Editor(
    titulo: String, fallo: String?, cerrar: () -> Unit,
    guardar: @Composable RowScope.() -> Unit, cancelar: @Composable RowScope.() -> Unit,
    alGuardar: () -> Unit, campos: @Composable ColumnScope.() -> Unit,
) {
    // System back cancels the same way as the Cancel button.
    BackHandler(onBack = cerrar)
    Column(Modifier.fillMaxSize()) {
        BarraModulo(titulo, cerrar)
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            campos()
            // The server's message, if any, appears between the fields and the buttons.
            fallo?.let { Text(it, color = Paleta.rojo, fontSize = 13.sp) }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = cerrar, content = cancelar)
                // Save only calls alGuardar. Closing the editor on success is left to that
                // callback.
                Button(onClick = alGuardar, content = guardar)
            }
        }
    }
}
