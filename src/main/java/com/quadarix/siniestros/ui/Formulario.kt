/*
 * Reusable Compose form fields and two helpers, one to open a PDF and one to prepare a photo for
 * upload. Every field is controlled: it shows the value it is given and reports edits through its
 * callback, so the caller keeps the state. The only local state is an open flag for a menu or
 * dialog. Dates are passed as ISO yyyy-MM-dd strings and selectors pass keys. The photo helper
 * opens the Uri three times, once for bounds, once for pixels and once for EXIF, then rotates the
 * image and encodes it as JPEG.
 */
package com.quadarix.siniestros.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.quadarix.siniestros.net.Api
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Puts a titled group of fields inside Tarjeta; contenido runs in ColumnScope, so children get 10
 * dp spacing and can use column modifiers.
 */
@Composable
fun SeccionFormulario(titulo: String, contenido: @Composable ColumnScope.() -> Unit) {
    Tarjeta {
        Text(titulo, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = Paleta.naranja)
        Spacer(Modifier.height(10.dp))
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), content = contenido)
    }
}

/**
 * An edit longer than maximo is dropped whole, not truncated, so pasting 600 characters into a 500
 * limit leaves the value unchanged. Uppercasing happens after the length check. A lineas of 1
 * gives a single-line field; larger values set the minimum height in lines. A non-null error turns
 * on the error style and shows the message under the field.
 */
@Composable
fun CampoTexto(
    etiqueta: String,
    valor: String,
    alCambiar: (String) -> Unit,
    modifier: Modifier = Modifier,
    maximo: Int = 500,
    lineas: Int = 1,
    tecladoEspecial: KeyboardType = KeyboardType.Text,
    error: String? = null,
    obligatorio: Boolean = false,
    secreto: Boolean = false,
    mayusculas: Boolean = false,
) {
    // Limita la longitud al escribir.
    OutlinedTextField(
        value = valor,
        onValueChange = { if (it.length <= maximo) alCambiar(if (mayusculas) it.uppercase() else it) },
        label = { Text(if (obligatorio) "$etiqueta *" else etiqueta) },
        modifier = modifier.fillMaxWidth(),
        isError = error != null,
        supportingText = error?.let { { Text(it) } },
        singleLine = lineas == 1,
        minLines = lineas,
        keyboardOptions = KeyboardOptions(keyboardType = tecladoEspecial),
        visualTransformation = if (secreto) PasswordVisualTransformation() else VisualTransformation.None,
        shape = RoundedCornerShape(14.dp),
    )
}

/**
 * Campo de fecha de solo lectura; el icono de calendario abre un selector de fecha
 * y el valor se entrega como yyyy-MM-dd.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CampoFecha(
    etiqueta: String,
    valor: String,
    alCambiar: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Controls whether the picker dialog is shown.
    var abierto by remember { mutableStateOf(false) }
    // The field ignores typing, so the value changes only through the two icon buttons.
    OutlinedTextField(
        value = if (valor.isBlank()) "" else fechaSimple(valor),
        onValueChange = {},
        readOnly = true,
        label = { Text(etiqueta) },
        modifier = modifier.fillMaxWidth(),
        trailingIcon = {
            Row {
                // Borrar la fecha cuando sea opcional.
                if (valor.isNotBlank()) {
                    // Sends an empty string, which hides this clear button on the next
                    // recomposition because valor becomes blank.
                    IconButton(onClick = { alCambiar("") }) {
                        Text("✕", color = Paleta.tenue)
                    }
                }
                IconButton(onClick = { abierto = true }) { Text("📅") }
            }
        },
        shape = RoundedCornerShape(14.dp),
    )

    if (abierto) {
        // take(10) keeps only the date part of a longer timestamp such as yyyy-MM-ddTHH:mm.
        // Midnight UTC matches what the picker uses. A blank or unparseable value gives null.
        val inicial = runCatching {
            java.time.LocalDate.parse(valor.take(10)).atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli()
        }.getOrNull()
        // The state exists only while the dialog is in composition, so each opening reads valor
        // again; with no parseable date it starts on the current time.
        val estado = rememberDatePickerState(initialSelectedDateMillis = inicial ?: System.currentTimeMillis())
        // Confirming with no date selected just closes the dialog and leaves the value unchanged.
        DatePickerDialog(
            onDismissRequest = { abierto = false },
            confirmButton = {
                TextButton(onClick = {
                    estado.selectedDateMillis?.let { ms ->
                        // El selector devuelve medianoche UTC; la leemos en UTC para que no
                        // se corra un día según la zona horaria del teléfono.
                        val fecha = java.time.Instant.ofEpochMilli(ms)
                            .atZone(java.time.ZoneOffset.UTC).toLocalDate()
                        alCambiar(fecha.toString())   // ISO yyyy-MM-dd
                    }
                    abierto = false
                }) { Text("Aceptar") }
            },
            dismissButton = { TextButton(onClick = { abierto = false }) { Text("Cancelar") } },
        ) { DatePicker(state = estado) }
    }
}

/**
 * Stores the key of the chosen pair and shows its visible name.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CampoSelector(
    etiqueta: String,
    opciones: List<Pair<String, String>>,   // clave -> nombre visible
    valor: String,
    alCambiar: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = "Sin asignar",
) {
    // Expansion flag, toggled by taps on the anchor field and cleared on dismiss or selection.
    var abierto by remember { mutableStateOf(false) }
    // A value not found among the options shows the raw key. A blank value shows placeholder, or an
    // empty field when placeholder is null.
    val actual = opciones.firstOrNull { it.first == valor }?.second
        ?: (if (valor.isBlank()) placeholder ?: "" else valor)
    // The read-only anchor opens the menu on tap through onExpandedChange.
    ExposedDropdownMenuBox(expanded = abierto, onExpandedChange = { abierto = it }, modifier = modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = actual,
            onValueChange = {},
            readOnly = true,
            label = { Text(etiqueta) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = abierto) },
            modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
            shape = RoundedCornerShape(14.dp),
        )
        // Lists one item per pair, in list order. With duplicate keys, the field shows the name of
        // the first match.
        ExposedDropdownMenu(expanded = abierto, onDismissRequest = { abierto = false }) {
            // The placeholder item sends an empty string, meaning unassigned. With a null
            // placeholder the value can't be cleared from the menu.
            if (placeholder != null) {
                DropdownMenuItem(text = { Text(placeholder, color = Paleta.tenue) }, onClick = { alCambiar(""); abierto = false })
            }
            opciones.forEach { (clave, nombre) ->
                DropdownMenuItem(text = { Text(nombre) }, onClick = { alCambiar(clave); abierto = false })
            }
        }
    }
}

/** Campo de texto libre que muestra hasta 8 sugerencias filtradas por lo escrito. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CampoSugerencias(
    etiqueta: String,
    valor: String,
    sugerencias: List<String>,
    alCambiar: (String) -> Unit,
    maximo: Int = 250,
) {
    // Recomputed on each recomposition: a blank value lists the first 8 suggestions, otherwise
    // case-insensitive substring matches, cut to 8 after filtering.
    var abierto by remember { mutableStateOf(false) }
    val filtradas = sugerencias.filter { valor.isBlank() || it.contains(valor, ignoreCase = true) }.take(8)
    // Typing sets abierto, but the menu shows only while at least one suggestion matches.
    ExposedDropdownMenuBox(expanded = abierto && filtradas.isNotEmpty(), onExpandedChange = { abierto = it }) {
        OutlinedTextField(
            value = valor,
            onValueChange = { if (it.length <= maximo) { alCambiar(it); abierto = true } },
            label = { Text(etiqueta) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryEditable),
            shape = RoundedCornerShape(14.dp),
        )
        ExposedDropdownMenu(expanded = abierto && filtradas.isNotEmpty(), onDismissRequest = { abierto = false }) {
            // Picking a suggestion replaces the whole text and closes the menu.
            filtradas.forEach { s ->
                DropdownMenuItem(text = { Text(s) }, onClick = { alCambiar(s); abierto = false })
            }
        }
    }
}

/* -------------------------------------------------------------- */
/* Helpers para documentos y fotos                                 */
/* -------------------------------------------------------------- */

