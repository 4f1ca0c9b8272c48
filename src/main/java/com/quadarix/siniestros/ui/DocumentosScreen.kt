/*
 * Shows sales documents in one of three views, the list, the detail of one document or the
 * new-document form, chosen from two states: nuevo, which wins when both are set, and abierto. The
 * list pages through ApiVentas.documentos: a change to the search or type reloads page 0, and
 * nearing the end loads the next page. The detail loads the document's lines and hands PDF,
 * confirm and cancel to action functions that share the ocupado flag with it. The form keeps its
 * fields in MutableState objects, passes them whole to crearDocumento, and its selector string
 * swaps the form for a searchable picker. A SesionVencidaException during a load calls salir.
 */
package com.quadarix.siniestros.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadarix.siniestros.net.ApiVentas
import com.quadarix.siniestros.net.SesionVencidaException
import com.quadarix.siniestros.ui.ComposableSingletonsVentasScreens as V
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Documentos de venta (remisiones, facturas). [tipoForzado] vacío = todos los tipos; con
 * [elegirTipo] la lista filtra por tipo con chips y el documento nuevo elige su tipo.
 */
@Composable
fun DocumentosScreen(tipoForzado: String, salir: () -> Unit, onVolver: () -> Unit, elegirTipo: Boolean = false) {
    val context = LocalContext.current
    var abierto by remember { mutableStateOf<ApiVentas.Documento?>(null) }
    var nuevo by remember { mutableStateOf(false) }
    // Leaving the detail or the form recomposes the list from scratch, so it reloads by itself.
    val terminar = { mensaje: String ->
        abierto = null; nuevo = false
        Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show()
    }
    // nuevo is checked before abierto, so the form wins if both are set. Each BackHandler is
    // registered only while its view is composed, so Back closes the detail or the form before it
    // can reach the module.
    if (nuevo) {
        BackHandler { nuevo = false }
        NuevoDocumento(tipoForzado, elegirTipo, salir, { nuevo = false }, terminar)
    } else abierto?.let { d ->
        BackHandler { abierto = null }
        DetalleDocumento(d, salir, { abierto = null }, terminar)
    } ?: ListaDocumentos(tipoForzado, elegirTipo, salir, onVolver, { abierto = it }, { nuevo = true })
}

/**
 * ORIGENES pairs hold the code first and the display name second. An unknown code gives an empty
 * string, so the origin line on the card is blank.
 */
private fun nombreOrigen(codigo: String) = ApiVentas.ORIGENES.firstOrNull { it.first == codigo }?.second.orEmpty()

/**
 * Any state other than "Borrador" or "Cancelado", including an unknown one, shows green.
 */
private fun colorEstado(estado: String) = when (estado) {
    "Borrador" -> Paleta.ambar
    "Cancelado" -> Paleta.rojo
    else -> Paleta.verde
}

// Quantities without a fraction read as whole numbers: 2.0 → "2".
private fun numero(v: Double) = if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()

/**
 * Paged, searchable list. Its state lives only while the list is composed, so returning from the
 * detail or the form starts again at page 0.
 */
