package com.quadarix.siniestros.net

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Sesión con el servidor que vive en memoria toda la App.
 *  El token, el nombre y el perfil se guardan cifrados y sobreviven al cierre. */
object Api {
    private const val PREFS = "siniestros_sesion"
    private var prefs: android.content.SharedPreferences? = null
    var token: String? = null
        private set
    var nombre: String? = null
        private set
    /** Perfil del usuario tal como lo informa el servidor. */
    var perfil: String = ""
        private set
    /** Aviso que explica un cierre de sesión por 401, para mostrarlo al volver al inicio
     *  de sesión. */
    var aviso: String? = null

    val conSesion get() = token != null

    /** Restaura la sesión guardada. Llamar una sola vez al iniciar la App. */
    fun iniciar(c: Context) {
        // This runs first and doesn't use the encrypted store, so the device headers and company
        // are ready even when that store fails.
        conocerEquipo(c)
        // If the encrypted store can't be created, prefs stays null: the session then lives only
        // in memory and every prefs?. call does nothing.
        prefs = runCatching {
            val llave = androidx.security.crypto.MasterKey.Builder(c)
                .setKeyScheme(androidx.security.crypto.MasterKey.KeyScheme.AES256_GCM).build()
            androidx.security.crypto.EncryptedSharedPreferences.create(
                c, PREFS, llave,
                androidx.security.crypto.EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                androidx.security.crypto.EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }.getOrNull()
        token = prefs?.getString("token", null)
        nombre = prefs?.getString("nombre", null)
        perfil = prefs?.getString("perfil", "") ?: ""
    }

    // ─── Trazabilidad del EQUIPO por cabeceras (no por el login) ───────────────────────────
    // El login no manda identidad de teléfono; estas cabeceras identifican el EQUIPO y se
    // mandan en CADA petición (lectura, escritura y SUBIDA de foto).
    /** Identificador del aparato (Android ID, o "sin-id" si no se obtiene). */
    private var equipo = ""
    /** Nombre legible del aparato: Marca + modelo. */
    private var nombreEquipo = ""

    /** Empresa activa (slug). Se recuerda entre aperturas y, si no está vacía, va en la
     *  cabecera `X-Empresa` de cada petición. */
    var empresa: String = ""
        private set
    /** Preferencias sin cifrar donde se recuerda la empresa. */
    private var prefsEmpresa: android.content.SharedPreferences? = null

    /** Fija la empresa activa (slug). La guarda para las próximas aperturas de la App. */
    fun fijarEmpresa(valor: String) {
        // Example: "  Transportes Sur-2 " becomes "transportessur-2". The slug goes in a header,
        // which takes ASCII only: accents are split off and dropped ("Compañía" becomes "compania").
        val limpio = java.text.Normalizer.normalize(valor.trim().lowercase(), java.text.Normalizer.Form.NFD)
            .filter { (it.isLetterOrDigit() && it.code < 128) || it == '-' }.take(30)
        empresa = limpio
        prefsEmpresa?.edit()?.putString("empresa", limpio)?.apply()
    }

    /** Arma la identidad del EQUIPO (id + nombre legible) y restaura la empresa recordada. */
    private fun conocerEquipo(c: Context) {
        prefsEmpresa = c.getSharedPreferences("sinisterapp_empresa", Context.MODE_PRIVATE)
        empresa = prefsEmpresa?.getString("empresa", "") ?: ""
        equipo = runCatching {
            android.provider.Settings.Secure.getString(
                c.contentResolver, android.provider.Settings.Secure.ANDROID_ID)
        }.getOrNull().orEmpty().ifBlank { "sin-id" }
        nombreEquipo = run {
            val m = android.os.Build.MANUFACTURER
            val mo = android.os.Build.MODEL
            val completo = "$m $mo".trim()
            // The first letter is capitalized before the ASCII filter. Example: "samsung SM-A515F"
            // becomes "Samsung SM-A515F".
            val capitalizado = completo.replaceFirstChar { it.uppercase() }
            capitalizado.filter { it.code in 0x20..0x7E }.take(100)
        }
    }

    fun cerrarSesion() {
        token = null; nombre = null; perfil = ""
        // Only the encrypted store is wiped; the company lives in separate preferences and
        // survives logout.
        prefs?.edit()?.clear()?.apply()
    }

    // Todas las rutas se llaman contra el mismo servidor: /api/app/...
    private val BASE = com.quadarix.siniestros.BuildConfig.BASE_URL

    /** Abre una conexión hacia la API con cabeceras comunes y el bearer si existe. */
    private fun conexion(ruta: String, metodo: String, tipo: String? = null): HttpURLConnection {
        val c = URL(BASE + ruta).openConnection() as HttpURLConnection
        c.requestMethod = metodo
        c.connectTimeout = 15_000
        c.readTimeout = 30_000
        c.setRequestProperty("Accept", "application/json")
        // TRAZABILIDAD DEL EQUIPO: en CADA petición (incluida la subida de fotos) se identifica
        // el aparato.
        if (empresa.isNotEmpty()) c.setRequestProperty("X-Empresa", empresa)
        // After conocerEquipo, equipo is at least "sin-id", so it is empty only if iniciar was
        // never called.
        if (equipo.isNotEmpty()) {
            c.setRequestProperty("X-Dispositivo", "android:$equipo")
            // Nombre legible, ya filtrado a ASCII imprimible para que quepa en la cabecera.
            c.setRequestProperty("X-Dispositivo-Nombre", nombreEquipo)
        }
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (tipo != null) { c.setRequestProperty("Content-Type", tipo); c.doOutput = true }
        return c
    }

    /** Lee la respuesta (éxito o error): si el token venció o se revocó, la sesión ya no es
     *  válida y se limpia para volver al inicio de sesión. */
    private fun leer(c: HttpURLConnection): ByteArray {
        val code = c.responseCode
        val stream = if (code in 200..299) c.inputStream else c.errorStream
        // errorStream can be null; an empty body then leads to the generic message below.
        val bytes = stream?.use { it.readBytes() } ?: byteArrayOf()
        // Sesión vencida/revocada: se limpia y se avisa (se muestra al volver al login).
        // Solo dispara si había una sesión viva; una clave mal tecleada en el login (sin
        // token) debe mostrar SU mensaje de error, no el aviso de cierre de sesión.
        if (code == 401) {
            // Without a live token, a 401 means bad credentials, so the session is left alone and
            // only the exception is thrown; entrar turns it into its own message.
            if (token != null) {
                // A blank detail or the generic "Inicia sesión" leaves aviso null, so the login
                // screen shows only a specific reason.
                aviso = runCatching { JSONObject(String(bytes)).optString("detail") }
                    .getOrNull()?.takeIf { it.isNotBlank() && it != "Inicia sesión" }
                // The session is cleared before throwing, so conSesion is already false wherever
                // the exception is handled.
                cerrarSesion()
            }
            throw SesionVencidaException()
        }
        if (code !in 200..299) {
            val detalle = runCatching {
                val det = JSONObject(String(bytes)).opt("detail")
                // "detail" llega como texto o como lista de errores ([{msg,...}]); de la lista
                // se muestra el primero.
                when (det) {
                    is JSONArray -> det.getJSONObject(0).optString("msg")
                    // A missing "detail", an empty list or a non-JSON body all end in "Error N del
                    // servidor".
                    null -> null
                    else -> det.toString()
                }
            }.getOrNull()
            throw ErrorApi(code, detalle ?: "Error $code del servidor")
        }
        return bytes
    }

    /** Petición JSON genérica; si hay cuerpo, se manda como JSON. */
    internal suspend fun pedir(ruta: String, metodo: String = "GET", cuerpo: Any? = null): String =
        withContext(Dispatchers.IO) {
            val c = conexion(ruta, metodo, if (cuerpo != null) "application/json; charset=utf-8" else null)
            try {
                // Kotlin's toByteArray() encodes UTF-8, which matches the declared charset.
                if (cuerpo != null) c.outputStream.use { it.write(cuerpo.toString().toByteArray()) }
                String(leer(c))
            } finally { c.disconnect() }
        }

    /** Descarga binaria. Devuelve null si el servidor no la entregó. */
    suspend fun bytes(ruta: String): ByteArray? = withContext(Dispatchers.IO) {
        val c = conexion(ruta, "GET")
        // Any failure, a 401 included, becomes null; leer has already cleared the session by then.
        // The connection is closed on both paths.
        runCatching { leer(c) }.getOrNull().also { c.disconnect() }
    }

    /** Sube fotos (multipart/form-data) con campos de formulario opcionales como extra. */
    internal suspend fun subirArchivos(
        ruta: String, campo: String, archivos: List<Pair<String, ByteArray>>,
        campos: Map<String, String> = emptyMap()
    ): String = withContext(Dispatchers.IO) {
        // A random boundary keeps the delimiter from appearing inside the image bytes.
        val frontera = "Siniestros${UUID.randomUUID()}"
        val c = conexion(ruta, "POST", "multipart/form-data; boundary=$frontera")
        // Uploads get 120 s to respond, against 30 s for other requests.
        c.readTimeout = 120_000
        try {
            c.outputStream.use { out ->
                for ((nombre, datos) in archivos) {
                    // Every file part is declared image/jpeg, whatever its name.
                    out.write("--$frontera\r\nContent-Disposition: form-data; name=\"$campo\"; filename=\"$nombre\"\r\nContent-Type: image/jpeg\r\n\r\n".toByteArray())
                    out.write(datos)
                    out.write("\r\n".toByteArray())
                }
                for ((k, v) in campos) {
                    out.write("--$frontera\r\nContent-Disposition: form-data; name=\"$k\"\r\nContent-Type: text/plain; charset=utf-8\r\n\r\n".toByteArray())
                    out.write(v.toByteArray()); out.write("\r\n".toByteArray())
                }
                // The trailing "--" closes the multipart body.
                out.write("--$frontera--\r\n".toByteArray())
            }
            String(leer(c))
        } finally { c.disconnect() }
    }

    // ─── Sesión ─────────────────────────────────────────────────────────────────────────────

    /** Inicia sesión con usuario y clave; guarda el token de forma segura. */
    suspend fun entrar(usuario: String, clave: String) {
        val respuesta = try {
            JSONObject(pedir("/api/app/login", "POST",
                JSONObject().put("username", usuario).put("password", clave)))
        } catch (e: SesionVencidaException) {
            // El código 401 fue de CREDENCIALES (no de sesión): un texto propio.
            throw ErrorApi(401, "Usuario o contraseña incorrectos")
        }
        // getString throws if there is no token, so nothing is assigned or saved. Missing name or
        // profile fields become "".
        token = respuesta.getString("token")
        nombre = respuesta.optString("nombre")
        perfil = respuesta.optString("perfil")
        prefs?.edit()?.putString("token", token)?.putString("nombre", nombre)
            ?.putString("perfil", perfil)?.apply()
    }

    /** Qué menú le toca: {perfil, chofer: bool, administracion: bool, modulos: [...]}. */
    suspend fun accesos(): Accesos {
        val j = JSONObject(pedir("/api/app/accesos"))
        // The profile is updated in memory only, not in the encrypted store.
        perfil = j.optString("perfil")
        val arr = j.optJSONArray("modulos") ?: JSONArray()
        val mods = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // A module missing any of these fields makes the whole call fail.
            ModuloAdmin(o.getString("grupo"), o.getString("titulo"), o.getString("ruta"))
        }
        return Accesos(j.optBoolean("chofer"), j.optBoolean("administracion"), mods)
    }

    /** Información de versiones de la App que publica el servidor. */
    suspend fun versiones(): JSONObject = JSONObject(pedir("/api/app/versiones"))
}
