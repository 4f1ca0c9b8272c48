/*
 * Lists, filters, creates, edits and deletes clients. ClientesScreen owns the state: the loaded
 * clients and tax regimes, a recarga counter whose every increment reruns the fetch, and two
 * MutableState holders, editar and borrar. Those holders are passed down to the row content, the
 * form and the action helpers, so each of them can open the editor or the delete dialog. While a
 * new or edited client is pending, the form replaces the list. The delete confirmation is drawn
 * over whichever view is showing.
 */
package com.quadarix.siniestros.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadarix.siniestros.net.ApiVentas
import com.quadarix.siniestros.net.SesionVencidaException
import com.quadarix.siniestros.ui.ComposableSingletonsVentasScreens as V
import kotlinx.coroutines.launch

/** Catálogo de clientes. */
@Composable
fun ClientesScreen(salir: () -> Unit, onVolver: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // recarga is the key of the loading LaunchedEffect. The error card increments it, and it is
    // also passed to the save and delete routines.
    val recarga = remember { mutableIntStateOf(0) }
    // A non-null editar opens the form for that client. A non-null borrar opens the delete
    // confirmation for that client.
    val editar = remember { mutableStateOf<ApiVentas.Cliente?>(null) }
    val borrar = remember { mutableStateOf<ApiVentas.Cliente?>(null) }
    // nuevo opens an empty form. It is independent of editar, and the form's close callback clears
    // both.
    var nuevo by remember { mutableStateOf(false) }
    var busqueda by remember { mutableStateOf("") }
    var clientes by remember { mutableStateOf<List<ApiVentas.Cliente>>(emptyList()) }
    var regimenes by remember { mutableStateOf<List<ApiVentas.Opcion>>(emptyList()) }
    var cargando by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // Both lists are fetched in sequence. If the clients call fails, the regimes are not requested
    // and both keep their previous values. An expired session calls salir instead of showing an
    // error.
    LaunchedEffect(recarga.intValue) {
        cargando = true
        try { clientes = ApiVentas.clientes(); regimenes = ApiVentas.regimenes(); error = null }
        catch (e: SesionVencidaException) { salir() }
        catch (e: Exception) { error = e.message ?: "Sin conexión" }
        // Runs after either catch as well, so the loading row never stays stuck after a failure.
        cargando = false
    }
    // Filtering is done locally on every recomposition. The trimmed query is matched
    // case-insensitively against name, RFC and email, and a blank query keeps every client.
    // Example: "ab" matches a client whose email holds "AB".
    val filas = clientes.filter { c -> listOf(c.nombre, c.rfc, c.email).any { it.contains(busqueda.trim(), ignoreCase = true) } }

    // Either flag shows the form. A null editar.value means a new client. The callback resets
    // nuevo and editar, which brings the list back.
    if (nuevo || editar.value != null) FormularioCliente(editar.value, regimenes, recarga, borrar) { nuevo = false; editar.value = null }
    else Column(Modifier.fillMaxSize()) {
        // The "new client" action sits in the bar and only sets nuevo.
        BarraModulo("Clientes", onVolver) { TextButton({ nuevo = true }, content = V.botonNuevoCliente) }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The search field is the first lazy item, so it scrolls away with the rows.
            item {
                OutlinedTextField(busqueda, { busqueda = it }, Modifier.fillMaxWidth(), singleLine = true,
                    label = V.etiquetaBusquedaClientes, leadingIcon = V.iconoBuscarClientes, shape = RoundedCornerShape(16.dp))
            }
            // The error card appears above any rows still on screen from an earlier load. Its
            // retry increments recarga, which refetches both lists.
            error?.let { item { TarjetaError(it) { recarga.intValue++ } } }
            // While loading, a loading row is added, but the filtered rows below still render. The
            // empty message needs both no rows and no error, so a failed load shows only the error
            // card.
            if (cargando) item(content = V.cargandoClientes)
            else if (filas.isEmpty() && error == null) item(content = V.sinClientes)
            // Rows are keyed by the client id, which lets Compose keep per-row state when the
            // filter changes. ClientesItemsNullContentType gives every row the same content type.
            items(filas.size, ClientesItemsKey({ (it as ApiVentas.Cliente).id }, filas), ClientesItemsContentType(ClientesItemsNullContentType, filas)) { i ->
                ClientesItemContent(i, filas, editar, borrar)
            }
        }
    }

    // The dialog shows on top of either the list or the form, because it sits outside the if/else.
    borrar.value?.let { c ->
        AlertDialog(
            onDismissRequest = { borrar.value = null },
            confirmButton = {
                TextButton({
                    // editar is cleared too, so a delete started from inside the form also closes
                    // it. Both holders are cleared before the request starts.
                    borrar.value = null; editar.value = null
                    // The request runs in the screen's scope, so it survives the dialog leaving
                    // composition.
                    scope.launch { borrarClienteAccion(c, context, recarga) }
                }, content = V.botonEliminarCliente)
            },
            dismissButton = { TextButton({ borrar.value = null }, content = V.botonNoEliminar) },
            title = { Text("¿Eliminar a ${c.nombre}?") },
            text = V.textoEliminarCliente,
            containerColor = Paleta.superficie,
        )
    }
}

