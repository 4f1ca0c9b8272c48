/*
 * Wraps the backend's receivables, bulk-payment and catalog endpoints behind suspend functions.
 * Each one builds a path or JSON body, passes it to Api.pedir, and turns the reply into the data
 * classes declared here. Replies come either as a bare array or as an object whose "data" member
 * holds the array. Every list goes through the shared lista helper. Missing numeric fields fall
 * back to 0 or 0.0 instead of failing, so callers cannot tell zero from absent.
 */
package com.quadarix.siniestros.net

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** Finanzas y Facturación: cobranza (cuentas por cobrar) y pagos masivos. */
object ApiFinanzas {

    /**
     * One receivable row: monto is the original amount, debe the outstanding balance, and
     * actualizado is null when the server sends no date.
     */
    data class Cuenta(
        val id: Int, val idSiniestro: Int, val siniestro: String, val asegurado: String,
        val idAseguradora: Int, val aseguradora: String, val monto: Double, val debe: Double,
        val estatus: String, val codigo: String, val actualizado: String?, val observaciones: String
    )

    data class Abono(val monto: Double, val saldoAntes: Double, val tipo: String, val observaciones: String, val fecha: String?)

    data class Pendiente(val idSiniestro: Int, val siniestro: String, val asegurado: String, val debe: Double)

    /**
     * One case's share of a bulk payment, with its balance before and after that share.
     */
    data class Aplicado(val siniestro: String, val asegurado: String, val monto: Double, val saldoAntes: Double, val saldoDespues: Double)
    data class PagoMasivo(
        val folio: Int, val aseguradora: String, val montoTotal: Double, val tipo: String,
        val referencia: String, val observaciones: String, val fecha: String?, val siniestros: List<Aplicado>
    )

    /**
     * One page of the collections list plus its totals; hayMas tells the caller whether a further
     * page number is worth requesting.
     */
    data class Cobranza(val total: Int, val hayMas: Boolean, val pendientes: Int, val saldo: Double, val cuentas: List<Cuenta>)

    /** GET /api/cxc/movil — lista (paginada) + totales. */
    suspend fun cobranza(q: String, estado: String, pagina: Int): Cobranza {
        /**
         * Only the search text is URL-encoded, so spaces or ampersands in it cannot split the
         * query string.
         */
        val json = JSONObject(
            Api.pedir("/api/cxc/movil?q=${URLEncoder.encode(q, "UTF-8")}&estado=$estado&pagina=$pagina")
        )
        /**
         * Every field uses an opt accessor, so a reply missing any of them still yields a Cobranza
         * with 0, false or empty values instead of throwing.
         */
        return Cobranza(
            total = json.optInt("total"),
            hayMas = json.optBoolean("hay_mas"),
            pendientes = json.optInt("pendientes"),
            saldo = json.optDouble("saldo", 0.0),
            cuentas = lista(json.optJSONArray("data")) {
                // isNull is true for both an absent key and an explicit JSON null, so either case
                // becomes Kotlin null rather than whatever optString would return.
                Cuenta(
                    id = it.optInt("id"), idSiniestro = it.optInt("idsiniestro"),
                    siniestro = it.optString("siniestro"), asegurado = it.optString("asegurado"),
                    idAseguradora = it.optInt("idseguradora"), aseguradora = it.optString("aseguradora"),
                    monto = it.optDouble("monto", 0.0), debe = it.optDouble("debe", 0.0),
                    estatus = it.optString("estatus"), codigo = it.optString("codigo"),
                    actualizado = if (it.isNull("actualizado")) null else it.optString("actualizado"),
                    observaciones = it.texto("observaciones")
                )
            }
        )
    }

    /** GET /api/cxc/{siniestro}/abonos — historial de abonos de un caso. */
    suspend fun abonos(idSiniestro: Int): List<Abono> =
        lista(JSONArray(Api.pedir("/api/cxc/$idSiniestro/abonos"))) {
            Abono(it.optDouble("monto", 0.0), it.optDouble("saldo_antes", 0.0),
                it.optString("tipo"), it.texto("observaciones"),
                if (it.isNull("fecha")) null else it.optString("fecha"))
        }