@Composable
private fun ListaDocumentos(
    tipoForzado: String, elegirTipo: Boolean, salir: () -> Unit, onVolver: () -> Unit,
    alAbrir: (ApiVentas.Documento) -> Unit, alNuevo: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var busqueda by remember { mutableStateOf("") }
    var tipo by remember { mutableStateOf(tipoForzado) }
    var docs by remember { mutableStateOf<List<ApiVentas.Documento>>(emptyList()) }
    // pagina is the last page that loaded successfully. hayMas comes from the server's answer and
    // gates further paging.
    var pagina by remember { mutableIntStateOf(0) }
    var hayMas by remember { mutableStateOf(false) }
    var cargando by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val lista = rememberLazyListState()

    // Page 0 replaces docs and any other page appends to it. For example, 20 documents on page 0
    // and 20 on page 1 give 40. pagina moves only on success, so a failed next page is retried
    // with the same number, and cargando is cleared after each outcome.
    suspend fun cargar(pag: Int) {
        cargando = true
        try {
            val r = ApiVentas.documentos(tipo, busqueda, pag)
            docs = if (pag == 0) r.documentos else docs + r.documentos
            hayMas = r.hayMas; pagina = pag; error = null
        } catch (e: SesionVencidaException) { salir() }
        catch (e: Exception) { error = e.message ?: "Sin conexión" }
        cargando = false
    }

    // Each change to either key cancels the running effect, so while typing the 400 ms delay acts
    // as a debounce and only the last text is sent. A blank search reloads at once, which includes
    // the first composition.
    LaunchedEffect(busqueda, tipo) {
        if (busqueda.isNotBlank()) delay(400)
        cargar(0)
    }
    // Next page when the end of the list comes near.
    val alFinal by remember { derivedStateOf { (lista.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) >= lista.layoutInfo.totalItemsCount - 4 } }
    // totalItemsCount counts every row, including the search field, chips and status rows, so the
    // threshold is measured against all of them. With 25 rows, a last visible index of 21 or more
    // triggers the load. The effect restarts only when alFinal or hayMas changes, and the cargando
    // check keeps two pages from loading together.
    LaunchedEffect(alFinal, hayMas) { if (alFinal && hayMas && !cargando) cargar(pagina + 1) }

    Column(Modifier.fillMaxSize()) {
        // With no forced type, the bar reads "Ventas".
        BarraModulo(tipoForzado.ifBlank { "Ventas" }, onVolver) {
            TextButton(onClick = alNuevo, content = V.botonNuevoDocumento)
        }
        LazyColumn(Modifier.fillMaxSize(), state = lista, contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                OutlinedTextField(busqueda, { busqueda = it }, Modifier.fillMaxWidth(), singleLine = true,
                    label = V.etiquetaBusquedaDocumentos, leadingIcon = V.iconoBuscarDocumentos, shape = RoundedCornerShape(16.dp))
            }
            if (elegirTipo) item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(ApiVentas.TIPOS.size + 1) { i ->
                        val t = ApiVentas.TIPOS.getOrElse(i - 1) { "" }
                        FilterChip(tipo == t, { tipo = t }, { Text(t.ifBlank { "Todos" }) })
                    }
                }
            }
            // Retrying reloads from page 0 and discards the rows loaded so far.
            error?.let { item { TarjetaError(it) { scope.launch { cargar(0) } } } }
            // The empty message appears only after a load has finished without error and without
            // results.
            if (docs.isEmpty() && !cargando && error == null) item(content = V.sinDocumentos)
            // Tapping a card hands the document to alAbrir, which sets abierto in DocumentosScreen
            // so the detail replaces the list.
            items(docs.size, KeyedItemLookup({ it.id }, docs), ContentTypeLookup(DocumentoItemsNullContentType, docs)) { i ->
                TarjetaDocumento(docs[i]) { alAbrir(docs[i]) }
            }
            // This trailing row shows both on the first load and while a further page loads
            // beneath the current rows.
            if (cargando) item(content = V.cargandoDocumentos)
        }
    }
}

@Composable
private fun TarjetaDocumento(d: ApiVentas.Documento, alTocar: () -> Unit) {
    Tarjeta(onClick = alTocar, padding = 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconoInsignia(Icons.AutoMirrored.Filled.ReceiptLong, colorEstado(d.estado), 42.dp)
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text("${d.tipo} · ${fechaSimple(d.fecha)}", color = Paleta.texto, fontWeight = FontWeight.Bold, maxLines = 1)
                Text(d.cliente.ifBlank { "Sin cliente" }, color = Paleta.texto, fontSize = 13.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(nombreOrigen(d.origen), color = Paleta.tenue, fontSize = 12.sp)
            }
            Column(horizontalAlignment = Alignment.End) {
                Etiqueta(ApiVentas.nombreEstado(d.estado), colorEstado(d.estado))
                Text(dinero(d.total), color = Paleta.texto, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
            }
        }
    }
}

/**
 * temporal marks a draft: only drafts get the confirm button, and the cancel button is hidden once
 * a document is "Cancelado". ocupado is a MutableState object, not a delegate, so the action
 * functions can receive it and write it.
 */
