/*
 * Shows one report chosen by `ruta`, with filters that fit that route, and renders the server's
 * answer as a scrolling list. One effect loads the dropdown options when the route changes. A
 * second effect re-runs the query whenever any filter or the retry counter changes, and writes the
 * outcome into `resultado`, `cargando` and `error`. The lazy column is rebuilt from those three
 * values: filters, then summary cards, a count line, an error card, a spinner, an empty state and
 * the rows. Each row is drawn by `FilaConsulta`.
 */
package com.quadarix.siniestros.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quadarix.siniestros.net.ApiConsultas
import com.quadarix.siniestros.net.SesionVencidaException

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/** Consultas del menú "Reportes": ruta del reporte y su título. */
val CONSULTAS = mapOf(
    "/reportes/estatus" to "Por estatus",
    "/reportes/montos" to "Por montos",
    "/reportes/fecha" to "Por fecha de estatus",
    "/reportes/pagos" to "Pagos por siniestro",
    "/reportes/compras" to "Compras por fecha",
    "/reportes/ventas" to "Ventas por fecha y cliente"
)

/**
 * The routes it recognises are the `CONSULTAS` keys. Any other route still runs the `ventas` query
 * and shows the title "Consulta".
 */
@Composable
fun ConsultaScreen(ruta: String, salir: () -> Unit, alVolver: () -> Unit) {
    // The filters all start as empty strings. The amount filters stay text until they are sent.
    // `remember` has no key here, so if `ruta` changes while this composable stays on screen, the
    // old filter values carry over.
    var estatus by remember { mutableStateOf("") }
    var aseguradora by remember { mutableStateOf("") }
    var cliente by remember { mutableStateOf("") }
    var minimo by remember { mutableStateOf("") }
    var maximo by remember { mutableStateOf("") }
    var desde by remember { mutableStateOf("") }
    var hasta by remember { mutableStateOf("") }
    var busqueda by remember { mutableStateOf("") }

    // These stay empty until the options effect fills them. Only one list is loaded per route, and
    // `pagos` and `compras` load none.
    var opcionesEstatus by remember { mutableStateOf<List<ApiConsultas.Opcion>>(emptyList()) }
    var opcionesAseguradora by remember { mutableStateOf<List<ApiConsultas.Opcion>>(emptyList()) }
    var opcionesCliente by remember { mutableStateOf<List<ApiConsultas.Opcion>>(emptyList()) }

    // This stays null until the first query succeeds. During later loads and failed queries, the
    // previous result stays on screen.
    var resultado by remember { mutableStateOf<ApiConsultas.Resultado?>(null) }
    var cargando by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Cualquier cambio reejecuta la consulta (también el reintento manual).
    var intentos by remember { mutableIntStateOf(0) }

    // Opciones de los desplegables, por tipo de reporte.
    LaunchedEffect(ruta) {
        // Any failure is swallowed here, so a dropdown whose options fail to load simply shows no
        // options.
        runCatching {
            when (ruta) {
                "/reportes/estatus", "/reportes/fecha" -> opcionesEstatus = ApiConsultas.estatus()
                "/reportes/montos" -> opcionesAseguradora = ApiConsultas.aseguradoras()
                "/reportes/ventas" -> opcionesCliente = ApiConsultas.clientes()
            }
        }
    }

    // Re-ejecuta la consulta con medio segundo de "amortiguador" para no
    // saturar al servidor escribiendo; si una búsqueda nueva llega antes, la
    // anterior se cancela sola.
    LaunchedEffect(
        estatus, aseguradora, cliente, minimo, maximo, desde, hasta, busqueda, intentos
    ) {
        // With minimum, maximum and search all blank, the query runs at once, which covers
        // selector and date changes. Otherwise it waits 500 ms. Each keystroke restarts the effect
        // and cancels the wait, so typing "150" quickly sends a single query. While an amount or
        // search is filled in, a selector change also waits.
        delay(if (minimo.isBlank() && maximo.isBlank() && busqueda.isBlank()) 0 else 500)
        // This is set only after the wait, so the spinner doesn't appear while the user is still
        // typing.
        cargando = true
        try {
            // Commas are stripped from the amounts, so "1,500.50" is sent as "1500.50". The `else`
            // branch catches `ventas` and any unrecognised route.
            resultado = when (ruta) {
                "/reportes/estatus" -> ApiConsultas.porEstatus(estatus)
                "/reportes/montos" -> ApiConsultas.porMontos(
                    aseguradora, minimo.replace(",", ""), maximo.replace(",", ""))
                "/reportes/fecha" -> ApiConsultas.porFecha(estatus, desde, hasta)
                "/reportes/pagos" -> ApiConsultas.pagos(busqueda, desde, hasta)
                "/reportes/compras" -> ApiConsultas.compras(desde, hasta)
                else -> ApiConsultas.ventas(desde, hasta, cliente)
            }
            // This is cleared only on success. After a failure, the error card shows above the
            // last good result.
            error = null
        } catch (e: SesionVencidaException) {
            // An expired session leaves the screen through `salir` instead of showing an error
            // card. The spinner is still cleared below.
            salir()
        } catch (e: CancellationException) {
            // Cancelled by a newer key change, whose query now loads: no error, and the spinner stays.
            throw e
        } catch (e: Exception) { error = e.message ?: "Sin conexión" }
        // Reached after success or either handled failure, so the spinner is cleared in both
        // paths; a cancelled query doesn't reach it.
        cargando = false
    }

    Column(Modifier.fillMaxSize()) {
        // The title comes from the route map.
        BarraModulo(CONSULTAS[ruta] ?: "Consulta", alVolver)

        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Filtros propios del reporte
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // `estatus` and `fecha` share the same status selector and option list. The
                    // option names are passed through `nombreBonito` for display, and the ids are
                    // what is sent.
                    if (ruta == "/reportes/estatus" || ruta == "/reportes/fecha") {
                        CampoSelector(
                            etiqueta = "Estatus",
                            opciones = opcionesEstatus.map { it.id to nombreBonito(it.nombre) },
                            valor = estatus, alCambiar = { estatus = it },
                            placeholder = "Todos")
                    }
                    // The montos route is the only one with an insurer selector and an amount
                    // range. The range is two equal-width fields side by side.
                    if (ruta == "/reportes/montos") {
                        CampoSelector(
                            etiqueta = "Aseguradora",
                            opciones = opcionesAseguradora.map { it.id to it.nombre },
                            valor = aseguradora, alCambiar = { aseguradora = it },
                            placeholder = "Todas")
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top) {
                            CampoTexto("Monto mínimo", minimo, { minimo = it },
                                Modifier.weight(1f), maximo = 15,
                                tecladoEspecial = KeyboardType.Decimal)
                            CampoTexto("Monto máximo", maximo, { maximo = it },
                                Modifier.weight(1f), maximo = 15,
                                tecladoEspecial = KeyboardType.Decimal)
                        }
                    }
                    // The ventas route is the only one with a client filter.
                    if (ruta == "/reportes/ventas") {
                        CampoSelector(
                            etiqueta = "Cliente",
                            opciones = opcionesCliente.map { it.id to it.nombre },
                            valor = cliente, alCambiar = { cliente = it },
                            placeholder = "Todos")
                    }
                    // Free-text search is used only by `pagos`. Its text also triggers the 500 ms
                    // wait.
                    if (ruta == "/reportes/pagos") {
                        OutlinedTextField(
                            value = busqueda, onValueChange = { busqueda = it },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = { Text("IMEI o descripción") },
                            leadingIcon = { Icon(Icons.Filled.Search, null) },
                            singleLine = true, shape = RoundedCornerShape(16.dp))
                    }
                    // Rango de fechas en todos los reportes salvo estatus y montos.
                    if (ruta !in setOf("/reportes/estatus", "/reportes/montos")) {
                        // The "Desde" and "Hasta" fields share the row equally. Their raw strings
                        // are passed straight to the query.
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top) {
                            CampoFecha("Desde", desde, { desde = it }, Modifier.weight(1f))
                            CampoFecha("Hasta", hasta, { hasta = it }, Modifier.weight(1f))
                        }
                    }
                }
            }

            // Tarjetas resumen, arriba de la lista
            resultado?.let { res ->
                if (res.resumen.isNotEmpty()) {
                    item {
                        // Each summary pair gets an equal-width card. The first one uses the
                        // payments icon and green, and every other card uses the receipt icon and
                        // cyan.
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top) {
                            res.resumen.forEachIndexed { i, (titulo, monto) ->
                                Kpi(titulo, monto, if (i == 0) Icons.Filled.Payments
                                else Icons.Filled.ReceiptLong,
                                    if (i == 0) Paleta.verde else Paleta.cian,
                                    Modifier.weight(1f))
                            }
                        }
                    }
                }
            }

            resultado?.let { res ->
                item {
                    // The server can send fewer rows than `total`. For example, 200 rows out of
                    // 1534 reads "Mostrando 200 de 1,534 …". The grouping separator follows the
                    // device's default locale.
                    Text(
                        if (res.filas.size < res.total)
                            "Mostrando ${"%,d".format(res.filas.size)} de " +
                                "${"%,d".format(res.total)} · afina los filtros para ver el resto"
                        else "${"%,d".format(res.total)} resultados",
                        color = Paleta.tenue, fontSize = 13.sp)
                }
            }

            // Retrying bumps `intentos`, one of the query effect's keys, so the same filters are
            // queried again.
            error?.let { mensaje -> item { TarjetaError(mensaje) { intentos++ } } }

            // The spinner is placed above the rows, so the previous rows stay visible while a new
            // query loads.
            if (cargando) item { IndicadorCarga() }

            resultado?.let { res ->
                if (res.filas.isEmpty() && !cargando) item {
                    EstadoVacio(Icons.Filled.SearchOff, "Sin resultados", "Ajusta los filtros para buscar de nuevo")
                }
                items(res.filas) { fila -> FilaConsulta(fila) }
            }
        }
    }
}

