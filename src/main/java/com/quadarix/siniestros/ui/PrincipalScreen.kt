/*
 * Builds the administrator's main screen: a bottom bar with Inicio, Módulos and, only when the
 * user's access list includes "/siniestros", a Siniestros tab. Principal keeps two pieces of
 * state, the active tab key and the route of the open module, and maps them in one `when` to the
 * screen to draw. Inicio is a dashboard that loads ApiOficina.resumen() on entry, every two
 * minutes and on pull-to-refresh, and turns a SesionVencidaException into a call to salir. Módulos
 * lists the user's modules minus those in DE_VEHICULOS, grouped by their group; only routes in
 * NATIVOS can be tapped. A tap sets the open route, or switches to the Siniestros tab for the
 * three claim-related routes.
 */
package com.quadarix.siniestros.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material.icons.filled.RequestQuote
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SpaceDashboard
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.SpaceDashboard
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadarix.siniestros.net.Accesos
import com.quadarix.siniestros.net.Api
import com.quadarix.siniestros.net.ApiOficina
import com.quadarix.siniestros.net.ModuloAdmin
import com.quadarix.siniestros.net.SesionVencidaException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Módulos del sistema de vehículos: no se muestran en esta app.
private val DE_VEHICULOS = setOf(
    "/flota", "/choferes", "/vehiculos", "/apps", "/choferes/licencias",
    "/ruta", "/rutas/gestion", "/rutas/mobile",
)

// Módulos que la app ya lleva.
private val NATIVOS = setOf(
    "/", "/siniestros", "/seguimiento", "/fotografico", "/cxc", "/montos",
    /* los catalogos */ "/aseguradoras", "/estatus",
) + CONSULTAS.keys + setOf("/ventas", "/remisiones", "/facturas", "/clientes")

/**
 * Inicio del administrador: barra inferior (Inicio · Siniestros · Módulos).
 * “Módulos” lista los módulos menos los de vehículos y abre el módulo al
 * tocarlo (listo / en preparación).
 */