@Composable
private fun DetalleDocumento(d: ApiVentas.Documento, salir: () -> Unit, atras: () -> Unit, terminar: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var partidas by remember { mutableStateOf<List<ApiVentas.Partida>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var cancelar by remember { mutableStateOf(false) }
    val ocupado = remember { mutableStateOf(false) }
    val temporal = d.estado == "Borrador"

    // On failure partidas keeps its previous value, which is null on the first load, and the error
    // card offers a retry through this same function.
    suspend fun cargar() {
        try { partidas = ApiVentas.partidas(d.id); error = null }
        catch (e: SesionVencidaException) { salir() }
        catch (e: Exception) { error = e.message ?: "Sin conexión" }
    }
    // Keyed on the document id, so showing another document reloads its lines.
    LaunchedEffect(d.id) { cargar() }

    Column(Modifier.fillMaxSize()) {
        BarraModulo(d.tipo, atras)
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                Tarjeta {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(d.cliente.ifBlank { "Sin cliente" }, color = Paleta.texto, fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f))
                        Etiqueta(ApiVentas.nombreEstado(d.estado), colorEstado(d.estado))
                    }
                    // Blank parts are skipped before joining. With a blank RFC the line reads
                    // origin · date.
                    Text(listOf(d.rfc, nombreOrigen(d.origen), fechaSimple(d.fecha)).filter { it.isNotBlank() }.joinToString(" · "),
                        color = Paleta.tenue, fontSize = 12.sp)
                    // The CFDI line appears only when the document has a use of CFDI.
                    if (d.usoCfdi.isNotBlank()) Text("CFDI ${d.usoCfdi} · ${d.metodoPago} · ${d.formaPago}", color = Paleta.suave, fontSize = 13.sp)
                    Text("Subtotal ${dineroCompleto(d.subtotal)} · IVA ${dineroCompleto(d.iva)}", color = Paleta.suave, fontSize = 13.sp)
                    Text("Total ${dineroCompleto(d.total)}", color = Paleta.texto, fontWeight = FontWeight.Bold)
                }
            }
            if (temporal) item(content = V.avisoTemporal)
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton({ scope.launch { abrirPdfAccion(context, d) } }, Modifier.fillMaxWidth(), content = V.botonVerPdf)
                    // ocupado is set before the coroutine starts, so both buttons disable on this
                    // very click. The action receives terminar, the context and the flag.
                    if (temporal) Button({ ocupado.value = true; scope.launch { confirmarDocumentoAccion(d, terminar, context, ocupado) } },
                        Modifier.fillMaxWidth(), enabled = !ocupado.value, content = V.botonConfirmar)
                    // Cancelling first opens the confirmation dialog below. It is not sent from
                    // here.
                    if (d.estado != "Cancelado") OutlinedButton({ cancelar = true }, Modifier.fillMaxWidth(), enabled = !ocupado.value,
                        content = if (temporal) V.botonCancelarTemporal else V.botonCancelarDocumento)
                }
            }
            item(content = V.tituloPartidas)
            error?.let { item { TarjetaError(it) { scope.launch { cargar() } } } }
            val p = partidas
            // null with no error shows the loading row, null with an error shows only the error
            // card, and an empty list shows no rows.
            if (p == null) { if (error == null) item(content = V.cargandoPartidas) }
            else items(p.size, contentType = ContentTypeLookup(NullItemContentType, p)) { i ->
                Tarjeta(padding = 12.dp) {
                    Text(p[i].articulo, color = Paleta.texto, fontWeight = FontWeight.SemiBold)
                    Text("${numero(p[i].cantidad)} × ${dineroCompleto(p[i].precio)} · ${p[i].impuesto}", color = Paleta.tenue, fontSize = 12.sp)
                }
            }
        }
    }

    // Confirming closes the dialog, sets ocupado and launches the cancel action with the same
    // arguments as the confirm action.
    if (cancelar) AlertDialog(
        onDismissRequest = { cancelar = false },
        confirmButton = {
            TextButton({ cancelar = false; ocupado.value = true; scope.launch { cancelarDocumentoAccion(d, terminar, context, ocupado) } },
                content = V.botonSiCancelar)
        },
        dismissButton = { TextButton({ cancelar = false }, content = V.botonNoCancelar) },
        title = { Text("¿Cancelar ${d.tipo.lowercase()}?") },
        containerColor = Paleta.superficie,
    )
}

/**
 * Form for a new document. Its defaults are the forced type or "Remisión", use "G03", the first
 * METODOS and FORMAS entries, and state "Borrador". The fields crearDocumento needs are
 * MutableState objects passed whole, so the call can write error and enviando back.
 */
