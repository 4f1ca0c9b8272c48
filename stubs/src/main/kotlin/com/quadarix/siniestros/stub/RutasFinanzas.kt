package com.quadarix.siniestros.stub

import com.quadarix.siniestros.stub.Servidor.ahora
import com.quadarix.siniestros.stub.Servidor.arreglo
import com.quadarix.siniestros.stub.Servidor.coincide
import com.quadarix.siniestros.stub.Servidor.fila
import com.quadarix.siniestros.stub.Servidor.nuevoId
import com.quadarix.siniestros.stub.Servidor.ruta
import com.quadarix.siniestros.stub.Servidor.tabla
import org.json.JSONObject
import kotlin.math.roundToLong

private fun centavos(v: Double) = (v * 100).roundToLong() / 100.0

/** What has been paid on a claim: the sum of its abonos. */
private fun pagado(idSiniestro: Int) =
    tabla("abonos").filter { it.optInt("idsiniestro") == idSiniestro }.sumOf { it.optDouble("monto") }

private fun montoDe(idSiniestro: Int) = fila("montos", "idsiniestro", idSiniestro)

/** Lowers the claim's debt by [monto] and records the abono; gives the balance before it. */
private fun abonar(idSiniestro: Int, monto: Double, tipo: String, observaciones: String): Double {
    val m = montoDe(idSiniestro)
    val antes = m.optDouble("debe")
    m.put("debe", centavos(antes - monto)).put("actualizado", ahora())
    tabla("abonos") += JSONObject().put("id", nuevoId("abonos", "id")).put("idsiniestro", idSiniestro)
        .put("monto", monto).put("saldo_antes", antes).put("tipo", tipo).put("observaciones", observaciones)
        .put("fecha", ahora())
    return antes
}

/** Refuses an abono that is not positive or is more than is owed. */
private fun revisarAbono(idSiniestro: Int, monto: Double) {
    val debe = montoDe(idSiniestro).optDouble("debe")
    if (monto <= 0.0) throw Fallo(400, "El monto debe ser mayor a cero")
    if (centavos(monto) > centavos(debe))
        throw Fallo(400, "El abono (${"%.2f".format(monto)}) excede el saldo pendiente (${"%.2f".format(debe)})")
}

