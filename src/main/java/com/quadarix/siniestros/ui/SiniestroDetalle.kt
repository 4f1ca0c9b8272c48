/*
 * Shows one claim record and lets the user act on it: its data, the status history with a form to
 * add a new status, the photo report with camera and gallery uploads, and PDF buttons.
 * SiniestroDetalleScreen holds all state; cargar fills it when the screen opens, and every later
 * action goes through intentar, which sets ocupado while it runs and reloads only the list that
 * action changed. When a photo is opened, Visor replaces the whole screen until it is closed.
 * Camera captures are written to temporary files registered in fotosSesion, which
 * limpiarFotosSesion deletes later.
 */
package com.quadarix.siniestros.ui

import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.quadarix.siniestros.net.Api
import com.quadarix.siniestros.net.ApiSiniestros
import com.quadarix.siniestros.net.SesionVencidaException
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Fotos tomadas con la cámara en esta sesión; se borran al cerrarla. */
private val fotosSesion = mutableListOf<File>()

/** Borra los archivos de las fotos tomadas en esta sesión. */
fun limpiarFotosSesion() {
    // The lock is the same one tomarFoto takes when it registers a new capture, so adding and
    // clearing never touch the list at the same time. Each file is deleted before the list is
    // emptied.
    synchronized(fotosSesion) { fotosSesion.forEach { it.delete() }; fotosSesion.clear() }
}