@Composable
private fun NuevoDocumento(tipoForzado: String, elegirTipo: Boolean, salir: () -> Unit, cerrar: () -> Unit, alCrear: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val tipo = remember { mutableStateOf(tipoForzado.ifBlank { "Remisión" }) }
    val uso = remember { mutableStateOf("G03") }
    val metodo = remember { mutableStateOf(ApiVentas.METODOS[0].first) }
    val forma = remember { mutableStateOf(ApiVentas.FORMAS[0].first) }
    val partidas = remember { mutableStateOf<List<ApiVentas.NuevaPartida>>(emptyList()) }
    val estado = remember { mutableStateOf("Borrador") }
    val siniestro = remember { mutableStateOf<ApiVentas.SiniestroFactura?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val enviando = remember { mutableStateOf(false) }
    var porSiniestro by remember { mutableStateOf(false) }
    var cliente by remember { mutableStateOf<ApiVentas.Cliente?>(null) }
    var selector by remember { mutableStateOf("") }   // "cliente", "siniestro", "articulo" · "" = cerrado
    var clientes by remember { mutableStateOf<List<ApiVentas.Cliente>>(emptyList()) }
    var siniestros by remember { mutableStateOf<List<ApiVentas.SiniestroFactura>>(emptyList()) }
    var articulos by remember { mutableStateOf<List<ApiVentas.Articulo>>(emptyList()) }
    var usos by remember { mutableStateOf<List<ApiVentas.Opcion>>(emptyList()) }
    var regimenes by remember { mutableStateOf<List<ApiVentas.Opcion>>(emptyList()) }
    // Recomputed on each composition from tipo, so switching the type shows or hides the CFDI and
    // claim parts at once.
    val factura = tipo.value == "Factura"
    val f = siniestro.value
    // Kept out here so the form comes back where it was after a selector.
    val lista = rememberLazyListState()

    // The five catalogs load in sequence once. The first failure stops the rest, leaving the later
    // lists empty and showing the message in the form.
    LaunchedEffect(Unit) {
        try {
            clientes = ApiVentas.clientes(); articulos = ApiVentas.articulos()
            siniestros = ApiVentas.siniestros("", ""); usos = ApiVentas.usosCfdi(); regimenes = ApiVentas.regimenes()
        } catch (e: SesionVencidaException) { salir() }
        catch (e: Exception) { error.value = e.message ?: "Sin conexión" }
    }

    // A non-blank selector replaces the whole form with the picker. Each choice casts back from
    // Any? to its own type and sets selector to "" to return.
    when (selector) {
        "cliente" -> SelectorBuscable("Cliente", clientes, { (it as ApiVentas.Cliente).let { c -> "${c.nombre} · ${c.rfc}" } },
            { (it as ApiVentas.Cliente).id }, { cliente = it as ApiVentas.Cliente; selector = "" }) { selector = "" }
        "siniestro" -> SelectorBuscable("Siniestro", siniestros,
            { (it as ApiVentas.SiniestroFactura).let { s -> "${s.siniestro} · ${s.asegurado} · ${s.aseguradora}" } },
            { (it as ApiVentas.SiniestroFactura).id }, { siniestro.value = it as ApiVentas.SiniestroFactura; selector = "" }) { selector = "" }
        "articulo" -> SelectorBuscable("Artículo", articulos,
            { (it as ApiVentas.Articulo).let { a -> "${a.nombre} · ${a.codigo} · ${dineroCompleto(a.precio)}" } },
            { (it as ApiVentas.Articulo).id }, {
                // Each pick appends a new line with quantity 1 and the catalog price, so picking
                // the same article twice gives two lines.
                val a = it as ApiVentas.Articulo
                partidas.value = partidas.value + ApiVentas.NuevaPartida(a, 1.0, a.precio); selector = ""
            }) { selector = "" }
        else -> Column(Modifier.fillMaxSize()) {
            BarraModulo("Nuevo documento", cerrar)
            LazyColumn(Modifier.fillMaxSize(), lista, contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item {
                    SeccionFormulario("Documento") {
                        // The type can be changed only when the module allows it. Otherwise
                        // tipoForzado, or "Remisión", stays.
                        if (elegirTipo) CampoSelector("Tipo", ApiVentas.TIPOS.map { it to it }, tipo.value, { tipo.value = it }, placeholder = null)
                        // The stored value "Borrador" is shown as "Temporal".
                        CampoSelector("Estado", listOf("Borrador" to "Temporal", "Confirmado" to "Confirmado"), estado.value,
                            { estado.value = it }, placeholder = null)
                        if (factura) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            FilterChip(!porSiniestro, { porSiniestro = false }, { Text("Cliente externo") })
                            FilterChip(porSiniestro, { porSiniestro = true }, { Text("Por siniestro") })
                        }
                        // Only an invoice billed by claim picks a claim. Every other case picks a
                        // client. Switching chips keeps the other choice's value.
                        if (factura && porSiniestro) CampoElegir("Siniestro", f?.let { "${it.siniestro} · ${it.aseguradora}" }) { selector = "siniestro" }
                        else CampoElegir("Cliente", cliente?.nombre) { selector = "cliente" }
                    }
                }
                // The insurer billed for the claim needs its fiscal data before the invoice.
                if (factura && porSiniestro && f != null && f.cliente == null) item { FiscalAseguradora(siniestro, regimenes) }
                // The CFDI section appears only for an invoice. For other types uso, metodo and
                // forma keep their values but are not shown.
                if (factura) item {
                    SeccionFormulario("CFDI") {
                        CampoSelector("Uso de CFDI", usos.map { it.id to it.nombre }, uso.value, { uso.value = it }, placeholder = null)
                        CampoSelector("Método de pago", ApiVentas.METODOS, metodo.value, { metodo.value = it }, placeholder = null)
                        CampoSelector("Forma de pago", ApiVentas.FORMAS, forma.value, { forma.value = it }, placeholder = null)
                    }
                }
                item { SeccionTitulo("Partidas") { TextButton({ selector = "articulo" }, content = V.botonAgregarPartida) } }
                if (partidas.value.isEmpty()) item(content = V.sinPartidas)
                // Rows are addressed by index. Removing one shifts the rows after it, and cambiar
                // and the remove button capture the index of their composition.
                items(partidas.value.size) { i ->
                    val p = partidas.value[i]
                    // Replaces the line at index i with the edited copy in a new list, so the
                    // state change is seen.
                    val cambiar = { n: ApiVentas.NuevaPartida -> partidas.value = partidas.value.toMutableList().also { it[i] = n } }
                    Tarjeta(padding = 12.dp) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(p.articulo.nombre, color = Paleta.texto, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                            IconButton({ partidas.value = partidas.value.filterIndexed { j, _ -> j != i } }, content = V.iconoQuitarPartida)
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            CampoNumero("Cantidad", p.cantidad, Modifier.weight(1f)) { cambiar(p.copy(cantidad = it)) }
                            CampoNumero("Precio", p.precio, Modifier.weight(1f)) { cambiar(p.copy(precio = it)) }
                        }
                    }
                }
                item {
                    // For each line the subtotal adds quantity × price, and IVA adds the same
                    // times the article's tax rate. With 2 × 100 and a rate of 0.16, the subtotal
                    // is 200, IVA 32 and the total 232.
                    val subtotal = partidas.value.sumOf { it.cantidad * it.precio }
                    val iva = partidas.value.sumOf { it.cantidad * it.precio * ApiVentas.tasa(it.articulo.impuesto) }
                    Text("Subtotal ${dineroCompleto(subtotal)} · IVA ${dineroCompleto(iva)} · Total ${dineroCompleto(subtotal + iva)}",
                        color = Paleta.texto, fontWeight = FontWeight.SemiBold)
                }
                error.value?.let { item { Text(it, color = Paleta.rojo, fontSize = 13.sp) } }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(cerrar, Modifier.weight(1f), content = V.botonCancelarDocumentoNuevo)
                        Button({
                            // enviando and error are reset before the coroutine starts, so the
                            // button disables at once and an old message disappears.
                            enviando.value = true; error.value = null
                            scope.launch {
                                // The first argument is true only for an invoice billed by claim,
                                // which tells crearDocumento whether the claim or the client
                                // applies.
                                crearDocumento(factura && porSiniestro, cliente, tipo, uso, metodo, forma, partidas, estado,
                                    siniestro, alCrear, error, enviando)
                            }
                        }, Modifier.weight(1f), enabled = !enviando.value) { Text("Crear") }
                    }
                }
            }
        }
    }
}

