/*
 * Checks for a newer published build of the app and offers to download and install it from an
 * in-app dialog. A version check runs on each resume and on a timer, and a newer codigo opens an
 * AlertDialog. Confirming downloads the package on the IO dispatcher and verifies it before
 * handing it to the system installer. Shared Compose state (actualizacion, descargando, error,
 * descargado, pospuestoHasta) ties the check, the dialog and the install-permission callback
 * together. If the app may not install packages, the unknown-sources settings screen opens, and
 * the install resumes in its result callback from descargado.
 */
package com.quadarix.siniestros.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.quadarix.siniestros.BuildConfig
import com.quadarix.siniestros.net.Api
import java.io.File
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun Actualizaciones() {
    val contexto = LocalContext.current
    val alcance = rememberCoroutineScope()
    var actualizacion by remember { mutableStateOf<JSONObject?>(null) }
    var descargando by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var descargado by remember { mutableStateOf<File?>(null) }
    // Epoch millis before which checks are skipped. 0 means no postponement, and each dismissal
    // sets it to now plus 30 minutes.
    val pospuestoHasta = remember { mutableLongStateOf(0L) }
    // Each increment triggers a new version check: on every resume and every 30 minutes.
    val revision = remember { mutableIntStateOf(0) }
    val ciclo = LocalLifecycleOwner.current.lifecycle
    // The observer is removed on dispose or when the lifecycle instance changes, so a stale owner
    // cannot keep bumping revision.
    DisposableEffect(ciclo) {
        val observador = LifecycleEventObserver { _, evento ->
            if (evento == Lifecycle.Event.ON_RESUME) revision.intValue++
        }
        ciclo.addObserver(observador)
        onDispose { ciclo.removeObserver(observador) }
    }
    // The loop lives only while this composable is in composition and is cancelled when it leaves.
    LaunchedEffect(Unit) {
        while (true) {
            delay(30 * 60 * 1_000L)
            revision.intValue++
        }
    }
    LaunchedEffect(revision.intValue) {
        // The initial value 0 means no check until the first resume or timer tick. Checks are also
        // skipped while the dialog is open or a download is running.
        if (revision.intValue == 0 || actualizacion != null || descargando) return@LaunchedEffect
        if (System.currentTimeMillis() < pospuestoHasta.longValue) return@LaunchedEffect
        // Network or parsing failures are swallowed by runCatching, and a response without a
        // "siniestros" object ends the check silently.
        val respuesta = runCatching { Api.versiones() }.getOrNull()
            ?.optJSONObject("siniestros") ?: return@LaunchedEffect
        // Only a published codigo above this build's VERSION_CODE opens the dialog. A missing
        // codigo reads as 0 and is ignored.
        if (respuesta.optInt("codigo") > BuildConfig.VERSION_CODE) {
            error = null
            actualizacion = respuesta
        }
    }

    // getUriForFile throws if the authority packageName + ".files" does not match a configured
    // FileProvider. The read grant lets the installer open the content URI.
    fun instalar(contexto: Context, archivo: File) {
        val uri = FileProvider.getUriForFile(contexto, "${contexto.packageName}.files", archivo)
        contexto.startActivity(
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }
    // The result code is ignored and the permission is checked again directly. If descargado is
    // still null, nothing is installed.
    val permiso = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (contexto.packageManager.canRequestPackageInstalls()) {
            descargado?.let {
                instalar(contexto, it)
                actualizacion = null
            }
        } else error = "Android necesita tu autorización para instalar la actualización."
    }

    // While the dialog is up, both dismissal paths postpone checks for 30 minutes, and both are
    // disabled during a download.
    actualizacion?.let { datos ->
        AlertDialog(
            onDismissRequest = { if (!descargando) { actualizacion = null; pospuestoHasta.longValue = System.currentTimeMillis() + 30 * 60 * 1_000L } },
            title = { Text("Actualizar Siniestros ${datos.optString("version")}") },
            text = { Text(error ?: if (descargando) "Descargando y verificando la actualización…" else "Se descarga aquí mismo. Android pedirá confirmar la instalación y conservará tu cuenta.") },
            confirmButton = {
                TextButton(enabled = !descargando, onClick = {
                    alcance.launch {
                        descargando = true; error = null
                        try {
                            // Any exception from descargar, including failed require checks, puts
                            // its message in the dialog text. descargando is reset in finally
                            // either way.
                            val archivo = descargar(contexto, datos)
                            descargado = archivo
                            if (contexto.packageManager.canRequestPackageInstalls()) {
                                // Clearing actualizacion closes the dialog once the installer is
                                // started. The installer's outcome is not tracked.
                                instalar(contexto, archivo); actualizacion = null
                            } else permiso.launch(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${contexto.packageName}")))
                        } catch (e: Exception) { error = e.message }
                        finally { descargando = false }
                    }
                }) { Text("Descargar e instalar") }
            },
            dismissButton = {
                TextButton(enabled = !descargando, onClick = { actualizacion = null; pospuestoHasta.longValue = System.currentTimeMillis() + 30 * 60 * 1_000L }) { Text("Ahora no") }
            },
            containerColor = Paleta.superficie
        )
    }
}

/**
 * Streams the file in 8192-byte chunks and returns 64 lowercase hex characters.
 */
private fun huella(f: File) = MessageDigest.getInstance("SHA-256").also { d ->
    f.inputStream().use { entrada -> val bytes = ByteArray(8192); while (true) { val n = entrada.read(bytes); if (n < 0) break; d.update(bytes, 0, n) } }
}.digest().joinToString("") { "%02x".format(it) }

/**
 * Downloads to cache, then requires a matching SHA-256, the same package name, and the same set of
 * signing certificates as the installed app.
 */
private suspend fun descargar(c: Context, m: JSONObject): File = withContext(Dispatchers.IO) {
    // SHA-256 fingerprints of the package's signing certificates.
    fun firmas(i: PackageInfo) = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) i.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") i.signatures).orEmpty().map {
        // Results are collected into a set, so certificate order does not affect the comparison.
        MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).joinToString("") { b -> "%02x".format(b) }
    }.toSet()
    val dir = File(c.cacheDir, "actualizaciones").apply { mkdirs() }
    // getInt throws if codigo is missing. That happens before the try, so no cleanup runs. A file
    // left from a same-codigo download is overwritten.
    val archivo = File(dir, "siniestros-${m.getInt("codigo")}.apk")
    try {
        // The download URL comes from BuildConfig, never from the versions response.
        val conexion = URL(BuildConfig.UPDATE_URL).openConnection()
        conexion.connectTimeout = 15_000; conexion.readTimeout = 60_000
        conexion.getInputStream().use { entrada -> archivo.outputStream().use { salida -> entrada.copyTo(salida) } }
        // The published hash must be exactly 64 hex characters, and the comparison ignores case.
        // For example, an uppercase published value still matches the lowercase output of huella.
        require(m.optString("sha256").matches(Regex("[a-fA-F0-9]{64}")) && huella(archivo).equals(m.getString("sha256"), true)) {
            "La descarga no coincide con la versión publicada"
        }
        val banderas = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        // A file that is not a readable package yields null, and error() turns it into an
        // IllegalStateException.
        val nueva = c.packageManager.getPackageArchiveInfo(archivo.absolutePath, banderas) ?: error("La descarga no es una app válida")
        val actual = c.packageManager.getPackageInfo(c.packageName, banderas)
        require(nueva.packageName == c.packageName) { "La actualización no pertenece a Siniestros" }
        // An empty signer set for the installed app is rejected, so two empty sets never count as
        // a match.
        require(firmas(actual).isNotEmpty() && firmas(actual) == firmas(nueva)) { "La firma no coincide con la app instalada" }
        archivo
    } catch (e: Exception) {
        // Any failed or unverified download is deleted before rethrowing, so the dialog shows the
        // message.
        archivo.delete()
        throw e
    }
}