/** Detalle de un siniestro: datos, seguimiento, reporte fotográfico y PDFs. */
@Composable
fun SiniestroDetalleScreen(id: Int, salir: () -> Unit, atras: () -> Unit, alEditar: () -> Unit) {
    val contexto = LocalContext.current
    val alcance = rememberCoroutineScope()
    // The claim as raw JSON; null until the first load succeeds. It also gates the photo buttons.
    var registro by remember { mutableStateOf<JSONObject?>(null) }
    var catalogos by remember { mutableStateOf<ApiSiniestros.Catalogos?>(null) }
    var movimientos by remember { mutableStateOf<List<ApiSiniestros.Movimiento>>(emptyList()) }
    var fotos by remember { mutableStateOf<List<ApiSiniestros.Foto>?>(null) }   // null = cargando
    var error by remember { mutableStateOf<String?>(null) }
    // True while an intentar action runs. It disables the save and photo buttons and shows the
    // loading item in the photo area.
    var ocupado by remember { mutableStateOf(false) }
    // Code of the status chosen in the selector; an empty string means none is chosen, which keeps
    // the save button disabled.
    var nuevo by remember { mutableStateOf("") }
    var nota by remember { mutableStateOf("") }
    var abierta by remember { mutableStateOf<Int?>(null) }   // posición de la foto en el visor
    // File the current camera capture is written to. The camera callback reads it to know what to
    // upload.
    var captura by remember { mutableStateOf<File?>(null) }
    // Before the record loads, optString runs on null and orEmpty turns that into "".
    val folio = registro?.optString("siniestro").orEmpty()

    // The four requests run in order. If one fails, the values loaded before it are kept, the
    // later ones keep their old values, and error is set. For example, fotos stays null and the
    // photo area keeps showing loading.
    suspend fun cargar() {
        try {
            registro = ApiSiniestros.obtener(id)
            catalogos = ApiSiniestros.catalogos()
            movimientos = ApiSiniestros.seguimiento(id)
            fotos = ApiSiniestros.fotos(id)
            // The error is cleared only after all four requests have succeeded.
            error = null
        } catch (e: SesionVencidaException) { salir() }
        catch (e: Exception) { error = e.message ?: "Sin conexión" }
    }
    // Keyed on id, so the load runs again if the screen is shown for another claim. It is
    // cancelled when the screen leaves composition.
    LaunchedEffect(id) { cargar() }

    /** Corre una acción; una falla se avisa y la sesión vencida sale. */
    fun intentar(accion: suspend () -> Unit) {
        alcance.launch {
            ocupado = true
            try { accion() } catch (e: SesionVencidaException) { salir() }
            // Leaving the screen cancels the action: that is no failure to tell.
            catch (e: Exception) { if (isActive) Toast.makeText(contexto, e.message ?: "Sin conexión", Toast.LENGTH_SHORT).show() }
            // Reached after success, a handled failure or an expired session, so the buttons are
            // enabled again.
            ocupado = false
        }
    }

    // The file is named after the title and folio. For example, "Hoja de medición" with folio "A1"
    // gives "Hoja de medición A1".
    fun pdf(ruta: String, nombre: String) = intentar { abrirPdf(contexto, ruta, "$nombre $folio") }

    // Camera captures are stamped on site, with the location when there is permission; gallery
    // pictures keep the date and GPS of their own file.
    fun subir(uri: Uri, enSitio: Boolean) = intentar {
        val lugar = if (enSitio) Evidencia.ubicacion(contexto, 10_000) else null
        val foto = Evidencia.preparar(contexto, uri, folio, enSitio, lugar)
        ApiSiniestros.subirFoto(id, "${foto.metadatos.optString("folio")}.jpg", foto.bytes, foto.metadatos)
        // The photo list is fetched again after the upload so the new photo appears in the order
        // the server returns.
        fotos = ApiSiniestros.fotos(id)
    }
    // A capture that is cancelled or fails is not uploaded. Its file stays registered in
    // fotosSesion until limpiarFotosSesion runs.
    val camara = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        captura?.let { if (ok) subir(Uri.fromFile(it), true) }
    }
    fun tomarFoto() {
        // mkdirs makes sure the "fotos" folder exists before the temporary file is created in it.
        val archivo = File.createTempFile("foto-", ".jpg", File(contexto.cacheDir, "fotos").apply { mkdirs() })
        synchronized(fotosSesion) { fotosSesion += archivo }
        captura = archivo
        // The authority must match a FileProvider declared for the app, or getUriForFile throws
        // before the camera opens.
        camara.launch(FileProvider.getUriForFile(contexto, "${contexto.packageName}.files", archivo))
    }
    // The location is optional: the capture goes on whatever the answer.
    val permiso = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { tomarFoto() }
    // GetContent returns null when the picker is dismissed, and then nothing is uploaded.
    val galeria = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { subir(it, false) } }

    val lista = fotos.orEmpty()
    val i = abierta
    // If abierta points past the end, for example after a reload returned fewer photos, the viewer
    // is not shown and the grid appears instead.
    if (i != null && i in lista.indices) {
        Visor(lista[i], i, lista.size, cerrar = { abierta = null },
            mover = { d ->
                intentar {
                    // add's index is evaluated before removeAt runs. With ids [a,b,c], i=1 and
                    // d=1: removeAt(1) gives b, leaving [a,c], and add(2, b) gives [a,c,b]. With
                    // d=-1, add(0, b) gives [b,a,c].
                    ApiSiniestros.ordenarFotos(id, lista.map { it.id }.toMutableList().apply { add(i + d, removeAt(i)) })
                    fotos = ApiSiniestros.fotos(id)
                    // The viewer follows the moved photo to its new position.
                    abierta = i + d
                }
            },
            describir = { texto -> intentar { ApiSiniestros.describirFoto(lista[i].id, texto); fotos = ApiSiniestros.fotos(id) } },
            borrar = { intentar { ApiSiniestros.borrarFoto(lista[i].id); abierta = null; fotos = ApiSiniestros.fotos(id) } })
        // Returning here skips the detail list, so the viewer fills the screen.
        return
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(start = 4.dp, end = 8.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(atras, content = ComposableSingletonsSiniestroDetalleScreen.iconoRegresar)
            Text(folio.ifEmpty { "Siniestro" }, color = Paleta.texto, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            IconButton({ pdf(ApiSiniestros.rutaMedicion(id), "Hoja de medición") }, content = ComposableSingletonsSiniestroDetalleScreen.iconoMedicion)
            IconButton(alEditar, content = ComposableSingletonsSiniestroDetalleScreen.iconoEditar)
        }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp, 8.dp, 20.dp, 40.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Retry calls cargar directly rather than through intentar, because cargar handles its
            // own errors and does not set ocupado.
            error?.let { msg -> item { TarjetaError(msg) { alcance.launch { cargar() } } } }
            // The first movement of the list is passed as the one whose status label is shown in
            // the header.
            registro?.let { r -> item { DatosSiniestro(r, catalogos, movimientos.firstOrNull()) } }

            item { SeccionTitulo("Seguimiento") }
            item {
                Tarjeta {
                    // Each option pairs a status code with its display name; the selected code
                    // goes into nuevo.
                    CampoSelector("Nuevo estatus", catalogos?.estatus.orEmpty().map { it.codigo to nombreBonito(it.nombre) },
                        nuevo, { nuevo = it }, placeholder = null)
                    CampoTexto("Nota", nota, { nota = it }, maximo = 500, lineas = 2)
                    Spacer(Modifier.padding(4.dp))
                    Button({
                        intentar {
                            ApiSiniestros.guardarSeguimiento(id, nuevo, nota)
                            // The form is cleared only after the save succeeds, so a failed save
                            // keeps what was typed.
                            nuevo = ""; nota = ""
                            movimientos = ApiSiniestros.seguimiento(id)
                        }
                    }, Modifier.fillMaxWidth(), enabled = nuevo.isNotEmpty() && !ocupado, content = ComposableSingletonsSiniestroDetalleScreen.botonGuardarSeguimiento)
                }
            }
            items(movimientos) { m ->
                Tarjeta(padding = 12.dp) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Etiqueta(nombreBonito(m.estatus), colorEstatus(m.codigo))
                        Text(m.usuario, color = Paleta.tenue, fontSize = 12.sp, maxLines = 1,
                            modifier = Modifier.weight(1f).padding(horizontal = 8.dp))
                        // A movement without a date shows a dash.
                        Text(m.fecha?.let(::fechaHora) ?: "—", color = Paleta.tenue, fontSize = 12.sp)
                    }
                    if (m.observaciones.isNotBlank()) Text(m.observaciones, color = Paleta.texto, fontSize = 13.sp)
                }
            }

            item {
                SeccionTitulo("Reporte fotográfico") {
                    TextButton({ pdf(ApiSiniestros.rutaReporte(id), "Reporte fotográfico") }, content = ComposableSingletonsSiniestroDetalleScreen.botonReportePdf)
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Without permission the request is made first; its callback takes the photo
                    // whatever the answer.
                    Button({ if (Evidencia.tienePermiso(contexto)) tomarFoto() else permiso.launch(Evidencia.PERMISOS) },
                        Modifier.weight(1f), enabled = registro != null && !ocupado, content = ComposableSingletonsSiniestroDetalleScreen.botonTomarFoto)
                    OutlinedButton({ galeria.launch("image/*") }, Modifier.weight(1f),
                        enabled = registro != null && !ocupado, content = ComposableSingletonsSiniestroDetalleScreen.botonGaleria)
                }
            }
            // The loading item shows during the first load and during any action. "No photos"
            // shows only when the list has loaded and is empty.
            if (fotos == null || ocupado) item(content = ComposableSingletonsSiniestroDetalleScreen.cargandoFotos)
            else if (lista.isEmpty()) item(content = ComposableSingletonsSiniestroDetalleScreen.sinFotos)
            // Three thumbnails per row.
            items(lista.chunked(3).size) { fila ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Row fila covers indexes fila*3 to fila*3+2; positions past the end become
                    // spacers. With 7 photos there are 3 rows, and in the last row j=6 is a
                    // thumbnail while 7 and 8 are spacers.
                    for (j in fila * 3 until fila * 3 + 3) {
                        if (j < lista.size) Miniatura(lista[j], "Foto ${j + 1}", Modifier.weight(1f).aspectRatio(1f)) { abierta = j }
                        else Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/** Datos del siniestro; los vacíos no se muestran. */
@Composable
private fun DatosSiniestro(r: JSONObject, cat: ApiSiniestros.Catalogos?, ultimo: ApiSiniestros.Movimiento?) {
    // isNull is true for both missing keys and JSON null, so neither shows up as text. optString
    // on a JSON null would otherwise give "null".
    fun t(k: String) = if (r.isNull(k)) "" else r.optString(k)
    // Looks for the catalog option whose id equals the field's text. Gives "" when the catalog has
    // not loaded or nothing matches.
    fun nombre(l: List<ApiSiniestros.Opcion>?, k: String) = l?.firstOrNull { it.id == t(k) }?.nombre.orEmpty()
    // A blank date gives "" instead of being passed to fechaSimple.
    fun fecha(k: String) = t(k).ifBlank { null }?.let(::fechaSimple).orEmpty()
    Tarjeta {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(t("asegurado").ifBlank { "Sin asegurado" }, color = Paleta.texto, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f))
            if (ultimo == null) Etiqueta("Sin seguimiento", Paleta.tenue)
            else Etiqueta(nombreBonito(ultimo.estatus), colorEstatus(ultimo.codigo))
        }
        // Rows whose value comes out blank are dropped. The address joins only its non-blank
        // parts. The deductible shows only when tiene_deducible is true, and a missing amount
        // counts as 0.0.
        listOf(
            "Aseguradora" to nombre(cat?.aseguradoras, "idseguradora"), "Póliza" to t("poliza"),
            "Tipo" to TIPOS_DOCUMENTO.firstOrNull { it.first == t("tipodoc") }?.second.orEmpty(),
            "Dirección" to listOf(t("calle"), t("colonia"), t("alcandiamupio"), nombre(cat?.estados, "idestado"))
                .filter { it.isNotBlank() }.joinToString(", "),
            "Teléfono" to t("telefonot"), "Correo" to t("correo"), "Cristales" to t("cristales"),
            "Fecha reporte" to fecha("fechareporte"), "Fecha siniestro" to fecha("fechasiniestro"),
            "Deducible" to if (r.optBoolean("tiene_deducible")) dineroCompleto(r.optDouble("deducible", 0.0)) else "",
            "Observaciones" to t("observaciones"),
        ).filter { it.second.isNotBlank() }.forEach { (k, v) ->
            Row(Modifier.padding(top = 6.dp)) {
                // The fixed label width lines the values up in one column.
                Text(k, color = Paleta.tenue, fontSize = 13.sp, modifier = Modifier.width(110.dp))
                Text(v, color = Paleta.texto, fontSize = 13.sp)
            }
        }
    }
}

