/*
 * Shows the claims section as one of three screens picked by state: a filterable, paged list, a
 * detail view and a form. SiniestrosScreen decides which screen to draw. The list's callbacks set
 * an open id or a form request, and leaving the detail or saving in the form bumps a counter that
 * the list uses as a reload key. ListaSiniestros keeps search text, status and year filters,
 * fetches pages from ApiSiniestros into one growing row list, and asks for the next page as the
 * user scrolls near the end.
 */
package com.quadarix.siniestros.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quadarix.siniestros.net.ApiSiniestros
import com.quadarix.siniestros.net.SesionVencidaException

import java.time.LocalDate

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ═════════════════════════════════════ LISTA ═════════════════════════════════════

// Color del punto/insignia según el código de estatus de seguimiento.
fun colorEstatus(codigo: String): Color = when (codigo) {
    "01ME" -> Paleta.tenue
    "02CT" -> Paleta.cian
    "03AA" -> Paleta.violeta
    "03PR" -> Paleta.violeta
    "04CL" -> Paleta.ambar
    "05FI" -> Paleta.ambar
    "06FA" -> Paleta.naranja
    "07CO" -> Paleta.rojo
    "08PA" -> Paleta.verde
    else -> Paleta.tenue
}

// Todo en minúsculas con la inicial en mayúscula: "EN ESPERA" → "En espera".
fun nombreBonito(s: String): String =
    s.lowercase().replaceFirstChar { it.uppercase() }

// ─── Estado de navegación de esta sección (lista → detalle → formulario) ────
@Composable
fun SiniestrosScreen(salir: () -> Unit) {
    // Only this value uses rememberSaveable, so the open detail survives activity recreation,
    // while an open form and the reload counter start over.
    var idAbierto by rememberSaveableInt()   // id del siniestro en detalle (0 = lista)
    var editarId by remember { mutableStateOf<Int?>(null) }   // fila → editar · -1 → nuevo · null = sin formulario
    // Passed to the list as recarga, where it is a LaunchedEffect key, so any change reruns both
    // the page-0 load and the year fetch.
    var alta by remember { mutableIntStateOf(0) }        // cambia tras cada alta/edición o al volver del detalle → la lista recarga sola

    // The form wins over everything: while editarId is non-null it is drawn whatever idAbierto
    // holds, and the elvis branch runs only when editarId is null.
    editarId?.let { idEditar ->
        // Atrás → vuelve al detalle (si veníamos de editar uno) o a la lista (si era nuevo).
        BackHandler { editarId = null }
        // The sentinel -1 becomes a null id. When alCerrar gets an id, that record's detail opens
        // (saving a new claim that comes back as 57 shows detail 57). When it gets null, only the
        // form closes, which falls back to the detail if idAbierto > 0, else to the list.
        SiniestroFormScreen(
            id = if (idEditar > 0) idEditar else null,
            salir = salir,
            alCerrar = { nuevoId ->
                editarId = null
                if (nuevoId != null) { idAbierto = nuevoId; alta++ }
            },
        )
    } ?: if (idAbierto > 0) {
        // Back and the atras callback do the same thing: return to the list and bump alta so it
        // reloads.
        BackHandler { idAbierto = 0; alta++ }
        // alEditar passes the open id as editarId, so closing the form without a new id lands back
        // on this same detail.
        SiniestroDetalleScreen(
            id = idAbierto,
            salir = salir,
            atras = { idAbierto = 0; alta++ },
            alEditar = { editarId = idAbierto },
        )
    } else {
        // alNuevo stores -1, the value the form branch reads as "create a new record".
        ListaSiniestros(
            recarga = alta,
            salir = salir,
            alAbrir = { idAbierto = it },
            alNuevo = { editarId = -1 },
        )
    }
}

/**
 * Wraps a saveable MutableIntState so the caller can delegate to it with `by`.
 */
@Composable private fun rememberSaveableInt() = rememberSaveable { mutableIntStateOf(0) }

