package com.quadarix.siniestros.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper

import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface

import com.quadarix.siniestros.BuildConfig
import com.quadarix.siniestros.R
import com.quadarix.siniestros.net.Api

import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONObject

/**
 * Preparación uniforme de toda evidencia fotográfica del extra.
 *
 * Toda foto sale con lo mismo: el lado mayor limitado a 1600 px y calidad
 * 88 JPEG, metadatos EXIF completos y una franja translúcida abajo con los
 * sellos que da la APLICACIÓN (no la cámara ni la galería): folio del
 * siniestro, hora del centro, GPS cuando lo hay y quién la tomó. El origen se
 * declara honestamente: captura EN SITIO (cámara, GPS verificado por esta app)
 * o FOTO DE GALERÍA (su fecha y ubicación las dice el archivo original).
 */
object Evidencia {

    /** Lado mayor de toda imagen subida. */
    const val LADO = 1600

    private val zona: ZoneId = ZoneId.of("America/Mexico_City")
    private val formatoFecha =
        DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss", Locale.forLanguageTag("es-MX"))

    /** Una foto ya lista para subir: JPEG y su reseña de metadatos. */
    data class Foto(val bytes: ByteArray, val metadatos: JSONObject)

    val PERMISOS = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    /**
     * Either permission is enough, so coarse alone counts as granted.
     */
    fun tienePermiso(context: Context): Boolean =
        PERMISOS.any {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

    fun dispositivo(): String =
        "${Build.MANUFACTURER.replaceFirstChar(Char::uppercase)} ${Build.MODEL}".take(80)

    /**
     * La mejor ubicación disponible en el momento del botón: escucha GPS y red
     * hasta una lectura ≤30 m o hasta [esperaMs]; si no llega, devuelve la más
     * precisa vista (incluida la caché de menos de 2 min). Sin permiso, sin
     * proveedores o sin lectura devuelve null.
     */
    @Suppress("MissingPermission")
    suspend fun ubicacion(context: Context, esperaMs: Long): Location? {
        if (!tienePermiso(context)) return null
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val proveedores = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
        if (proveedores.isEmpty()) return null

        // Lectura en caché reciente (<120 s): queda como respaldo.
        var mejor: Location? = proveedores
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .filter { System.currentTimeMillis() - it.time < 120_000 }
            .minByOrNull { it.accuracy }

        val fresca: Location? = withTimeoutOrNull(esperaMs) {
            suspendCancellableCoroutine { cont ->
                val escucha = object : LocationListener {
                    override fun onLocationChanged(l: Location) {
                        // Every reading, even an imprecise one, can become the fallback, so a
                        // timeout still returns the most precise reading seen.
                        mejor = if (mejor == null || l.accuracy < mejor!!.accuracy) l else mejor
                        // Both providers can deliver readings. Checking isActive keeps the
                        // coroutine from being resumed twice.
                        if (l.accuracy <= 30f && cont.isActive) {
                            lm.removeUpdates(this)
                            cont.resume(l)
                        }
                    }

                    @Deprecated("Requerido en Android 9 y anteriores")
                    override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
                    override fun onProviderEnabled(p: String) {}
                    override fun onProviderDisabled(p: String) {}
                }
                // Before Android 12, coarse permission alone refuses GPS updates with a
                // SecurityException: that provider is then skipped and the others still listen.
                proveedores.forEach { p ->
                    runCatching { lm.requestLocationUpdates(p, 1_000L, 0f, escucha, Looper.getMainLooper()) }
                }
                // Also runs when withTimeoutOrNull cancels at esperaMs, so the listener never
                // outlives the call.
                cont.invokeOnCancellation { lm.removeUpdates(escucha) }
            }
        }
        // When the wait times out, fresca is null and the fallback is used. The fallback may be
        // the cached reading or null.
        return fresca ?: mejor
    }

    /**
     * Foto lista para subir. Camara → [enSitio] = true: la app pone fecha y
     * GPS (los de [lugar]); galería → false: se leen la fecha y el GPS del
     * archivo original y la franja declara que son de origen.
     */
    suspend fun preparar(
        context: Context,
        uri: Uri,
        siniestro: String,
        enSitio: Boolean,
        lugar: Location?,
    ): Foto = withContext(Dispatchers.IO) {
        // 1) Metadatos del original: GPS, fabricante/modelo y la hora REAL de
        //    la captura (DateTimeOriginal + offset), no el momento de subida.
        var latlon: DoubleArray? = null
        var fabrica = ""
        var fechaOriginal: Instant? = null
        // If the stream cannot be opened, the defaults stay: no GPS, a blank fabrica and no date.
        context.contentResolver.openInputStream(uri)?.use { input ->
            val exif = ExifInterface(input)
            latlon = exif.latLong
            fabrica = listOfNotNull(
                exif.getAttribute(ExifInterface.TAG_MAKE),
                exif.getAttribute(ExifInterface.TAG_MODEL),
            ).joinToString(" ").trim()
            fechaOriginal = leerFecha(exif)
        }

        // 2) Pixeles uniformes: derecha (orientación viene del EXIF) y a LADO px.
        val base = cargarDerecha(context, uri)

        // 3) Folio + sellos que da la app.
        val folio = UUID.randomUUID().toString().replace("-", "")
            .take(12).uppercase(Locale.ROOT)
        // For gallery photos the date comes from the file and stays null when the file has none.
        val capturada = if (enSitio) Instant.now() else fechaOriginal
        val lat = if (enSitio) lugar?.latitude else latlon?.getOrNull(0)
        val lon = if (enSitio) lugar?.longitude else latlon?.getOrNull(1)
        // Precision exists only for on-site captures, because a file's EXIF carries no accuracy
        // here.
        val precision = if (enSitio) lugar?.accuracy?.toDouble() else null
        val camara = if (enSitio) dispositivo() else fabrica.ifBlank { "cámara desconocida" }

        val linea1 = (if (enSitio) "CAPTURA EN SITIO" else "FOTO DE GALERÍA") +
            " · Siniestro $siniestro"
        val linea2 = capturada?.let { formatoFecha.format(it.atZone(zona)) + " (hora del centro)" }
            ?: "Fecha original desconocida"
        val linea3 = if (lat != null && lon != null) {
            "GPS %.6f, %.6f".format(Locale.US, lat, lon) +
                (precision?.let { " ±%.0f m".format(Locale.US, it) } ?: "")
        } else {
            "UBICACIÓN NO DISPONIBLE"
        }
        val linea4 = "Tomó: ${Api.nombre?.takeUnless { it.isNullOrBlank() } ?: "—"} · $camara"
        val linea5 = "Folio $folio"

        val estampada = estampar(context, base, listOf(linea1, linea2, linea3, linea4, linea5))

        // 4) JPEG con metadatos completos y sellos propios de esta app.
        val out = File(context.cacheDir, "documentos").apply { mkdirs() }
        val archivo = File.createTempFile("evidencia-", ".jpg", out)
        try {
            FileOutputStream(archivo).use { estampada.compress(Bitmap.CompressFormat.JPEG, 88, it) }
            // Tags are written only after compress, which writes the file with no EXIF of its own.
            val exif = ExifInterface(archivo)
            if (capturada != null) {
                val z = capturada.atZone(zona)
                exif.setAttribute(
                    ExifInterface.TAG_DATETIME_ORIGINAL,
                    DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss").format(z),
                )
                exif.setAttribute(
                    ExifInterface.TAG_OFFSET_TIME_ORIGINAL,
                    z.offset.id.replace("Z", "+00:00"),
                )
            }
            // DATETIME always records the moment of processing. DATETIME_ORIGINAL keeps the
            // capture time.
            exif.setAttribute(
                ExifInterface.TAG_DATETIME,
                DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss").format(Instant.now().atZone(zona)),
            )
            // On site, the full fix from lugar is written. From the gallery, only the original
            // coordinates are copied back.
            if (enSitio && lugar != null) {
                exif.setGpsInfo(lugar)
            } else if (lat != null && lon != null) {
                exif.setLatLong(lat, lon)
            }
            exif.setAttribute(
                ExifInterface.TAG_MAKE,
                if (enSitio) Build.MANUFACTURER else fabrica.substringBefore(" ").takeUnless { it.isBlank() },
            )
            exif.setAttribute(
                ExifInterface.TAG_MODEL,
                if (enSitio) Build.MODEL else fabrica.substringAfter(" ", "").takeUnless { it.isBlank() },
            )
            exif.setAttribute(ExifInterface.TAG_SOFTWARE, "SinisterAPP Siniestros ${BuildConfig.VERSION_NAME}")
            exif.setAttribute(ExifInterface.TAG_ARTIST, Api.nombre)
            exif.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, "Siniestro $siniestro")
            exif.setAttribute(ExifInterface.TAG_IMAGE_UNIQUE_ID, folio)
            // The pixels were already turned upright in cargarDerecha. Marking them normal keeps
            // viewers from rotating them a second time.
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
            exif.saveAttributes()

            val meta = JSONObject()
                .put("origen", if (enSitio) "camara" else "galeria")
                .put("folio", folio)
                .put("dispositivo", camara)
                .put("capturada", capturada?.toString() ?: JSONObject.NULL)
                .put("latitud", lat ?: JSONObject.NULL)
                .put("longitud", lon ?: JSONObject.NULL)
                .put("precision_m", precision ?: JSONObject.NULL)
            Foto(archivo.readBytes(), meta)
        } finally {
            // The temporary file is always deleted, even on failure. Its bytes were already read
            // into Foto.
            archivo.delete()
        }
    }

