/*
 * STAND-IN for the office server of Siniestros, which can't be had here. A small working
 * replacement: a local HTTP server (the JDK's com.sun.net.httpserver) that answers every route the
 * app calls with the JSON shapes the app's parsers read, from an in-memory store seeded from
 * semilla.json. Logins issue tokens; any other request with an unknown token gets 401.
 * Start it alone with `mvn -q -f stubs/pom.xml compile exec:java` (127.0.0.1:18765); the app's
 * tests start it in-process.
 */
package com.quadarix.siniestros.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Normalizer
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** A refusal: answered with this code and {"detail": message}. */
class Fallo(val codigo: Int, mensaje: String) : Exception(mensaje)

/** A binary answer (PDF, image, file). */
class Binario(val tipo: String, val bytes: ByteArray)

/** One request, already matched to its route: [params] are the path's {} parts in order. */
class Peticion(
    val metodo: String, val params: List<String>, val query: Map<String, String>,
    val tipo: String, val cuerpo: ByteArray, val usuario: JSONObject?, val empresa: String,
) {
    fun json() = JSONObject(String(cuerpo, Charsets.UTF_8))
    fun q(k: String) = query[k].orEmpty()
    fun id(i: Int = 0) = params[i].toIntOrNull() ?: throw Fallo(404, "No encontrado")
}

object Servidor {
    private class Ruta(val metodo: String, val patron: Regex, val huecos: Int, val publica: Boolean,
                       val accion: (Peticion) -> Any)

    private val rutas = mutableListOf<Ruta>()
    private val tokens = HashMap<String, JSONObject>()
    private var semilla = JSONObject()
    private var servidor: HttpServer? = null

    /** The store: table name → rows; anything else of the seed (e.g. "version") stays in [semilla]. */
    val tablas = HashMap<String, MutableList<JSONObject>>()

    /** Registers a route; each {} of [patron] matches one path segment. */
    fun ruta(metodo: String, patron: String, publica: Boolean = false, accion: (Peticion) -> Any) {
        val regex = Regex(patron.split("{}").joinToString("([^/]+)") { Regex.escape(it) })
        rutas += Ruta(metodo, regex, patron.split("{}").size - 1, publica, accion)
    }

    fun tabla(nombre: String): MutableList<JSONObject> = tablas.getOrPut(nombre) { mutableListOf() }

    /** A seed value that is not a table. */
    fun valor(nombre: String): JSONObject = semilla.getJSONObject(nombre)

    /** The row whose [campo] is [id], or 404. */
    fun fila(nombre: String, campo: String, id: Any): JSONObject =
        tabla(nombre).firstOrNull { it.opt(campo)?.toString() == id.toString() }
            ?: throw Fallo(404, "No existe el registro $id")

    fun nuevoId(nombre: String, campo: String) = (tabla(nombre).maxOfOrNull { it.optInt(campo) } ?: 0) + 1

    fun ahora(): String = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString()

    /** Text for comparison: lower case, accents dropped. */
    fun plano(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{Mn}"), "").lowercase()

    /** Whether any of [campos] contains [q] (case and accents ignored); a blank q matches all. */
    fun coincide(q: String, vararg campos: String?) = q.isBlank() || campos.any { plano(it.orEmpty()).contains(plano(q.trim())) }

    /** One page of [filas] (0-based) and whether there are more. */
    fun <T> pagina(filas: List<T>, pagina: Int, tam: Int = 20): Pair<List<T>, Boolean> =
        filas.drop(pagina * tam).take(tam) to (filas.size > (pagina + 1) * tam)

    fun arreglo(filas: Iterable<Any?>) = JSONArray().apply { filas.forEach { put(it) } }

    /** Reloads the seed: the store goes back to its starting state and every token is dropped. */
    fun reiniciar() {
        val texto = Servidor::class.java.getResourceAsStream("/semilla.json")!!.use { String(it.readBytes(), Charsets.UTF_8) }
        semilla = JSONObject(texto)
        tablas.clear(); tokens.clear()
        for (k in semilla.keys()) {
            val arr = semilla.optJSONArray(k) ?: continue
            tablas[k] = MutableList(arr.length()) { arr.getJSONObject(it) }
        }
    }

    /** Starts listening; the store is seeded the first time only. */
    fun iniciar(puerto: Int): HttpServer {
        servidor?.let { return it }
        if (tablas.isEmpty()) reiniciar()
        if (rutas.isEmpty()) { rutasSesion(); rutasSiniestros(); rutasFinanzas(); rutasVentas(); rutasConsultas() }
        // No executor: requests are served one at a time, so the store needs no locking.
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", puerto), 0)
        s.createContext("/") { atender(it) }
        s.start()
        servidor = s
        return s
    }

    fun detener() { servidor?.stop(0); servidor = null }

    fun iniciarToken(usuario: JSONObject): String = UUID.randomUUID().toString().also { tokens[it] = usuario }

    private fun atender(ex: HttpExchange) {
        val (codigo, tipo, bytes) = try {
            val camino = ex.requestURI.rawPath.trimEnd('/').ifEmpty { "/" }
            val candidatas = rutas.mapNotNull { r -> r.patron.matchEntire(camino)?.let { r to it } }
            val usuario = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
            val vencida = Fallo(401, "Tu sesión terminó; vuelve a entrar")
            val (ruta, hallada) = candidatas.filter { it.first.metodo == ex.requestMethod }
                .minByOrNull { it.first.huecos } ?: throw if (usuario == null) vencida else Fallo(404, "No encontrado")
            if (!ruta.publica && usuario == null) throw vencida
            val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }.associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }
            val peticion = Peticion(ex.requestMethod, hallada.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") },
                query, ex.requestHeaders.getFirst("Content-Type").orEmpty(), ex.requestBody.readBytes(), usuario,
                ex.requestHeaders.getFirst("X-Empresa").orEmpty())
            when (val r = ruta.accion(peticion)) {
                is Binario -> Triple(200, r.tipo, r.bytes)
                else -> Triple(200, "application/json; charset=utf-8", r.toString().toByteArray())
            }
        } catch (f: Fallo) {
            Triple(f.codigo, "application/json; charset=utf-8", JSONObject().put("detail", f.message).toString().toByteArray())
        } catch (e: Exception) {
            Triple(500, "application/json; charset=utf-8",
                JSONObject().put("detail", "Error del servidor: ${e.message}").toString().toByteArray())
        }
        ex.responseHeaders.add("Content-Type", tipo)
        ex.sendResponseHeaders(codigo, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    val puerto = args.firstOrNull()?.toInt() ?: 18765
    Servidor.iniciar(puerto)
    println("Servidor de prueba de Siniestros en http://127.0.0.1:$puerto (usuarios: admin/admin123 y oficina/oficina123, empresa demo)")
}