@Composable
private fun ListaSiniestros(
    recarga: Int, salir: () -> Unit,
    alAbrir: (Int) -> Unit, alNuevo: () -> Unit,
) {
    // Used only to relaunch a load from the error card's retry action, outside any LaunchedEffect.
    val scope = rememberCoroutineScope()
    var busqueda by remember { mutableStateOf("") }
    var estatus by remember { mutableStateOf("") }                       // "" = todos
    // Read once on first composition; remember has no keys, so it is not refreshed while the
    // screen stays composed.
    val anioActual = remember { LocalDate.now().year }
    var anio by remember { mutableIntStateOf(anioActual) }    // 0 = Todos · default: año en curso
    var anios by remember { mutableStateOf<List<ApiSiniestros.Anio>>(emptyList()) }
    var catalogo by remember { mutableStateOf<List<ApiSiniestros.Estatus>>(emptyList()) }
    var filas by remember { mutableStateOf<List<ApiSiniestros.Fila>>(emptyList()) }
    var total by remember { mutableIntStateOf(0) }
    // Number of the last page that loaded successfully. A failed next page leaves it unchanged, so
    // the next attempt asks for the same page again.
    var pagina by remember { mutableIntStateOf(0) }
    var cargando by remember { mutableStateOf(false) }
    var hayMas by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val lista = rememberLazyListState()

    // Fetches page pag with the current filters. Page 0 replaces the rows and later pages append
    // to them. An expired session calls salir, and any other failure stores its message, or "Sin
    // conexión" when the message is null.
    suspend fun cargar(pag: Int) {
        cargando = true
        // Snapshot of the filters taken before the suspending call, compared again once it
        // returns.
        val filtro = listOf(busqueda, estatus, anio)
        try {
            val r = ApiSiniestros.lista(busqueda, estatus, pag, anio)
            // A page asked for under filters that have changed since is dropped; the load of the new
            // filters' first page, under way or done, clears the spinner.
            if (filtro != listOf(busqueda, estatus, anio)) return
            // For example, page 0 with 20 rows replaces the list, and page 1 with 20 more brings
            // it to 40.
            filas = if (pag == 0) r.filas else filas + r.filas
            catalogo = r.estatus; total = r.total; hayMas = r.hayMas; pagina = pag; error = null
        } catch (e: SesionVencidaException) { salir() }
        // A load cancelled by new filters or by scrolling is no error: it only clears the spinner.
        catch (e: CancellationException) { cargando = false; throw e }
        catch (e: Exception) { error = e.message ?: "Sin conexión" }
        // Reached after a success, after a non-cancellation error and after session expiry, but
        // not on the early return for stale filters.
        cargando = false
    }

    // Buscar / cambiar estatus / cambiar año → recarga desde la primera página (con un pequeño debounce al escribir).
    // También cuando cambia `recarga`.
    LaunchedEffect(busqueda, estatus, anio, recarga) {
        // The pause applies only while there is search text. Each keystroke changes a key, which
        // cancels the running effect, so typing "abc" quickly leads to a single load 400 ms after
        // the "c". Chip changes and clearing the text load at once.
        if (busqueda.isNotBlank()) delay(400)
        cargar(0)
    }

    // Años con actividad — para los chips de año.
    LaunchedEffect(recarga) {
        // Failures are ignored and the previous chips stay. If the server returns 2023 and 2022
        // while the current year is 2024, the list becomes 2024 (count 0), 2023, 2022.
        runCatching { ApiSiniestros.anios() }.onSuccess { lista ->
            // El año en curso siempre presente, aunque aún no tenga siniestros.
            anios = if (lista.any { a -> a.anio == anioActual }) lista else listOf(ApiSiniestros.Anio(anioActual, 0)) + lista
        }
    }

    // Scroll infinito: al acercarse al final, pide la siguiente página.
    val alFinal by remember { derivedStateOf { (lista.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) >= lista.layoutInfo.totalItemsCount - 4 } }
    // totalItemsCount counts the header, search and chip items along with the rows. With 30 items,
    // a last visible index of 26 gives 26 >= 26, so alFinal is true. The check runs only when
    // alFinal or hayMas changes, and it is skipped while a load is running.
    LaunchedEffect(alFinal, hayMas) { if (alFinal && hayMas && !cargando) cargar(pagina + 1) }

    // A Box, so the floating button is drawn over the list instead of taking space in it.
    Box(Modifier.fillMaxSize()) {
        // The larger bottom padding lets the last item scroll up above the floating button.
        LazyColumn(
            Modifier.fillMaxSize(), state = lista,
            contentPadding = PaddingValues(20.dp, 20.dp, 20.dp, 96.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // "%,d" groups thousands using the default locale, so 1234 in 2024 gives "1,234
            // activos en 2024", and a year of 0 drops the suffix.
            item { Encabezado("Siniestros", "${"%,d".format(total)} activos" + if (anio > 0) " en $anio" else "") }
            item {
                OutlinedTextField(value = busqueda, onValueChange = { busqueda = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Buscar folio, asegurado o ciudad") },
                    leadingIcon = { Icon(Icons.Filled.Search, null) },
                    trailingIcon = {
                        if (busqueda.isNotEmpty())
                            IconButton(onClick = { busqueda = "" }) { Icon(Icons.Filled.Close, "Limpiar") }
                    },
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp))
            }
            // Chips de año (por año con actividad + Todos).
            if (anios.isNotEmpty()) item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(anios.size) { i ->   // por índice — sin key
                        val a = anios[i]
                        // Choosing a year changes an effect key, so the list reloads from page 0.
                        FilterChip(selected = anio == a.anio, onClick = { anio = a.anio },
                            label = { Text("${a.anio}") }, shape = RoundedCornerShape(10.dp))
                    }
                    // Always placed after the year chips, and it sets 0, which means all years.
                    item { FilterChip(selected = anio == 0, onClick = { anio = 0 }, label = { Text("Todos") },
                        shape = RoundedCornerShape(10.dp),
                        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Paleta.cian, selectedLabelColor = Color.White)) }
                }
            }
            // Filtros por estatus (chips): solo los que tienen al menos un caso y un nombre con letras,
            // más el que esté seleccionado.
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    item {
                        FilterChip(selected = estatus == "", onClick = { estatus = "" },
                            label = { Text("Todos") }, shape = CircleShape,
                            colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Paleta.naranja, selectedLabelColor = Color(0xFF231403)))
                    }
                    // The selected status is kept even at zero cases, so its chip stays visible
                    // and can be switched off. The catalogue comes from the latest list response.
                    val estatusConTotal = catalogo.filter { (it.total > 0 && it.nombre.any(Char::isLetter)) || it.codigo == estatus }
                    items(estatusConTotal.size) { i ->   // por índice — sin key
                        val e = estatusConTotal[i]
                        FilterChip(selected = estatus == e.codigo, onClick = { estatus = e.codigo },
                            label = { Text(nombreBonito(e.nombre)) }, shape = CircleShape,
                            colors = FilterChipDefaults.filterChipColors(selectedContainerColor = colorEstatus(e.codigo), selectedLabelColor = Color(0xFF231403)))
                    }
                }
            }

            // Retry always restarts from page 0, whichever page failed.
            error?.let { msg -> item { TarjetaError(msg) { scope.launch { cargar(0) } } } }

            // The empty state appears only once loading has finished without an error, and the
            // hint appears only when there is search text.
            if (filas.isEmpty() && !cargando && error == null) {
                item {
                    EstadoVacio(Icons.Filled.SearchOff, "Sin resultados",
                        if (busqueda.isNotBlank()) "Prueba con otro número o nombre." else null)
                }
            }

            // Keyed by id, so ids must be unique across all loaded pages, because LazyColumn
            // rejects duplicate keys.
            items(filas.size, key = { filas[it].id }) { i ->
                TarjetaSiniestro(filas[i]) { alAbrir(filas[i].id) }
            }

            // Spinner row at the end of the list, visible during first loads and during next-page
            // loads.
            if (cargando) item { IndicadorCarga() }
        }

        // Botón flotante para un siniestro nuevo, visible aunque la lista esté vacía.
        ExtendedFloatingActionButton(
            text = { Text("Nuevo") }, icon = { Icon(Icons.Filled.Add, null) },
            onClick = alNuevo, modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp),
            containerColor = Paleta.naranja, contentColor = Color(0xFF231403),
        )
    }
}