/** Alta ([cliente] null) o edición de un cliente. */
@Composable
private fun FormularioCliente(
    cliente: ApiVentas.Cliente?, regimenes: List<ApiVentas.Opcion>, recarga: MutableIntState,
    borrar: MutableState<ApiVentas.Cliente?>, cerrar: () -> Unit,
) {
    // Each field holder is remembered without a key and seeded once from cliente. The form leaves
    // composition when it closes, so reopening seeds it again from the chosen client or as blank.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val nombre = remember { mutableStateOf(cliente?.nombre.orEmpty()) }
    val rfc = remember { mutableStateOf(cliente?.rfc.orEmpty()) }
    val cp = remember { mutableStateOf(cliente?.cpFiscal.orEmpty()) }
    val regimen = remember { mutableStateOf(cliente?.regimen.orEmpty()) }
    val direccion = remember { mutableStateOf(cliente?.direccion.orEmpty()) }
    val telefono = remember { mutableStateOf(cliente?.telefono.orEmpty()) }
    val email = remember { mutableStateOf(cliente?.email.orEmpty()) }
    // err holds the message drawn in red above the buttons.
    val err = remember { mutableStateOf<String?>(null) }
    // System back closes the form instead of leaving the client screen.
    BackHandler(onBack = cerrar)
    Column(Modifier.fillMaxSize()) {
        BarraModulo(if (cliente == null) "Nuevo cliente" else "Editar cliente", cerrar) {
            // The delete icon exists only for a stored client, because a new one has nothing to
            // delete.
            if (cliente != null) IconButton(BorrarClienteAction(cliente, borrar), content = V.iconoEliminarCliente)
        }
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            CampoTexto("Nombre", nombre.value, { nombre.value = it }, obligatorio = true)
            // The RFC field is capped at 13 characters, and the fiscal postal code at 5 with a
            // numeric keyboard.
            CampoTexto("RFC", rfc.value, { rfc.value = it }, maximo = 13, mayusculas = true)
            CampoTexto("Código postal fiscal", cp.value, { cp.value = it }, maximo = 5, tecladoEspecial = KeyboardType.Number)
            // The selector takes (id, name) pairs and stores the chosen regime id in regimen.
            CampoSelector("Régimen fiscal", regimenes.map { it.id to it.nombre }, regimen.value, { regimen.value = it })
            CampoTexto("Dirección", direccion.value, { direccion.value = it })
            CampoTexto("Teléfono", telefono.value, { telefono.value = it }, tecladoEspecial = KeyboardType.Phone)
            CampoTexto("Correo", email.value, { email.value = it }, tecladoEspecial = KeyboardType.Email)
            err.value?.let { Text(it, color = Paleta.rojo, fontSize = 13.sp) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Cancel closes the form without saving, which drops every edit.
                TextButton(cerrar, Modifier.weight(1f), content = V.botonCancelarCliente)
                Button({
                    // All field holders are passed as MutableState, together with err, cerrar and
                    // recarga, so the routine reads the values current at the time it runs.
                    scope.launch { guardarClienteRoutine(cliente, nombre, rfc, cp, regimen, direccion, telefono, email, cerrar, context, recarga, err) }
                }, Modifier.weight(1f), content = V.botonGuardarCliente)
            }
        }
    }
}

/**
 * Setting the holder to a client makes ClientesScreen show the form for that client on the next
 * recomposition.
 */
internal fun editarCliente(editar: MutableState<ApiVentas.Cliente?>, cliente: ApiVentas.Cliente) {
    editar.value = cliente
}

/**
 * Setting the holder to a client makes ClientesScreen open the delete confirmation for that
 * client.
 */
internal fun preguntarBorrarCliente(borrar: MutableState<ApiVentas.Cliente?>, cliente: ApiVentas.Cliente) {
    borrar.value = cliente
}