/** Tarjeta genérica compartida por las seis consultas del menú Reportes. */
@Composable
private fun FilaConsulta(fila: ApiConsultas.Fila) {
    // The text on the left takes the remaining width. The right column holds the label, the value
    // and the date, each shown only when present.
    Tarjeta(padding = 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A blank title shows a dash, so the card never has an empty first line.
                Text(fila.titulo.ifBlank { "—" }, color = Paleta.texto,
                    fontWeight = FontWeight.Bold, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
                if (fila.subtitulo.isNotBlank()) {
                    Text(fila.subtitulo, color = Paleta.tenue, fontSize = 12.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                if (fila.detalle.isNotBlank()) {
                    Text(fila.detalle, color = Paleta.tenue, fontSize = 12.sp,
                        maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
            Spacer(Modifier.width(10.dp))
            Column(horizontalAlignment = Alignment.End) {
                if (fila.etiqueta.isNotBlank()) {
                    // The label's text comes from `etiqueta`, but its colour comes from `codigo`.
                    Etiqueta(nombreBonito(fila.etiqueta), colorEstatus(fila.codigo))
                }
                if (fila.valor.isNotBlank()) {
                    // A row with `alerta` set shows its value in red. The value gets smaller when
                    // it sits under a label.
                    Text(fila.valor,
                        color = if (fila.alerta) Paleta.rojo else Paleta.texto,
                        fontSize = if (fila.etiqueta.isNotBlank()) 12.sp else 14.sp,
                        fontWeight = FontWeight.Bold)
                }
                // When `fecha` is null, no date line is shown. A string longer than 10 characters
                // is formatted with `fechaHora`, and a shorter one with `fechaSimple`.
                fila.fecha?.let {
                    Text(
                        if (it.length > 10) fechaHora(it) else fechaSimple(it),
                        color = Paleta.tenue, fontSize = 11.sp)
                }
            }
        }
    }
}