@Composable
fun Principal(accesos: Accesos, salir: () -> Unit) {
    // Set of the routes the user may access, used both to decide which tabs exist and as the route
    // set passed to the dashboard.
    val claves = accesos.modulos.map { it.ruta }.toSet()

    // Inicio y Módulos son de todos; Siniestros sólo se ofrece a quien tenga
    // su módulo.
    val tabs = buildList {
        // The tab keys built here ("inicio", "siniestros", "modulos") must match the strings
        // compared in the `when (tab)` below; any unknown key falls into the Módulos branch.
        add(Pestana("inicio", "Inicio", Icons.Outlined.SpaceDashboard,
            Icons.Filled.SpaceDashboard))
        // With no "/siniestros" route the bar has two items, Inicio and Módulos, and the
        // Siniestros tab button is not offered.
        if ("/siniestros" in claves)
            add(Pestana("siniestros", "Siniestros", Icons.Outlined.FolderOpen,
                Icons.Filled.FolderOpen))
        // Módulos is always last, so with three tabs the order is Inicio, Siniestros, Módulos.
        add(Pestana("modulos", "Módulos", Icons.Outlined.GridView, Icons.Filled.GridView))
    }

    // Pestaña activa y catálogo abierto en Módulos (null = en la lista).
    // Se guardan con rememberSaveable para que no se pierdan al rotar.
    var tab by rememberSaveable { mutableStateOf("inicio") }
    // Kept as a MutableState object rather than a delegated var so that the many onVolver lambdas
    // below can each reset it through `.value`; null means the module list is shown.
    val catalogoAbierto = rememberSaveable { mutableStateOf<String?>(null) }

    // Scroll de Módulos, para volver a la misma altura.
    val scrollCatalogo    = rememberLazyListState()

    // Atrás del sistema: si hay un catálogo abierto, lo cierra.
    BackHandler(enabled = catalogoAbierto.value != null && tab == "modulos") {
        // Only fires on the Módulos tab with a route open; in every other case the system back
        // goes to the default handler.
        catalogoAbierto.value = null
    }

    // Status-bar insets only are applied as content insets; the bottom is taken by the navigation
    // bar inside the Scaffold.
    Scaffold(
        containerColor = Paleta.fondo,
        contentWindowInsets = WindowInsets.statusBars,
        bottomBar = {
            NavigationBar(
                containerColor = Paleta.superficie,
                tonalElevation = 0.dp,
            ) {
                // One NavigationBarItem per entry in tabs, so the bar has two or three items
                // depending on access.
                tabs.forEach { t ->
                    val sel = tab == t.clave
                    // Selection is derived from the tab key each recomposition; the filled icon is
                    // shown only on the selected item.
                    NavigationBarItem(
                        selected = sel,
                        onClick = {
                            if (tab == t.clave) {
                                // Tapping the Módulos tab while already on it closes any open
                                // module and returns to the list; tapping another tab keeps the
                                // open route, so coming back to Módulos reopens it.
                                catalogoAbierto.value = null   // tocar la pestaña activa = volver a su raíz
                            }
                            tab = t.clave
                        },
                        icon = { Icon(if (sel) t.activo else t.icono, t.titulo) },
                        label = { Text(t.titulo, fontSize = 12.sp) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = Paleta.naranja,
                            selectedTextColor = Paleta.naranja,
                            indicatorColor    = Paleta.naranja.copy(alpha = 0.16f),
                            unselectedIconColor = Paleta.tenue,
                            unselectedTextColor = Paleta.tenue,
                        ),
                    )
                }
            }
        },
    ) { pad ->
        Box(modifier = Modifier
            .fillMaxSize()
            .padding(pad)
            .fondoSinister()) {
            // Inicio and Siniestros ignore catalogoAbierto; only the Módulos branch reads it.
            when (tab) {
                // Inicio = tablero (KPIs, gráfica y recientes). Pull-to-refresh
                // y auto-refresco lo manejan internamente.
                "inicio" -> TableroOficina(
                    rutas = claves,
                    salir = salir,
                    irA = { tab = it },
                )
                // Siniestros: la lista de siniestros.
                "siniestros" -> SiniestrosScreen(
                    salir = salir,
                )

                // Módulos: lista por defecto o el editor del catálogo abierto.
                else -> when {
                    // Branches are tested in order, so the fixed routes above the CONSULTAS check
                    // win if a CONSULTAS key ever equals one of them; every subscreen gets an
                    // onVolver or alVolver that clears the route to show the list again.
                    catalogoAbierto.value == "/cxc" -> CobranzaScreen(
                        salir = salir, onVolver = { catalogoAbierto.value = null },
                    )
                    catalogoAbierto.value == "/montos" -> MontosScreen(
                        salir = salir, onVolver = { catalogoAbierto.value = null },
                    )
                    catalogoAbierto.value == "/aseguradoras" -> CatalogoScreen(
                        titulo = "Aseguradoras", editable = false, salir = salir,
                        onVolver = { catalogoAbierto.value = null },
                    )
                    catalogoAbierto.value == "/estatus" -> CatalogoScreen(
                        titulo = "Catálogo de estatus", editable = true, salir = salir,
                        onVolver = { catalogoAbierto.value = null },
                    )
                    // Subpantalla del explorador de consultas.
                    catalogoAbierto.value in CONSULTAS -> ConsultaScreen(
                        ruta = catalogoAbierto.value!!, salir = salir,
                        alVolver = { catalogoAbierto.value = null },
                    )
                    // Ventas = Remisiones + Facturas en un solo módulo.
                    catalogoAbierto.value == "/ventas" -> DocumentosScreen(
                        tipoForzado = "", salir = salir,
                        onVolver = { catalogoAbierto.value = null },
                        true,
                    )
                    // Remisiones and Facturas open the same DocumentosScreen, differing only in
                    // the forced type string.
                    catalogoAbierto.value == "/remisiones" -> DocumentosScreen(
                        tipoForzado = "Remisión", salir = salir,
                        onVolver = { catalogoAbierto.value = null },
                    )
                    // Same screen as Remisiones with the type forced to "Factura".
                    catalogoAbierto.value == "/facturas" -> DocumentosScreen(
                        tipoForzado = "Factura", salir = salir,
                        onVolver = { catalogoAbierto.value = null },
                    )
                    // Any route not matched above, including null, falls through to the
                    // ModulosScreen list.
                    catalogoAbierto.value == "/clientes" -> ClientesScreen(
                        salir = salir, onVolver = { catalogoAbierto.value = null },
                    )
                    else -> ModulosScreen(
                        accesos = accesos,
                        salir = salir,
                        lista = scrollCatalogo,
                        abrir = { ruta ->
                            // Siniestros / Seguimiento / Fotográfico son la misma
                            // familia: se navega a la pestaña Siniestros.
                            if (ruta in setOf("/siniestros", "/seguimiento", "/fotografico")) {
                                // These three routes do not set catalogoAbierto, so the Módulos
                                // tab stays on its list when the user later returns to it.
                                tab = "siniestros"
                            } else {
                                // The route set here must have a matching branch above to open a
                                // screen; otherwise the `else` branch keeps showing the list.
                                catalogoAbierto.value = ruta
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * Tablero de la pestaña Inicio con los datos de ApiOficina.resumen(): KPIs
 * (siniestros activos + mes, en proceso, pagados, sin seguimiento, por cobrar,
 * facturas/remisiones), gráfica por estatus y recientes. Se actualiza solo cada
 * 2 min y se jala hacia abajo para refrescar. Si la sesión vence, llama a salir.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TableroOficina(
    rutas: Set<String>, salir: () -> Unit,
    irA: (String) -> Unit,
) {
    // The scope is bound to this composable, so loads in flight are cancelled when the user leaves
    // the Inicio tab; the remembered summary is also dropped then, and re-entering shows the
    // loading card again.
    val scope = rememberCoroutineScope()
    // Null until the first successful load; after that it keeps the last good summary even when
    // later loads fail.
    val resumen  = remember { mutableStateOf<ApiOficina.Resumen?>(null) }
    // True while a load coroutine runs; it drives the pull-to-refresh indicator only once data
    // exists.
    val cargando = remember { mutableStateOf(false) }
    // Message of the last failed load, cleared only by a successful one.
    val error    = remember { mutableStateOf<String?>(null) }

    // Returns the launched Job without waiting, so the auto-refresh loop and pull-to-refresh each
    // start independent loads.
    fun cargar() = scope.launch {
        cargando.value = true
        // Error is cleared only after the summary is set, so a success both replaces the data and
        // removes the error card.
        try { resumen.value = ApiOficina.resumen(); error.value = null }
        catch (_: SesionVencidaException) { salir() }
        catch (e: Exception) { error.value = e.message ?: "Sin conexión" }
        // Runs after success and after either caught exception, including the session-expired case
        // where salir has already been called.
        cargando.value = false
    }

    // Auto-refresco cada 2 min.
    LaunchedEffect(Unit) { while (true) { cargar(); delay(120_000) } }

    // isRefreshing is false during the first load (summary still null), so the first load shows
    // the "Cargando" card instead of the pull indicator.
    PullToRefreshBox(
        isRefreshing = cargando.value && resumen.value != null,
        onRefresh = { cargar() },
        modifier = Modifier.fillMaxSize(),
    ) {
        // Every section below is a separate lazy item, so the header, error, KPIs, chart and
        // recent list scroll together.
        LazyColumn(modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {

            // Static header item, always the first row.
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Inicio", fontSize = 20.sp, fontWeight = FontWeight.Bold,
                            color = Paleta.texto)
                        Text("Panorama de la oficina", fontSize = 13.sp, color = Paleta.suave)
                    }
                }
            }

            // Placed before the data items, so after a failed refresh the error card appears above
            // the stale summary with a retry button.
            error.value?.let { msg ->
                item { TarjetaError(msg, reintentar = { cargar() }) }
            }

            // Shown only before any data and with no error; a first-load failure shows just the
            // error card.
            if (resumen.value == null && error.value == null) {
                item {
                    Tarjeta {
                        Text("Cargando el panorama…", color = Paleta.suave,
                            fontWeight = FontWeight.Bold)
                    }
                }
            }

            // Everything below appears only once a summary exists.
            resumen.value?.let { r ->
                // ── Pastillas KPI (2 columnas; mismas alturas por fila) ──
                val kpis = buildList<@Composable (Modifier) -> Unit> {
                    // Each KPI pill is added only when its field is non-null, so the list can hold
                    // from zero to six pills; "Siniestros activos" is the only one that navigates,
                    // to the Siniestros tab.
                    r.activos?.let { a ->
                        add { m -> Kpi("Siniestros activos", "%,d".format(a),
                            Icons.Filled.FolderOpen, Paleta.naranja, m,
                            subtitulo = "${r.esteMes ?: 0} este mes",
                            onClick = { irA("siniestros") }) }
                    }
                    // Pills are stored as lambdas taking a Modifier so the row below can hand each
                    // one its weight and full height.
                    r.enProceso?.let { p ->
                        add { m -> Kpi("En proceso", "%,d".format(p),
                            Icons.Filled.HourglassTop, Paleta.ambar, m) }
                    }
                    r.pagados?.let { pg ->
                        add { m -> Kpi("Pagados", "%,d".format(pg),
                            Icons.Filled.TaskAlt, Paleta.verde, m) }
                    }
                    // Red when any claim lacks follow-up, green at zero.
                    r.sinSeguimiento?.let { so ->
                        add { m -> Kpi("Sin seguimiento", "%,d".format(so),
                            Icons.Filled.ReportProblem,
                            if (so > 0) Paleta.rojo else Paleta.verde, m) }
                    }
                    // The money value is formatted by dinero; the subtitle counts accounts,
                    // showing 0 when that field is null.
                    r.cobranzaSaldo?.let { sal ->
                        add { m -> Kpi("Por cobrar", dinero(sal),
                            Icons.Filled.Payments, Paleta.verde, m,
                            subtitulo = "${r.cobranzaCuentas ?: 0} cuentas") }
                    }
                    // Subtitle shows the remisiones count, or 0 when absent.
                    r.facturas?.let { f ->
                        add { m -> Kpi("Facturas", "%,d".format(f),
                            Icons.Filled.Receipt, Paleta.cian, m,
                            subtitulo = "${r.remisiones ?: 0} remisiones") }
                    }
                }.chunked(2)
                // After chunked(2), five pills become rows of 2, 2 and 1.
                kpis.forEach { par ->
                    item {
                        // IntrinsicSize.Max da una altura común a cada fila para
                        // que las pastillas de una misma línea se vean iguales,
                        // aun cuando el subtítulo ocupe una o dos líneas.
                        Row(Modifier.fillMaxWidth().height(IntrinsicSize.Max),
                            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Equal weights split the row in halves; fillMaxHeight works because
                            // the row height is fixed by IntrinsicSize.Max.
                            par.forEach { it(Modifier.weight(1f).fillMaxHeight()) }
                            // A lone last pill gets an empty weighted spacer beside it, so it
                            // keeps half the width instead of stretching across.
                            if (par.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                }

                // ── Siniestros por estatus (barras) ──
                if (r.porEstatus.isNotEmpty()) {
                    // The title and bar card are separate items, added only when porEstatus has
                    // entries.
                    item { SeccionTitulo("Siniestros por estatus") }
                    item {
                        Tarjeta {
                            // Maximum is taken over all entries, before the filter below;
                            // coerceAtLeast(1) keeps the division by maxV from dividing by zero
                            // when every total is 0.
                            val maxV = r.porEstatus.maxOf { it.total }.coerceAtLeast(1)
                            // Entries with a zero total or a name with no letters are skipped;
                            // with totals 40 and 10 the bars fill 1.0 and 0.25 of the track.
                            r.porEstatus.filter { it.total > 0 && it.nombre.any { c -> c.isLetter() } }.forEach { e ->
                                Row(verticalAlignment = Alignment.CenterVertically,
                                    modifier = Modifier.padding(vertical = 5.dp)) {
                                    // Names are shown through nombreBonito in a fixed 120 dp
                                    // column, one line, so every bar starts at the same x.
                                    Text(nombreBonito(e.nombre), color = Paleta.texto,
                                        fontSize = 13.sp, modifier = Modifier.width(120.dp), maxLines = 1)
                                    // Grey track filling the remaining width; the inner box draws
                                    // the coloured part.
                                    Box(Modifier.weight(1f).height(10.dp)
                                        .clip(RoundedCornerShape(5.dp)).background(Paleta.elevada)) {
                                        // The fraction passed to fillMaxWidth is total/maxV, so
                                        // the largest status always spans the whole track.
                                        Box(Modifier.fillMaxHeight()
                                            .fillMaxWidth(e.total.toFloat() / maxV)
                                            .clip(RoundedCornerShape(5.dp))
                                            .background(colorEstatus(e.codigo)))
                                    }
                                    // Right-aligned count in a fixed 56 dp column, grouped with
                                    // thousands separators by the %,d format.
                                    Text("%,d".format(e.total), color = Paleta.texto, fontSize = 13.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        modifier = Modifier.width(56.dp), textAlign = TextAlign.End)
                                }
                            }
                        }
                    }
                }

                // ── Siniestros recientes ──
                if (r.recientes.isNotEmpty()) {
                    item {
                        SeccionTitulo(
                            "Siniestros recientes",
                            action = {
                                TextButton(onClick = { irA("siniestros") }) {
                                    Text("Ver todos", color = Paleta.naranja, fontSize = 13.sp)
                                }
                            },
                        )
                    }
                    items(r.recientes, key = { it.id }) { x ->
                        Tarjeta(Modifier.clickable { irA("siniestros") }) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f).padding(end = 8.dp)) {
                                    // Null folio shows an em dash; null insured shows a
                                    // placeholder text.
                                    Text(x.folio ?: "—", color = Paleta.naranja, fontSize = 13.sp,
                                        fontWeight = FontWeight.Bold, maxLines = 1)
                                    Text(x.asegurado ?: "(Sin asegurado)", color = Paleta.texto,
                                        fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    // Subtítulo: estatus · tiempo.
                                    val sub = listOfNotNull(x.estatusNombre, tiempoAtras(x.ultimoMovimiento))
                                        .joinToString(" · ")
                                    // The subtitle joins only non-null parts, so it is empty and
                                    // skipped when both status name and time are missing.
                                    if (sub.isNotEmpty()) {
                                        Text(sub, color = Paleta.tenue, fontSize = 12.sp,
                                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    }
                                }
                                // % de avance de seguimiento (null = sin seguimientos definidos).
                                val pct = x.totalSegs?.let { t -> if (t <= 0) 0 else (x.segsHechos ?: 0) * 100 / t }
                                // Integer percent: totalSegs 8 and segsHechos 3 give 300/8 = 37,
                                // shown as "37% segs."; totalSegs 0 or less gives 0; null
                                // totalSegs shows "en revisión"; 100 or more shows "al día" in
                                // green.
                                Text(
                                    when {
                                        pct == null -> "en revisión"
                                        pct >= 100 -> "al día"
                                        else -> "$pct% segs."
                                    },
                                    color = (if (pct != null && pct >= 100) Paleta.verde else Paleta.suave),
                                    fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                                )
                            }
                        }
                    }
                }
            }

            // Bottom spacer so the last card is not flush with the navigation bar.
            item { Spacer(Modifier.height(28.dp)) }
        }
    }
}

/**
 * Menú de módulos agrupados (sin los de vehículos), con la tarjeta del usuario
 * y la opción de cerrar sesión.
 */
@Composable
private fun ModulosScreen(accesos: Accesos, salir: () -> Unit, lista: LazyListState,
                          abrir: (String) -> Unit) {
    // Controls the logout confirmation dialog; plain remember, so it resets when this screen
    // leaves composition.
    var cerrar by remember { mutableStateOf(false) }

    // Todos los módulos excepto los de vehículos, agrupados por su grupo.
    val todos     = accesos.modulos.filter { it.ruta !in DE_VEHICULOS && it.ruta != "/" }
    // groupBy keeps groups in the order their first module appears in accesos.modulos, and a group
    // exists only if it has at least one module, so no empty headers appear.
    val porGrupo  = todos.groupBy { it.grupo }

    // The list state comes from Principal, which stays composed while a module screen replaces
    // this one, so returning restores the scroll position.
    LazyColumn(modifier = Modifier.fillMaxSize(), state = lista, contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {

        // Static title item at the top of the list.
        item {
          Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Módulos", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Paleta.texto)
                Text("Perfiles, permisos y portal", fontSize = 13.sp, color = Paleta.suave)
            }
          }
        }

        // User card built from the values held on Api; a null name shows as empty text.
        item {
            Tarjeta {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Avatar gets the name and null for its second argument, at 52 dp.
                    Avatar(Api.nombre, null, size = 52.dp)
                    Column(Modifier.weight(1f).padding(start = 14.dp)) {
                        Text(Api.nombre ?: "", color = Paleta.texto, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        Text(Api.perfil, color = Paleta.tenue, fontSize = 13.sp)
                    }
                    // The settings icon does not log out directly; it only opens the confirmation
                    // dialog below.
                    IconButton(onClick = { cerrar = true }) {
                        Icon(Icons.Filled.Settings, "Salir", tint = Paleta.tenue)
                    }
                }
            }
        }

        // ── Grupos, en orden y sin vacíos ──
        for (g in porGrupo) {
            // Each group yields two items: an uppercase header and one rounded card with all its
            // modules.
            item {
                // The group key is shown uppercased as the section label.
                Text(g.key.uppercase(), color = Paleta.naranja, fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp,
                    modifier = Modifier.padding(top = 6.dp))
            }
            item {
                Column(modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp)).background(Paleta.superficie)) {
                    // A module is tappable only when its route is in NATIVOS; taps pass the route
                    // to abrir.
                    g.value.forEachIndexed { i, m ->
                        FilaModulo(m, listo = m.ruta in NATIVOS) { abrir(m.ruta) }
                        // Dividers go only between rows, never after the last, and are indented 60
                        // dp so they start after the icon.
                        if (i < g.value.lastIndex) HorizontalDivider(
                            color = Paleta.borde,
                            modifier = Modifier.padding(start = 60.dp))
                    }
                }
            }
        }

        // Trailing spacer under the last group card.
        item { Spacer(Modifier.height(28.dp)) }
    }

    // Confirming first closes the dialog and then calls salir; dismissing or Cancelar only closes
    // it.
    if (cerrar) AlertDialog(
        onDismissRequest = { cerrar = false },
        confirmButton = { TextButton(onClick = { cerrar = false; salir() }) { Text("Salir", color = Paleta.rojo) } },
        dismissButton  = { TextButton(onClick = { cerrar = false }) { Text("Cancelar", color = Paleta.naranja) } },
        title = { Text("Cerrar sesión") },
        text  = { Text("¿Salir de la aplicación?") },
        containerColor = Paleta.superficie,
    )
}

/** Una fila del menú; sólo los módulos listos se pueden tocar. */
@Composable
private fun FilaModulo(m: ModuloAdmin, listo: Boolean, alTocar: () -> Unit) {
    // clickable with enabled = listo leaves non-ready rows inert, with no ripple and no call to
    // alTocar.
    Row(modifier = Modifier.fillMaxWidth()
        .clickable(enabled = listo, onClick = alTocar)
        .padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // Icon from iconoModulo, orange when ready and dimmed when not, at 34 dp.
        IconoInsignia(iconoModulo(m),
            if (listo) Paleta.naranja else Paleta.tenue, 34.dp)
        // Title takes the remaining width between icon and badge.
        Text(m.titulo, color = if (listo) Paleta.texto else Paleta.tenue, fontSize = 15.sp,
            modifier = Modifier.weight(1f).padding(horizontal = 12.dp))
        // Badge text and colour follow the same listo flag as the click and icon.
        Etiqueta(if (listo) "Listo" else "En preparación",
            if (listo) Paleta.verde else Paleta.tenue)
    }
}

/** Icono del menú Módulos según la ruta o el grupo. */
private fun iconoModulo(m: ModuloAdmin): ImageVector = when (m.ruta) {
    "/siniestros"   -> Icons.Filled.FolderOpen
    "/seguimiento"  -> Icons.Filled.Timeline
    "/fotografico"  -> Icons.Filled.PhotoCamera
    "/edicion", "/configuracion" -> Icons.Filled.Settings
    "/usuarios"     -> Icons.Filled.People
    "/permisos"     -> Icons.Filled.AdminPanelSettings
    "/aseguradoras" -> Icons.Filled.Business
    "/estatus"      -> Icons.Filled.Label
    "/montos"       -> Icons.Filled.RequestQuote
    "/clientes"     -> Icons.Filled.People
    "/portal"       -> Icons.Filled.FolderOpen
    "/perfil"       -> Icons.Filled.Person
    "/cxc"          -> Icons.Filled.Payments
    "/chat"         -> Icons.Filled.Chat
    else -> when (m.grupo) {
        "Almacén y compras" -> Icons.Filled.Inventory2
        "Ventas"            -> Icons.Filled.Receipt
        "Consultas"         -> Icons.Filled.BarChart
        else                -> Icons.Filled.Dashboard
    }
}

/** Saludo según la hora. */
fun saludo(): String {
    // Hour of the device's local clock, 0 to 23.
    val h = java.time.LocalTime.now().hour
    // Hours 5–11 give "Buenos días", 12–18 "Buenas tardes", and 19–23 or 0–4 "Buenas noches"; at
    // 18:59 the hour is 18, so it is still afternoon.
    return when (h) {
        in 5..11  -> "Buenos días"
        in 12..18 -> "Buenas tardes"
        else      -> "Buenas noches"
    }
}