    /** POST /api/cxc/abonar — registra un abono. */
    suspend fun abonar(c: Cuenta, monto: Double, tipo: String, observaciones: String): String {
        // A blank remark is sent as explicit JSON null, because passing Kotlin null to org.json's
        // put removes the key instead of writing null.
        val body = JSONObject()
            .put("idcliente", c.idAseguradora).put("idsiniestro", c.idSiniestro)
            .put("monto", monto).put("tipo_comprobante", tipo)
            .put("observaciones", observaciones.ifBlank { null } ?: JSONObject.NULL)
        // Returns only the reply's "message" text, or an empty string if there is none.
        return JSONObject(Api.pedir("/api/cxc/abonar", "POST", body)).optString("message")
    }

    data class Opcion(val id: String, val nombre: String, val detalle: String = "")
    data class Monto(val id: Int, val idSiniestro: Int, val siniestro: String, val aseguradora: String,
                     val monto: Double, val debe: Double, val deducible: Double, val observaciones: String)

    /** GET /api/montos/movil — montos de pago capturados por caso. */
    suspend fun montos(q: String): List<Monto> {
        /**
         * A reply without "data" gives a null array, which lista turns into an empty list.
         */
        val arr = JSONObject(Api.pedir(
            "/api/montos/movil?q=${URLEncoder.encode(q, "UTF-8")}"
        )).optJSONArray("data")
        return lista(arr) {
            Monto(it.optInt("id"), it.optInt("idsiniestro"), it.optString("siniestro"),
                it.optString("aseguradora"), it.optDouble("monto", 0.0), it.optDouble("debe", 0.0),
                it.optDouble("deducible", 0.0), it.texto("observaciones"))
        }
    }

    /** GET /api/montos/siniestros_disponibles — casos sin monto, para el select. */
    suspend fun siniestrosSinMonto(): List<Opcion> =
        lista(JSONArray(Api.pedir("/api/montos/siniestros_disponibles"))) {
            Opcion(it.optString("id"), it.optString("text"))
        }

    /** POST (nuevo) o PUT (existente) /api/montos. */
    suspend fun guardarMonto(id: Int?, idSiniestro: Int, monto: Double, observaciones: String) {
        val body = JSONObject()
            .put("idsiniestro", idSiniestro).put("monto", monto)
            .put("observamonto", observaciones.ifBlank { null } ?: JSONObject.NULL)
        // A null id creates a new amount; otherwise the record with that id is replaced. The reply
        // body is ignored in both cases.
        if (id == null) Api.pedir("/api/montos/", "POST", body)
        else Api.pedir("/api/montos/$id", "PUT", body)
    }

    /** GET /api/aseguradoras — catálogo (cuerpo con "data"). */
    suspend fun aseguradoras(): List<Opcion> {
        val arr = JSONObject(Api.pedir("/api/aseguradoras/")).optJSONArray("data")
        // These keys include spaces and an accented letter and must match the server's column
        // names exactly.
        return lista(arr) { Opcion(it.optString("ID"), it.optString("Nombre Comercial"), it.optString("Descripción")) }
    }

    /** POST (nueva) o PUT (existente) /api/aseguradoras. */
    suspend fun guardarAseguradora(id: String?, nombre: String, descripcion: String) {
        // condicion is sent as true on both create and update.
        val body = JSONObject().put("nombreseg", nombre)
            .put("descripcion", descripcion.ifBlank { null } ?: JSONObject.NULL).put("condicion", true)
        if (id == null) Api.pedir("/api/aseguradoras/", "POST", body)
        else Api.pedir("/api/aseguradoras/$id", "PUT", body)
    }

    /** GET /api/estatus — catálogo (cuerpo con "data"). */
    suspend fun estatus(): List<Opcion> {
        val arr = JSONObject(Api.pedir("/api/estatus/")).optJSONArray("data")
        return lista(arr) { Opcion(it.optString("ID Estatus"), it.optString("Descripción")) }
    }

