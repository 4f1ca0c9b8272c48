/*
 * Fetches report and catalog data through Api.pedir, parses the JSON text with org.json, and turns
 * each record into display rows. The report functions build a path plus an optional query string
 * from query, then map each entry of the response's "data" array into a Fila using lista and s.
 * They return a Resultado with a count, optional summary pairs and rows. The catalog functions
 * return id/name pairs for filter choices instead. No state is kept between calls.
 */
package com.quadarix.siniestros.net

import com.quadarix.siniestros.ui.dinero
import com.quadarix.siniestros.ui.dineroCompleto
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

object ApiConsultas {

    /**
     * Catalog choice; each endpoint fills it from different JSON keys (id/text, ID/Nombre
     * Comercial, id/nombre).
     */
    data class Opcion(val id: String, val nombre: String)

    /**
     * One display row; valor and detalle hold text that is already formatted, and fecha is null
     * when the API sends a blank, null or missing date.
     */
    data class Fila(
        val titulo: String,
        val subtitulo: String,
        val detalle: String,
        val valor: String,
        val codigo: String = "",
        val fecha: String? = null,
        /** Si es true, la fila se muestra resaltada. */
        val alerta: Boolean = false,
        /** Etiqueta informativa corta (p.ej. el estatus del siniestro). */
        val etiqueta: String = "",
    )

    /**
     * total is the API's "total" for the movil and pagos reports but the parsed row count for
     * compras and ventas.
     */
    data class Resultado(
        val total: Int,
        /** Pares etiqueta->valor del resumen. */
        val resumen: List<Pair<String, String>>,
        val filas: List<Fila>,
    )

    /**
     * Drops pairs whose value is null or blank and URL-encodes only the values as UTF-8. For
     * example ("q" to "a b", "desde" to null) gives "?q=a+b", and all-blank input gives "" so no
     * "?" is added.
     */
    private fun query(vararg p: Pair<String, String?>): String {
        val qs = p.filter { !it.second.isNullOrBlank() }
            .joinToString("&") { "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}" }
        return if (qs.isEmpty()) "" else "?$qs"
    }