/** Collections (cxc), bulk payments, amounts and the insurer / status catalogs. */
fun rutasFinanzas() {
    ruta("GET", "/api/cxc/movil") { p ->
        val cuentas = tabla("montos").map { m ->
            val s = siniestro(m.optInt("idsiniestro"))
            val codigo = codigoActual(s.optInt("idmovint"))
            JSONObject().put("id", m.optInt("id")).put("idsiniestro", s.optInt("idmovint"))
                .put("siniestro", s.optString("siniestro")).put("asegurado", s.optString("asegurado"))
                .put("idseguradora", s.optInt("idseguradora")).put("aseguradora", nombreAseguradora(s.optInt("idseguradora")))
                .put("monto", m.optDouble("monto")).put("debe", m.optDouble("debe"))
                .put("estatus", nombreEstatus(codigo)).put("codigo", codigo)
                .put("actualizado", m.opt("actualizado")).put("observaciones", m.texto("observamonto"))
        }.filter {
            coincide(p.q("q"), it.optString("siniestro"), it.optString("asegurado"), it.optString("aseguradora")) &&
                when (p.q("estado")) {
                    "pendiente" -> it.optDouble("debe") > 0.0
                    "pagado" -> it.optDouble("debe") <= 0.0
                    else -> true
                }
        }.sortedByDescending { it.optString("actualizado") }
        val (filas, hayMas) = Servidor.pagina(cuentas, p.q("pagina").toIntOrNull() ?: 0)
        JSONObject().put("total", cuentas.size).put("hay_mas", hayMas)
            .put("pendientes", cuentas.count { it.optDouble("debe") > 0.0 })
            .put("saldo", centavos(cuentas.sumOf { it.optDouble("debe") })).put("data", arreglo(filas))
    }

    ruta("GET", "/api/cxc/{}/abonos") { p ->
        arreglo(tabla("abonos").filter { it.optInt("idsiniestro") == p.id() }.sortedByDescending { it.optString("fecha") })
    }

    ruta("POST", "/api/cxc/abonar") { p ->
        val b = p.json()
        val id = b.optInt("idsiniestro")
        revisarAbono(id, b.optDouble("monto"))
        abonar(id, b.optDouble("monto"), b.optString("tipo_comprobante"), b.texto("observaciones"))
        JSONObject().put("message", "Abono registrado; saldo ${"%.2f".format(montoDe(id).optDouble("debe"))}")
    }

    ruta("GET", "/api/cxc/siniestros_por_cliente") { p ->
        val aseguradora = p.q("idcliente").toIntOrNull()
        arreglo(tabla("montos").filter { it.optDouble("debe") > 0.0 }.map { it to siniestro(it.optInt("idsiniestro")) }
            .filter { it.second.optInt("idseguradora") == aseguradora }
            .sortedBy { it.second.optString("fechacreacion") }
            .map { (m, s) ->
                JSONObject().put("id", s.optInt("idmovint")).put("siniestro", s.optString("siniestro"))
                    .put("asegurado", s.optString("asegurado")).put("debe", m.optDouble("debe"))
            })
    }

    ruta("POST", "/api/cxc/abonar_masivo") { p ->
        val b = p.json()
        val aseguradora = b.optInt("idcliente")
        val total = b.optDouble("monto_total")
        val partes = b.optJSONArray("aplicaciones")?.let { a -> List(a.length()) { a.getJSONObject(it) } }.orEmpty()
            .filter { it.optDouble("monto") > 0.0 }
        if (partes.isEmpty()) throw Fallo(400, "No hay montos que aplicar")
        val suma = partes.sumOf { it.optDouble("monto") }
        if (centavos(suma) > centavos(total))
            throw Fallo(400, "Lo aplicado (${"%.2f".format(suma)}) excede el monto del pago (${"%.2f".format(total)})")
        // Every part is checked before any is applied, so a refused batch changes nothing.
        for (parte in partes) {
            val s = siniestro(parte.optInt("idsiniestro"))
            if (s.optInt("idseguradora") != aseguradora)
                throw Fallo(400, "El siniestro ${s.optString("siniestro")} no es de esta aseguradora")
            revisarAbono(s.optInt("idmovint"), parte.optDouble("monto"))
        }
        val folio = nuevoId("pagos_masivos", "folio")
        val referencia = b.texto("referencia")
        val aplicados = partes.map { parte ->
            val s = siniestro(parte.optInt("idsiniestro"))
            val antes = abonar(s.optInt("idmovint"), parte.optDouble("monto"), b.optString("tipo_comprobante"),
                "Pago masivo #$folio $referencia".trim())
            JSONObject().put("siniestro", s.optString("siniestro")).put("asegurado", s.optString("asegurado"))
                .put("monto", parte.optDouble("monto")).put("saldo_antes", antes)
                .put("saldo_despues", montoDe(s.optInt("idmovint")).optDouble("debe"))
        }
        val pago = JSONObject().put("folio", folio).put("idcliente", aseguradora)
            .put("aseguradora", nombreAseguradora(aseguradora)).put("monto_total", total)
            .put("tipo", b.optString("tipo_comprobante")).put("referencia", referencia)
            .put("observaciones", b.texto("observaciones")).put("fecha", ahora())
            .put("siniestros", arreglo(aplicados))
        tabla("pagos_masivos") += pago
        pago
    }

    ruta("GET", "/api/cxc/pagos_masivos") {
        JSONObject().put("data", arreglo(tabla("pagos_masivos").sortedByDescending { it.optInt("folio") }))
    }

    ruta("GET", "/api/montos/movil") { p ->
        JSONObject().put("data", arreglo(tabla("montos").sortedByDescending { it.optInt("id") }.map { m ->
            val s = siniestro(m.optInt("idsiniestro"))
            JSONObject().put("id", m.optInt("id")).put("idsiniestro", s.optInt("idmovint"))
                .put("siniestro", s.optString("siniestro")).put("aseguradora", nombreAseguradora(s.optInt("idseguradora")))
                .put("monto", m.optDouble("monto")).put("debe", m.optDouble("debe"))
                .put("deducible", s.optDouble("deducible", 0.0)).put("observaciones", m.texto("observamonto"))
        }.filter { coincide(p.q("q"), it.optString("siniestro"), it.optString("aseguradora")) }))
    }

    ruta("GET", "/api/montos/siniestros_disponibles") {
        val conMonto = tabla("montos").map { it.optInt("idsiniestro") }.toSet()
        arreglo(tabla("siniestros").filter { it.optBoolean("condicion", true) && it.optInt("idmovint") !in conMonto }
            .map { JSONObject().put("id", it.optInt("idmovint")).put("text", "${it.optString("siniestro")} · ${it.optString("asegurado")}") })
    }

    /** Saves the amount on [m]; what it still owes is the amount less what was already paid. */
    fun guardarMonto(m: JSONObject, b: JSONObject): JSONObject {
        val monto = b.optDouble("monto", 0.0)
        if (monto <= 0.0) throw Fallo(400, "El monto debe ser mayor a cero")
        return m.put("monto", monto).put("observamonto", b.opt("observamonto"))
            .put("debe", centavos((monto - pagado(m.optInt("idsiniestro"))).coerceAtLeast(0.0))).put("actualizado", ahora())
    }

    ruta("POST", "/api/montos") { p ->
        val b = p.json()
        val id = siniestro(b.optInt("idsiniestro")).optInt("idmovint")
        if (tabla("montos").any { it.optInt("idsiniestro") == id }) throw Fallo(409, "El siniestro ya tiene monto")
        guardarMonto(JSONObject().put("id", nuevoId("montos", "id")).put("idsiniestro", id), b)
            .also { tabla("montos") += it }
    }

    ruta("PUT", "/api/montos/{}") { p -> guardarMonto(fila("montos", "id", p.id()), p.json()) }

    ruta("GET", "/api/aseguradoras") {
        JSONObject().put("data", arreglo(tabla("aseguradoras").filter { it.optBoolean("condicion", true) }.map {
            JSONObject().put("ID", it.optInt("id")).put("Nombre Comercial", it.optString("nombre"))
                .put("Descripción", it.optString("descripcion"))
        }))
    }

    fun guardarAseguradora(a: JSONObject, b: JSONObject): JSONObject {
        if (b.optString("nombreseg").isBlank()) throw Fallo(400, "El nombre es obligatorio")
        return a.put("nombre", b.optString("nombreseg").trim()).put("descripcion", b.texto("descripcion"))
            .put("condicion", b.optBoolean("condicion", true))
    }

    ruta("POST", "/api/aseguradoras") { p ->
        guardarAseguradora(JSONObject().put("id", nuevoId("aseguradoras", "id")).put("idcliente", JSONObject.NULL), p.json())
            .also { tabla("aseguradoras") += it }
    }

    ruta("PUT", "/api/aseguradoras/{}") { p -> guardarAseguradora(fila("aseguradoras", "id", p.id()), p.json()) }

    ruta("GET", "/api/estatus") {
        JSONObject().put("data", arreglo(tabla("estatus").map {
            JSONObject().put("ID Estatus", it.optString("codigo")).put("Descripción", it.optString("nombre"))
        }))
    }

    ruta("POST", "/api/estatus") { p ->
        val b = p.json()
        val codigo = b.optString("idedosiniestro").trim()
        if (codigo.isEmpty() || b.optString("edosiniestrodes").isBlank()) throw Fallo(400, "La clave y la descripción son obligatorias")
        if (tabla("estatus").any { it.optString("codigo") == codigo }) throw Fallo(409, "Ya existe el estatus $codigo")
        JSONObject().put("codigo", codigo).put("nombre", b.optString("edosiniestrodes").trim()).also { tabla("estatus") += it }
    }

    ruta("PUT", "/api/estatus/{}") { p ->
        val b = p.json()
        if (b.optString("edosiniestrodes").isBlank()) throw Fallo(400, "La descripción es obligatoria")
        fila("estatus", "codigo", p.params[0]).put("nombre", b.optString("edosiniestrodes").trim())
    }
}
