/*
 * Fetches the office summary with one request and parses the returned JSON into a Resumen. The
 * JSON splits into "siniestros", "cobranza" and "ventas" sections, each read only if present. The
 * private objetos helper converts the status-count and recent-claim arrays into lists.
 */
package com.quadarix.siniestros.net

/**
 * Resumen de la oficina. Cada número sale del servidor; aquí no se calcula nada.
 */
object ApiOficina {

    data class Resumen(
        val activos: Int?,
        val esteMes: Int?,
        val enProceso: Int?,
        val pagados: Int?,
        val sinSeguimiento: Int?,
        val porEstatus: List<PorEstatus>,
        val cobranzaSaldo: Double?,
        val cobranzaCuentas: Int?,
        val remisiones: Int?,
        val facturas: Int?,
        val recientes: List<Siniestro>
    )

    data class PorEstatus(
        val codigo: String,
        val nombre: String,
        val total: Int
    )

    data class Siniestro(
        val id: Int,
        val folio: String,
        val asegurado: String,
        val aseguradora: String,
        val estatusNombre: String?,
        val codigo: String,
        val ultimoMovimiento: String?,
        /** Seguimientos definidos y hechos; null = sin seguimientos definidos. */
        val totalSegs: Int?,
        val segsHechos: Int?
    )

    suspend fun resumen(): Resumen {
        /**
         * The JSONObject constructor throws JSONException if the response text is not a JSON
         * object.
         */
        val j = org.json.JSONObject(Api.pedir("/api/escritorio/resumen"))

        /**
         * The counts become null only when their whole section is missing. If a section is present
         * but lacks a key, optInt gives 0 and optDouble gives NaN. For example, {"cobranza":{}}
         * yields cobranzaSaldo = NaN and cobranzaCuentas = 0.
         */
        val s = j.optJSONObject("siniestros")
        val c = j.optJSONObject("cobranza")
        val v = j.optJSONObject("ventas")

        return Resumen(
            activos = s?.optInt("activos"),
            esteMes = s?.optInt("este_mes"),
            enProceso = s?.optInt("en_proceso"),
            pagados = s?.optInt("pagados"),
            sinSeguimiento = s?.optInt("sin_seguimiento"),
            porEstatus = objetos(s?.optJSONArray("por_estatus")) { o ->
                PorEstatus(o.optString("codigo"), o.optString("nombre"), o.optInt("total"))
            },
            cobranzaSaldo = c?.optDouble("saldo"),
            cobranzaCuentas = c?.optInt("cuentas"),
            remisiones = v?.optInt("remisiones"),
            facturas = v?.optInt("facturas"),
            recientes = objetos(s?.optJSONArray("recientes")) { o ->
                Siniestro(
                    id = o.optInt("id"),
                    folio = o.optString("siniestro"),
                    asegurado = o.optString("asegurado"),
                    aseguradora = o.optString("aseguradora"),
                    estatusNombre = if (o.isNull("estatus")) null else o.optString("estatus"),
                    codigo = o.optString("codigo"),
                    ultimoMovimiento = if (o.isNull("fecha")) null else o.optString("fecha"),
                    totalSegs = if (o.isNull("total_segs")) null else o.optInt("total_segs"),
                    segsHechos = if (o.isNull("segs_hechos")) null else o.optInt("segs_hechos")
                )
            }
        )
    }

    /** Convierte cada objeto del arreglo; un arreglo ausente da lista vacía. */
    private fun <T> objetos(
        arr: org.json.JSONArray?,
        conv: (org.json.JSONObject) -> T
    ): List<T> {
        if (arr == null) return emptyList()
        val lista = ArrayList<T>(arr.length())
        // getJSONObject throws JSONException if an element is not an object, so one bad entry
        // fails the whole summary.
        for (i in 0 until arr.length()) lista.add(conv(arr.getJSONObject(i)))
        return lista
    }
}