/** Imagen de una foto, descargada con [Api.bytes]. */
@Composable
private fun Miniatura(f: ApiSiniestros.Foto, nombre: String, modifier: Modifier, escala: ContentScale = ContentScale.Crop, alTocar: () -> Unit = {}) {
    // Keyed on f.id, so the image loads again when the card shows another photo. It stays null
    // while loading and when Api.bytes gives null or the bytes do not decode. In those cases only
    // the background is drawn.
    val imagen by produceState<ImageBitmap?>(null, f.id) {
        value = withContext(Dispatchers.IO) {
            Api.bytes(ApiSiniestros.rutaFoto(f.id))?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
        }
    }
    // Described while it loads too, so the photo can be found and opened.
    Box(modifier.clip(RoundedCornerShape(12.dp)).background(Paleta.elevada).clickable(onClick = alTocar)
        .semantics { contentDescription = f.descripcion.ifBlank { nombre } }) {
        imagen?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = escala) }
    }
}

/** Visor de una foto: mover, describir y borrar (con confirmación). */
@Composable
private fun Visor(
    f: ApiSiniestros.Foto, i: Int, total: Int, cerrar: () -> Unit,
    mover: (Int) -> Unit, describir: (String) -> Unit, borrar: () -> Unit,
) {
    // Keyed on f.id, so the text field starts from the description of the photo being shown. A
    // reload that keeps the same photo keeps what was typed.
    var descripcion by remember(f.id) { mutableStateOf(f.descripcion) }
    var confirmar by remember { mutableStateOf(false) }
    // System back closes the viewer instead of leaving the detail screen.
    BackHandler(onBack = cerrar)
    Column(Modifier.fillMaxSize().background(Color.Black).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(cerrar, content = ComposableSingletonsSiniestroDetalleScreen.iconoCerrar)
            Text("Foto ${i + 1} de $total", color = Color.White, modifier = Modifier.weight(1f))
            // These limits keep i + d inside the list when mover rebuilds the order.
            IconButton({ mover(-1) }, enabled = i > 0, content = ComposableSingletonsSiniestroDetalleScreen.iconoMoverAntes)
            IconButton({ mover(1) }, enabled = i < total - 1, content = ComposableSingletonsSiniestroDetalleScreen.iconoMoverDespues)
            IconButton({ confirmar = true }, content = ComposableSingletonsSiniestroDetalleScreen.iconoBorrar)
        }
        Miniatura(f, "Foto ${i + 1}", Modifier.fillMaxWidth().weight(1f), ContentScale.Fit)
        // Any origin other than "camara" is labelled as gallery.
        Text((if (f.origen == "camara") "Cámara" else "Galería") + " · " + (f.fecha?.let(::fechaHora) ?: "—"),
            color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
        CampoTexto("Descripción", descripcion, { descripcion = it }, maximo = 300)
        Button({ describir(descripcion) }, Modifier.fillMaxWidth(), content = ComposableSingletonsSiniestroDetalleScreen.botonGuardarDescripcion)
    }
    // The dialog closes before borrar runs. borrar clears abierta only after the delete succeeds.
    if (confirmar) AlertDialog(
        onDismissRequest = { confirmar = false },
        confirmButton = { TextButton({ confirmar = false; borrar() }, content = ComposableSingletonsSiniestroDetalleScreen.botonBorrar) },
        dismissButton = { TextButton({ confirmar = false }, content = ComposableSingletonsSiniestroDetalleScreen.botonCancelar) },
        title = ComposableSingletonsSiniestroDetalleScreen.tituloBorrarFoto, text = ComposableSingletonsSiniestroDetalleScreen.textoBorrarFoto,
    )
}