/** Descarga un PDF y lo abre con un visor externo vía FileProvider. */
suspend fun abrirPdf(context: Context, ruta: String, nombre: String) {
    // A failed download throws IllegalStateException, so the caller must catch it.
    val datos = Api.bytes(ruta) ?: error("No se pudo descargar el documento")
    // Cache writes run on the IO dispatcher so the calling thread is not blocked.
    val archivo = withContext(Dispatchers.IO) {
        val dir = File(context.cacheDir, "documentos").apply { mkdirs() }
        // NFD splits accented letters into a base letter plus combining marks, which are removed;
        // any other unsafe character becomes an underscore. For example, Póliza año 1 becomes
        // Poliza_ano_1. The same name overwrites the earlier cached file.
        val limpio = java.text.Normalizer.normalize(nombre, java.text.Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}"), "").replace(Regex("[^A-Za-z0-9_.-]"), "_")
        File(dir, "$limpio.pdf").apply { writeBytes(datos) }
    }
    // FileProvider needs a declared provider with this authority whose paths cover
    // cacheDir/documentos.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", archivo)
    context.startActivity(
        Intent.createChooser(
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/pdf")
                // Lets the chosen viewer read the content Uri without storage permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            },
            nombre,
        )
    )
}

/** Submuestrea una foto para que su lado mayor quede por debajo de unos 4000 px, la endereza
 *  según su orientación EXIF y la devuelve como JPEG. */
suspend fun prepararFoto(context: Context, uri: Uri): ByteArray = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    // Primero solo los límites, para calcular el submuestreo.
    val opciones = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // With inJustDecodeBounds, no pixels are decoded; only outWidth and outHeight are filled. If
    // the stream cannot be opened they stay -1, and the loop below keeps muestra at 1.
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opciones) }
    var muestra = 1
    // Doubles the sample size while half the current result is still at least 2000 px. A 6000 px
    // side gives 2 (3000 px), a 12000 px side gives 4 (3000 px) and a 3999 px side stays at 1.
    // Powers of two suit inSampleSize.
    while (max(opciones.outWidth, opciones.outHeight) / (muestra * 2) >= 2000) muestra *= 2

    // A new stream is needed because the bounds pass consumed the first one.
    val bitmap = resolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = muestra })
    } ?: error("No se pudo leer la foto")

    val grados = resolver.openInputStream(uri)?.use {
        // Mirrored and transposed orientations fall to 0, so only pure rotations are corrected.
        when (ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
    } ?: 0f

    val rotado = if (grados != 0f) {
        val matriz = Matrix().apply { postRotate(grados) }
        // filter = true smooths the rotated pixels; at 90 or 270 degrees the width and height
        // swap.
        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matriz, true)
    } else bitmap
    // Output is always JPEG at quality 85. No EXIF is written, which fits because the pixels are
    // already upright.
    java.io.ByteArrayOutputStream().also { rotado.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
}
