package com.quadarix.siniestros.net

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

// JSONObject.optString devuelve la cadena "null" cuando el campo viene JSON null
internal fun JSONObject.texto(k: String) = if (isNull(k)) "" else optString(k)

/** Siniestros: lista, alta/edición, seguimiento, reporte fotográfico y PDFs. */
object ApiSiniestros {

    data class Anio(val anio: Int, val total: Int)

    data class Estatus(val codigo: String, val nombre: String, val total: Int)

    data class Fila(
        val id: Int, val folio: String, val asegurado: String, val aseguradora: String,
        val ciudad: String, val estatus: String, val codigo: String, val fecha: String,
        val deducible: Boolean,
    )

    data class Pagina(val filas: List<Fila>, val estatus: List<Estatus>, val total: Int, val hayMas: Boolean)

    data class Opcion(val id: String, val nombre: String)

    data class Catalogos(
        val aseguradoras: List<Opcion>, val analistas: List<Opcion>,
        val estados: List<Opcion>, val personal: List<Opcion>,
        /** Catálogo de estatus, para el seguimiento. */
        val estatus: List<Estatus>,
    )

    /** Un movimiento del seguimiento. */
    data class Movimiento(
        val codigo: String, val estatus: String, val observaciones: String,
        val usuario: String, val fecha: String?,
    )

    /** Una foto del reporte fotográfico. */
    data class Foto(val id: Int, val descripcion: String, val origen: String, val fecha: String?)

    private fun <T> lista(arr: JSONArray?, f: (JSONObject) -> T): List<T> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { f(arr.getJSONObject(it)) }
    }

    private fun opciones(arr: JSONArray?) = lista(arr) { Opcion(it.texto("id"), it.texto("nombre")) }

    /** GET /api/siniestros/movil — una página de la lista, con el catálogo de estatus y sus conteos. */
    suspend fun lista(q: String, estatus: String, pagina: Int, anio: Int): Pagina {
        val o = JSONObject(Api.pedir("/api/siniestros/movil?q=${URLEncoder.encode(q, "UTF-8")}" +
                "&estatus=${URLEncoder.encode(estatus, "UTF-8")}&pagina=$pagina&anio=$anio"))
        return Pagina(
            lista(o.optJSONArray("data")) {
                Fila(it.optInt("id"), it.texto("siniestro"), it.texto("asegurado"),
                    it.texto("aseguradora"), it.texto("ciudad"), it.texto("estatus"),
                    it.texto("codigo"), it.texto("fecha"), it.optBoolean("tiene_deducible"))
            },
            lista(o.optJSONArray("estatus")) { Estatus(it.texto("codigo"), it.texto("nombre"), it.optInt("total")) },
            o.optInt("total"), o.optBoolean("hay_mas"),
        )
    }

    /** Años con siniestros, del más reciente al más antiguo. */
    suspend fun anios(): List<Anio> =
        lista(JSONArray(Api.pedir("/api/siniestros/anios"))) { Anio(it.optInt("anio"), it.optInt("total")) }

    suspend fun catalogos(): Catalogos {
        val o = JSONObject(Api.pedir("/api/siniestros/catalogos"))
        return Catalogos(opciones(o.optJSONArray("aseguradoras")), opciones(o.optJSONArray("analistas")),
            opciones(o.optJSONArray("estados")), opciones(o.optJSONArray("personal")),
            lista(o.optJSONArray("estatus")) { Estatus(it.texto("codigo"), it.texto("nombre"), 0) })
    }

    /** El registro completo del siniestro, tal como lo guarda el servidor. */
    suspend fun obtener(id: Int): JSONObject = JSONObject(Api.pedir("/api/siniestros/$id"))

    /** ¿Ya hay otro siniestro con ese número? [id] es el que se edita (null en un alta). */
    suspend fun existe(folio: String, id: Int?): Boolean =
        JSONObject(Api.pedir("/api/siniestros/existe?siniestro=${URLEncoder.encode(folio, "UTF-8")}" +
                (id?.let { "&id=$it" } ?: ""))).optBoolean("existe")

    /** POST (alta, id null) o PUT; devuelve el registro guardado con su idmovint. */
    suspend fun guardar(id: Int?, cuerpo: JSONObject): JSONObject =
        JSONObject(if (id == null) Api.pedir("/api/siniestros/", "POST", cuerpo)
        else Api.pedir("/api/siniestros/$id", "PUT", cuerpo))

    // ─── Seguimiento ────────────────────────────────────────────────────────────────────────

    suspend fun seguimiento(id: Int): List<Movimiento> =
        lista(JSONArray(Api.pedir("/api/siniestros/$id/seguimiento"))) {
            Movimiento(it.texto("codigo"), it.texto("estatus"), it.texto("observaciones"),
                it.texto("usuario"), it.texto("fecha").ifBlank { null })
        }

    /** Registra un movimiento: el nuevo estatus con su nota. */
    suspend fun guardarSeguimiento(id: Int, codigo: String, observaciones: String) {
        Api.pedir("/api/siniestros/$id/seguimiento", "POST", JSONObject().put("codigo", codigo)
            .put("observaciones", observaciones.ifBlank { null } ?: JSONObject.NULL))
    }

    // ─── Reporte fotográfico ────────────────────────────────────────────────────────────────

    suspend fun fotos(id: Int): List<Foto> =
        lista(JSONArray(Api.pedir("/api/siniestros/$id/fotos"))) {
            Foto(it.optInt("id"), it.texto("descripcion"), it.texto("origen"), it.texto("fecha").ifBlank { null })
        }

    /** Ruta de la imagen de una foto, para [Api.bytes]. */
    fun rutaFoto(idFoto: Int) = "/api/siniestros/fotos/$idFoto"

    /** Sube una foto ya preparada con su reseña de metadatos. */
    suspend fun subirFoto(id: Int, nombre: String, bytes: ByteArray, metadatos: JSONObject) {
        Api.subirArchivos("/api/siniestros/$id/fotos", "fotos", listOf(nombre to bytes),
            mapOf("metadatos" to metadatos.toString()))
    }

    /** Nuevo orden de las fotos (ids en el orden deseado). */
    suspend fun ordenarFotos(id: Int, ids: List<Int>) {
        Api.pedir("/api/siniestros/$id/fotos/orden", "PUT", JSONObject().put("ids", JSONArray(ids)))
    }

    suspend fun describirFoto(idFoto: Int, descripcion: String) {
        Api.pedir("/api/siniestros/fotos/$idFoto", "PUT", JSONObject().put("descripcion", descripcion))
    }

    suspend fun borrarFoto(idFoto: Int) {
        Api.pedir("/api/siniestros/fotos/$idFoto", "DELETE")
    }

    /** Rutas de los dos PDFs del siniestro, para [com.quadarix.siniestros.ui.abrirPdf]. */
    fun rutaReporte(id: Int) = "/api/siniestros/$id/reporte.pdf"
    fun rutaMedicion(id: Int) = "/api/siniestros/$id/medicion.pdf"
}