/**
 * One result card: a status-coloured badge, the folio with the insured's name and the insurer or
 * city line, and on the right the status tag, the date and an optional deductible tag.
 */
@Composable
private fun TarjetaSiniestro(f: ApiSiniestros.Fila, alTocar: () -> Unit) {
    // A blank code gives the dim colour directly, which matches what colorEstatus returns for
    // codes it does not know.
    val color = if (f.codigo.isBlank()) Paleta.tenue else colorEstatus(f.codigo)
    Tarjeta(onClick = alTocar, padding = 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconoInsignia(Icons.Filled.Description, color, tamano = 42.dp)
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(f.folio, color = Paleta.texto, fontWeight = FontWeight.Bold, maxLines = 1)
                Text(f.asegurado.ifBlank { "Sin asegurado" }, color = Paleta.texto, fontSize = 13.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Only non-blank parts are joined, so insurer "X" with a blank city shows "X", and
                // two blank parts show an empty line.
                Text(listOfNotNull(f.aseguradora.takeIf { it.isNotBlank() }, f.ciudad.takeIf { it.isNotBlank() }).joinToString(" · "),
                    color = Paleta.tenue, fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Column(horizontalAlignment = Alignment.End) {
                Etiqueta(if (f.estatus.isBlank()) "Sin seguimiento" else nombreBonito(f.estatus), color)
                // A blank date is passed to fechaSimple as null, not as an empty string.
                Text(fechaSimple(f.fecha.ifBlank { null }), color = Paleta.tenue, fontSize = 11.sp,
                    modifier = Modifier.padding(top = 6.dp))
                if (f.deducible) Etiqueta("Deducible", Paleta.ambar, Modifier.padding(top = 4.dp))
            }
        }
    }
}