    /** Fecha de captura real del EXIF, con su offset si lo trae. */
    private fun leerFecha(exif: ExifInterface): Instant? {
        val texto = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
            ?: exif.getAttribute(ExifInterface.TAG_DATETIME)
            ?: return null
        val local = runCatching {
            LocalDateTime.parse(
                texto.trim(),
                DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss"),
            )
        }.getOrNull() ?: return null
        val offset = exif.getAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL)
        // With no offset tag, or an unparseable one, the local time is read in the phone's zone.
        return runCatching {
            OffsetDateTime.of(local, ZoneOffset.of(offset)).toInstant()
        }.getOrNull() ?: local.atZone(ZoneId.systemDefault()).toInstant()
    }

    /** Decodifica acotando a ~LADO px y rota por EXIF. */
    private fun cargarDerecha(context: Context, uri: Uri): Bitmap {
        val cr = context.contentResolver
        var muestra = 1
        val opciones = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opciones) }
        // Halves the sample size while the halved side stays at or above LADO, so the decode never
        // falls below LADO. A 4000 px side gives 2 (decoded at 2000 px), and a 1500 px side gives
        // 1. If the bounds decode failed, the sizes are not positive and the loop never runs.
        while (maxOf(opciones.outWidth, opciones.outHeight) / (muestra * 2) >= LADO) muestra *= 2

        val crudo = cr.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(
                input,
                null,
                BitmapFactory.Options().apply { inSampleSize = muestra; inMutable = true },
            )
        } ?: error("No se pudo leer la foto")

        val grados = cr.openInputStream(uri)?.use { input ->
            ExifInterface(input).rotationDegrees.toFloat()
        } ?: 0f
        // Finishes the reduction that sampling left. For example, 2000 px gives 0.8, which lands
        // on 1600 px. The value is capped at 1 so small photos are never enlarged.
        val escala = minOf(1f, LADO.toFloat() / maxOf(crudo.width, crudo.height))
        // Even with no rotation or scaling, this returns a mutable ARGB_8888 copy, because
        // estampar draws directly on the bitmap it receives.
        if (grados == 0f && escala == 1f) return crudo.copy(Bitmap.Config.ARGB_8888, true)
        val m = Matrix().apply {
            postScale(escala, escala)
            postRotate(grados)
        }
        return Bitmap.createBitmap(crudo, 0, 0, crudo.width, crudo.height, m, true)
            .copy(Bitmap.Config.ARGB_8888, true)
    }

    /** Franja inferior con los sellos de la app + ícono pequeño de la marca. */
    private fun estampar(context: Context, foto: Bitmap, lineas: List<String>): Bitmap {
        val lienzo = Canvas(foto)
        val ancho = foto.width.toFloat()
        // The 14 px floor keeps text legible on narrow images.
        val texto = maxOf(14f, ancho / 46f)
        val margen = texto * 0.8f
        val pluma = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = texto
            typeface = Typeface.DEFAULT
        }
        val negrita = Paint(pluma).apply { typeface = Typeface.DEFAULT_BOLD }
        // Strip height for five lines on a 1600 px wide image: texto ≈ 34.8 and margen ≈ 27.8, so
        // alto ≈ 55.7 + 34.8·1.3·5 ≈ 282 px.
        val alto = margen * 2 + texto * 1.3f * lineas.size
        lienzo.drawRect(0f, foto.height - alto, ancho, foto.height.toFloat(), Paint().apply {
            color = Color.argb(150, 0, 0, 0)
        })
        lineas.forEachIndexed { i, raw ->
            val y = foto.height - alto + margen + texto + i * texto * 1.3f
            lienzo.drawText(recortar(raw, if (i == 0) negrita else pluma, ancho - margen * 2), margen, y, if (i == 0) negrita else pluma)
        }
        // Ícono de la app: placa translúcida + marca.
        val tam = texto * 3f
        val caja = RectF(margen, margen, margen + tam, margen + tam)
        lienzo.drawRoundRect(caja, tam * 0.22f, tam * 0.22f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(context, R.color.fondo_sinister)
            alpha = 215
        })
        ContextCompat.getDrawable(context, R.drawable.ic_launcher_foreground)?.let { marca ->
            val pad = tam * 0.25f
            // The drawable extends pad beyond the plate on every side.
            marca.setBounds(
                (caja.left - pad).toInt(), (caja.top - pad).toInt(),
                (caja.right + pad).toInt(), (caja.bottom + pad).toInt(),
            )
            marca.alpha = 235
            marca.draw(lienzo)
        }
        lienzo.drawText(
            "SinisterAPP",
            caja.right + margen * 0.7f, caja.centerY() + texto * 1.35f * 0.35f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                textSize = texto * 1.35f
                typeface = Typeface.DEFAULT_BOLD
                setShadowLayer(texto * 0.25f, 0f, 0f, Color.argb(200, 0, 0, 0))
            },
        )
        return foto
    }

    /** Recorta con elipsis para que un texto largo (modelo de cámara) no se salga. */
    private fun recortar(t: String, p: Paint, ancho: Float): String {
        if (p.measureText(t) <= ancho) return t
        var s = t
        // At least four characters are always kept, so a very narrow width can still overflow.
        while (s.length > 4 && p.measureText("$s…") > ancho) s = s.dropLast(1)
        return "$s…"
    }
}
