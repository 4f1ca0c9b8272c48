package com.quadarix.siniestros.stub

import com.quadarix.siniestros.stub.Servidor.fila
import com.quadarix.siniestros.stub.Servidor.tabla
import org.json.JSONObject

// Store look-ups shared by several areas of the stub.

/** Text of a field, "" for a JSON null (the app's optString would read it as "null"). */
fun JSONObject.texto(k: String) = if (isNull(k)) "" else optString(k)

/** Follow-up movements of a claim, oldest first. */
fun movimientos(idSiniestro: Int) =
    tabla("movimientos").filter { it.optInt("idsiniestro") == idSiniestro }.sortedBy { it.optString("fecha") }

/** The claim's current status code: that of its last movement, "" without follow-up. */
fun codigoActual(idSiniestro: Int) = movimientos(idSiniestro).lastOrNull()?.optString("codigo").orEmpty()

fun nombreEstatus(codigo: String) =
    tabla("estatus").firstOrNull { it.optString("codigo") == codigo }?.optString("nombre").orEmpty()

fun nombreAseguradora(id: Int) =
    tabla("aseguradoras").firstOrNull { it.optInt("id") == id }?.optString("nombre").orEmpty()

fun nombreCliente(id: Int) =
    tabla("clientes").firstOrNull { it.optInt("idpersona") == id }?.optString("nombre").orEmpty()

fun siniestro(id: Int): JSONObject = fila("siniestros", "idmovint", id)

/** Tax rate read from the tax text, as the app reads it. */
fun tasa(impuesto: String) = when {
    impuesto.contains("16%") -> 0.16
    impuesto.contains("8%") -> 0.08
    else -> 0.0
}

/** Subtotal and tax of a sales document, from its lines. */
fun totales(documento: JSONObject): Pair<Double, Double> {
    val partidas = documento.optJSONArray("partidas")
    var subtotal = 0.0
    var iva = 0.0
    for (i in 0 until (partidas?.length() ?: 0)) {
        val p = partidas!!.getJSONObject(i)
        val importe = p.optDouble("cantidad") * p.optDouble("precio_unitario")
        subtotal += importe
        iva += importe * tasa(p.optString("impuesto_aplicado"))
    }
    return subtotal to iva
}