    /** POST (nuevo) o PUT (existente) /api/estatus. */
    suspend fun guardarEstatus(nuevo: Boolean, clave: String, descripcion: String) {
        val body = JSONObject().put("idedosiniestro", clave).put("edosiniestrodes", descripcion)
        // Unlike the other save functions, create versus update is chosen by a flag, because the
        // status key exists for new records too. For an update the key is URL-encoded into the
        // path as well as sent in the body.
        if (nuevo) Api.pedir("/api/estatus/", "POST", body)
        else Api.pedir("/api/estatus/${URLEncoder.encode(clave, "UTF-8")}", "PUT", body)
    }

    /** Siniestros de una aseguradora con saldo pendiente (para el reparto del pago masivo). */
    suspend fun pendientes(idAseguradora: Int): List<Pendiente> =
        lista(JSONArray(Api.pedir("/api/cxc/siniestros_por_cliente?idcliente=$idAseguradora"))) {
            // The case id is read from "id" here, not from "idsiniestro" as in the other
            // endpoints.
            Pendiente(it.optInt("id"), it.optString("siniestro"), it.optString("asegurado"), it.optDouble("debe", 0.0))
        }

    /**
     * Shared parser for one bulk payment, used for both the pagoMasivo reply and each item of
     * pagosMasivos. A missing "siniestros" array gives an empty list.
     */
    private fun pago(json: JSONObject) = PagoMasivo(
        folio = json.optInt("folio"), aseguradora = json.optString("aseguradora"),
        montoTotal = json.optDouble("monto_total", 0.0), tipo = json.optString("tipo"),
        referencia = json.texto("referencia"), observaciones = json.texto("observaciones"),
        fecha = if (json.isNull("fecha")) null else json.optString("fecha"),
        siniestros = lista(json.optJSONArray("siniestros")) {
            Aplicado(it.optString("siniestro"), it.optString("asegurado"), it.optDouble("monto", 0.0),
                it.optDouble("saldo_antes", 0.0), it.optDouble("saldo_despues", 0.0))
        }
    )

    /** POST /api/cxc/abonar_masivo — reparte un monto entre varios siniestros. */
    suspend fun pagoMasivo(idAseguradora: Int, monto: Double, tipo: String, referencia: String,
                           observaciones: String, aplicaciones: List<Pair<Int, Double>>): PagoMasivo {
        // monto_total is sent as given, separately from the per-case amounts. For example,
        // aplicaciones [(12, 500.0), (15, 250.0)] becomes
        // [{"idsiniestro":12,"monto":500.0},{"idsiniestro":15,"monto":250.0}] in the same order.
        val body = JSONObject().put("idcliente", idAseguradora).put("monto_total", monto)
            .put("tipo_comprobante", tipo).put("referencia", referencia.ifBlank { null } ?: JSONObject.NULL)
            .put("observaciones", observaciones.ifBlank { null } ?: JSONObject.NULL)
            .put("aplicaciones", JSONArray().apply {
                for ((idSiniestro, mto) in aplicaciones) put(JSONObject().put("idsiniestro", idSiniestro).put("monto", mto))
            })
        // The reply is parsed as the created payment, so the caller gets its folio and each case's
        // balance before and after.
        return pago(JSONObject(Api.pedir("/api/cxc/abonar_masivo", "POST", body)))
    }

    /** GET /api/cxc/pagos_masivos — pagos masivos con su detalle. */
    suspend fun pagosMasivos(): List<PagoMasivo> =
        lista(JSONObject(Api.pedir("/api/cxc/pagos_masivos")).optJSONArray("data")) { pago(it) }

    /**
     * Builds the list by applying f to each array element in index order.
     */
    private fun <T> lista(arr: JSONArray?, f: (JSONObject) -> T): List<T> {
        // optJSONArray returns null for a missing or non-array field, and this case yields an
        // empty list.
        if (arr == null) return emptyList()
        // getJSONObject throws JSONException if an element is not an object, so one bad element
        // fails the whole list.
        return (0 until arr.length()).map { f(arr.getJSONObject(it)) }
    }
}