/** Campo de un número; lo escrito se conserva mientras no cambie el valor (p. ej. "1." o vacío). */
@Composable
private fun CampoNumero(etiqueta: String, valor: Double, modifier: Modifier, alCambiar: (Double) -> Unit) {
    // The text is re-created only when valor changes. Input that parses to the same number, such
    // as "1." for 1, or input that doesn't parse, such as "", stays as typed and doesn't call
    // alCambiar.
    var texto by remember(valor) { mutableStateOf(numero(valor)) }
    CampoTexto(etiqueta, texto, { texto = it; it.toDoubleOrNull()?.let(alCambiar) }, modifier, tecladoEspecial = KeyboardType.Decimal)
}

/** Campo que se toca para elegir con el [SelectorBuscable]. */
@Composable
private fun CampoElegir(etiqueta: String, valor: String?, alTocar: () -> Unit) {
    Tarjeta(onClick = alTocar, color = Paleta.elevada, padding = 12.dp) {
        Text(etiqueta, color = Paleta.tenue, fontSize = 12.sp)
        // A null value shows the prompt "Elegir…".
        Text(valor ?: "Elegir…", color = Paleta.texto)
    }
}

/** Captura los datos fiscales de la aseguradora del siniestro elegido. */
@Composable
private fun FiscalAseguradora(siniestro: MutableState<ApiVentas.SiniestroFactura?>, regimenes: List<ApiVentas.Opcion>) {
    // Requires a chosen claim. The form composes this only when siniestro is non-null and has no
    // cliente.
    val f = siniestro.value!!
    val scope = rememberCoroutineScope()
    // Only the business name is re-seeded when another claim is chosen. RFC, postal code and
    // regime are remembered without a key and carry over.
    val nombre = remember(f.id) { mutableStateOf(f.aseguradora) }
    val rfc = remember { mutableStateOf("") }
    val cp = remember { mutableStateOf("") }
    val regimen = remember { mutableStateOf("601") }
    val err = remember { mutableStateOf<String?>(null) }
    val guardando = remember { mutableStateOf(false) }
    SeccionFormulario("Datos fiscales de ${f.aseguradora}") {
        Text("La aseguradora no tiene datos fiscales; captúralos para facturarle.", color = Paleta.ambar, fontSize = 12.sp)
        CampoTexto("Razón social", nombre.value, { nombre.value = it }, obligatorio = true)
        CampoTexto("RFC", rfc.value, { rfc.value = it }, maximo = 13, mayusculas = true)
        CampoTexto("Código postal", cp.value, { cp.value = it }, maximo = 5, tecladoEspecial = KeyboardType.Number)
        CampoSelector("Régimen fiscal", regimenes.map { it.id to it.nombre }, regimen.value, { regimen.value = it })
        err.value?.let { Text(it, color = Paleta.rojo, fontSize = 13.sp) }
        Button({
            guardando.value = true
            // The first argument writes a copy of the claim, with cliente set to its argument,
            // into siniestro. Once cliente is non-null, the form's condition drops this section.
            scope.launch { guardarFiscalAseguradora({ siniestro.value = f.copy(cliente = it) }, f, nombre, rfc, cp, regimen, err, guardando) }
        }, enabled = !guardando.value) { Text("Guardar datos fiscales") }
    }
}