    /**
     * A null array gives an empty list, so a missing "data" key yields no rows instead of an
     * error; getJSONObject throws if an element is not an object.
     */
    private fun <T> lista(arr: JSONArray?, f: (JSONObject) -> T): List<T> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { f(arr.getJSONObject(it)) }
    }

    /**
     * isNull is true for both a missing key and a JSON null, so both become ""; other values come
     * back as their string form.
     */
    private fun s(o: JSONObject, k: String): String =
        if (o.isNull(k)) "" else o.optString(k)

    suspend fun estatus(): List<Opcion> {
        val r = Api.pedir("/api/reportes/catalogos_estatus")
        // Expects a bare JSON array; the JSONArray constructor throws JSONException on any other
        // shape.
        return lista(JSONArray(r)) { Opcion(s(it, "id"), s(it, "text")) }
    }

    suspend fun aseguradoras(): List<Opcion> {
        val r = Api.pedir("/api/aseguradoras/")
        // This endpoint wraps the list under "data"; if the key is absent, optJSONArray gives null
        // and lista returns no options.
        val data = JSONObject(r).optJSONArray("data")
        return lista(data) { Opcion(s(it, "ID"), s(it, "Nombre Comercial")) }
    }

    suspend fun clientes(): List<Opcion> {
        val r = Api.pedir("/api/reportes/ventas/clientes")
        return lista(JSONArray(r)) { Opcion(s(it, "id"), s(it, "nombre")) }
    }

    suspend fun porEstatus(idEstatus: String?): Resultado {
        // A null or blank idEstatus leaves out the filter, so every status is requested.
        val r = Api.pedir("/api/reportes/movil/estatus" + query("estatus_id" to idEstatus))
        val o = JSONObject(r)
        return Resultado(o.optInt("total"), emptyList(),
            lista(o.optJSONArray("data")) {
                // Joins insurer and insured with " · " after dropping blanks, so a single present
                // value shows without a separator.
                Fila(
                    titulo = s(it, "siniestro"),
                    subtitulo = listOf(s(it, "aseguradora"), s(it, "asegurado"))
                        .filter { x -> x.isNotBlank() }.joinToString(" · "),
                    detalle = "Analista: " + s(it, "analista").ifBlank { "sin asignar" },
                    valor = "",
                    codigo = s(it, "codigo"),
                    fecha = s(it, "fecha").ifBlank { null },
                    etiqueta = s(it, "estatus"),
                )
            })
    }

    suspend fun porMontos(aseguradora: String?, minimo: String?, maximo: String?): Resultado {
        val r = Api.pedir("/api/reportes/movil/montos" + query(
            "aseguradora_id" to aseguradora, "monto_min" to minimo, "monto_max" to maximo))
        val o = JSONObject(r)
        // Summary totals use dinero while rows use dineroCompleto; missing sums default to 0.0.
        val resumen = listOf(
            "Monto total" to dinero(o.optDouble("suma_monto", 0.0)),
            "Saldo por cobrar" to dinero(o.optDouble("suma_saldo", 0.0))
        )
        return Resultado(o.optInt("total"), resumen,
            lista(o.optJSONArray("data")) {
                // Balance comes from "debe"; any amount above zero marks the row as an alert.
                val saldo = it.optDouble("debe", 0.0)
                Fila(
                    titulo = s(it, "siniestro"),
                    subtitulo = s(it, "aseguradora"),
                    detalle = "Deducible ${dineroCompleto(it.optDouble("deducible", 0.0))}" +
                        " · saldo ${dineroCompleto(saldo)}",
                    valor = dineroCompleto(it.optDouble("monto", 0.0)),
                    alerta = saldo > 0.0,
                )
            })
    }

    /** Antigüedad en días tomada de la API. */
    suspend fun porFecha(
        idEstatus: String?,
        desde: String?,
        hasta: String?,
    ): Resultado {
        val r = Api.pedir("/api/reportes/movil/fechas" + query(
            "estatus_id" to idEstatus, "desde" to desde, "hasta" to hasta))
        val o = JSONObject(r)
        return Resultado(o.optInt("total"), emptyList(),
            lista(o.optJSONArray("data")) {
                // Keeps a missing or null "dias" apart from 0, so an unknown age is not shown as
                // "hoy".
                val dias = if (it.isNull("dias")) null else it.optInt("dias")
                // For example 0 gives "hoy", 1 gives "hace 1 día" and 45 gives "hace 45 días"; 45
                // also sets alerta since it is above 30, while null counts as 0 and never alerts.
                val detalle = when {
                    dias == null -> "—"
                    dias == 0 -> "hoy"
                    dias == 1 -> "hace 1 día"
                    else -> "hace $dias días"
                }
                Fila(
                    titulo = s(it, "siniestro"),
                    subtitulo = s(it, "asegurado"),
                    detalle = "",
                    valor = detalle,
                    codigo = s(it, "codigo"),
                    fecha = s(it, "fecha").ifBlank { null },
                    alerta = (dias ?: 0) > 30,
                    etiqueta = s(it, "estatus"),
                )
            })
    }

    /**
     * Recibos de pago filtrados; el resumen suma lo cobrado.
     */
    suspend fun pagos(
        busqueda: String?,
        desde: String?,
        hasta: String?,
    ): Resultado {
        val r = Api.pedir(
            "/api/reportes/pagos" + query(
                "q" to busqueda,
                "desde" to desde,
                "hasta" to hasta,
            )
        )
        val o = JSONObject(r)
        // "%,d" groups digits by the default locale, for example 1234 as "1,234"; the count is the
        // API's total, not the number of parsed rows.
        val resumen = listOf(
            "Total cobrado" to dineroCompleto(o.optDouble("suma", 0.0)),
            "Pagos" to "%,d".format(o.optInt("total")),
        )
        // El "valor" lleva el signo "+".
        return Resultado(o.optInt("total"), resumen,
            lista(o.optJSONArray("data")) {
                Fila(
                    titulo = s(it, "siniestro"),
                    subtitulo = s(it, "aseguradora"),
                    detalle = listOf("Folio ${it.optInt("folio")}", s(it, "tipo"),
                        s(it, "observaciones"))
                        .filter { x -> x.isNotBlank() }.joinToString(" · "),
                    valor = "+" + dineroCompleto(it.optDouble("monto", 0.0)),
                    fecha = s(it, "fecha").ifBlank { null },
                )
            })
    }

    /**
     * Compras del rango de fechas; el total omite las anuladas.
     */
    suspend fun compras(desde: String?, hasta: String?): Resultado {
        val r = Api.pedir("/api/reportes/compras" + query(
            "desde" to desde, "hasta" to hasta))
        val o = JSONObject(r)
        // Tupla total/estado/fila: las anuladas no suman al total.
        data class Compra(val total: Double, val estado: String, val fila: Fila)
        val compras = lista(o.optJSONArray("data")) {
            Compra(
                total = it.optDouble("total", 0.0),
                estado = s(it, "estado"),
                fila = Fila(
                    titulo = s(it, "proveedor"),
                    subtitulo = s(it, "comprobante"),
                    detalle = listOf(s(it, "usuario"), s(it, "estado"))
                        .filter { x -> x.isNotBlank() }.joinToString(" · "),
                    valor = dineroCompleto(it.optDouble("total", 0.0)),
                    fecha = s(it, "fecha").ifBlank { null },
                    // Las anuladas se marcan como alerta.
                    alerta = s(it, "estado").equals("Anulado", ignoreCase = true),
                ),
            )
        }
        // For rows of 100.0 "Pagado" and 50.0 "ANULADO" the total is 100.0 but the count is 2,
        // because annulled purchases stay listed and counted.
        val total = compras.filterNot { it.estado.equals("Anulado", ignoreCase = true) }
            .sumOf { it.total }
        val resumen = listOf(
            "Total comprado" to dinero(total),
            "Compras" to "%,d".format(compras.size),
        )
        // The count is the number of parsed rows; this response's "total" is not read.
        return Resultado(compras.size, resumen, compras.map { it.fila })
    }

    /**
     * Ventas filtradas por rango de fechas y cliente; el total suma los documentos.
     */
    suspend fun ventas(
        desde: String?,
        hasta: String?,
        cliente: String?,
    ): Resultado {
        val r = Api.pedir("/api/reportes/ventas" + query(
            "desde" to desde, "hasta" to hasta, "idcliente" to cliente))
        val o = JSONObject(r)
        // Par total/fila para sumar el total.
        val ventas = lista(o.optJSONArray("data")) {
            // first carries the numeric total for the sum, and second is the display row.
            Pair(
                it.optDouble("total", 0.0),
                Fila(
                    titulo = s(it, "cliente"),
                    subtitulo = s(it, "tipo") + " · folio " + it.optInt("folio"),
                    detalle = listOf(s(it, "estado"), s(it, "metodo_pago"),
                        "IVA ${dineroCompleto(it.optDouble("iva", 0.0))}")
                        .filter { x -> x.isNotBlank() }.joinToString(" · "),
                    valor = dineroCompleto(it.optDouble("total", 0.0)),
                    fecha = s(it, "fecha").ifBlank { null },
                ),
            )
        }
        // Sums every document whatever its estado, unlike compras, which leaves out annulled ones.
        val total = ventas.sumOf { it.first }
        val resumen = listOf(
            "Total vendido" to dinero(total),
            "Documentos" to "%,d".format(ventas.size),
        )
        return Resultado(ventas.size, resumen, ventas.map { it.second })
    }
}