/** Lista con búsqueda para elegir una de las [opciones]; [clave] distingue cada una. */
@Composable
private fun SelectorBuscable(
    titulo: String, opciones: List<Any?>, texto: (Any?) -> String, clave: (Any?) -> Any,
    elegir: (Any?) -> Unit, cerrar: () -> Unit,
) {
    var q by remember { mutableStateOf("") }
    // Recomputed on each composition: an option is kept when its display text contains the trimmed
    // query, ignoring case. A blank query keeps every option.
    val filtradas = opciones.filter { texto(it).contains(q.trim(), ignoreCase = true) }
    BackHandler(onBack = cerrar)
    Column(Modifier.fillMaxSize()) {
        BarraModulo(titulo, cerrar) { TextButton(cerrar, content = V.botonCerrar) }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                OutlinedTextField(q, { q = it }, Modifier.fillMaxWidth(), singleLine = true,
                    label = V.etiquetaBuscar, leadingIcon = V.iconoBuscar, shape = RoundedCornerShape(16.dp))
            }
            // The keys come from clave, so two options with the same key cannot be shown together.
            items(filtradas.size, SelectorBuscableKey(clave, filtradas), SelectorBuscableContentType(SelectorBuscableDefaultContentType, filtradas)) { i ->
                Tarjeta(onClick = SelectorBuscableElegirAccion(elegir, filtradas[i]), padding = 14.dp) {
                    Text(texto(filtradas[i]), color = Paleta.texto, fontSize = 14.sp)
                }
            }
        }
    }
}
