package com.quadarix.siniestros.stub

import com.quadarix.siniestros.stub.Servidor.arreglo
import com.quadarix.siniestros.stub.Servidor.ruta
import com.quadarix.siniestros.stub.Servidor.tabla
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONObject

/** Whether [fecha] falls within the request's desde / hasta (days, both included; blank = open). */
private fun enRango(p: Peticion, fecha: String) =
    (p.q("desde").isEmpty() || fecha.take(10) >= p.q("desde")) && (p.q("hasta").isEmpty() || fecha.take(10) <= p.q("hasta"))

/** Live claims with their current status (filtered by estatus_id), as the status reports list them. */
private fun porEstatus(p: Peticion) = tabla("siniestros").filter { it.optBoolean("condicion", true) }.mapNotNull { s ->
    val ultimo = movimientos(s.optInt("idmovint")).lastOrNull()
    val codigo = ultimo?.optString("codigo").orEmpty()
    if (p.q("estatus_id").isNotEmpty() && codigo != p.q("estatus_id")) return@mapNotNull null
    val fecha = ultimo?.optString("fecha")
    JSONObject().put("siniestro", s.optString("siniestro")).put("asegurado", s.optString("asegurado"))
        .put("aseguradora", nombreAseguradora(s.optInt("idseguradora")))
        .put("analista", tabla("analistas").firstOrNull { it.optInt("id") == s.optInt("analista", -1) }?.optString("nombre") ?: JSONObject.NULL)
        .put("codigo", codigo).put("estatus", nombreEstatus(codigo)).put("fecha", fecha ?: JSONObject.NULL)
        // Days since the claim's last status.
        .put("dias", fecha?.let { ChronoUnit.DAYS.between(LocalDate.parse(it.take(10)), LocalDate.now()) } ?: JSONObject.NULL)
}

private fun resultado(filas: List<JSONObject>) = JSONObject().put("total", filas.size).put("data", arreglo(filas))

/** The six reports. */
fun rutasConsultas() {
    ruta("GET", "/api/reportes/catalogos_estatus") {
        arreglo(tabla("estatus").map { JSONObject().put("id", it.optString("codigo")).put("text", it.optString("nombre")) })
    }

    ruta("GET", "/api/reportes/ventas/clientes") {
        arreglo(tabla("clientes").sortedBy { it.optString("nombre") }
            .map { JSONObject().put("id", it.optInt("idpersona")).put("nombre", it.optString("nombre")) })
    }

    ruta("GET", "/api/reportes/movil/estatus") { p -> resultado(porEstatus(p)) }

    ruta("GET", "/api/reportes/movil/fechas") { p ->
        resultado(porEstatus(p).filter { !it.isNull("fecha") && enRango(p, it.getString("fecha")) }.sortedBy { it.getString("fecha") })
    }

    ruta("GET", "/api/reportes/movil/montos") { p ->
        val minimo = p.q("monto_min").toDoubleOrNull()
        val maximo = p.q("monto_max").toDoubleOrNull()
        val filas = tabla("montos").filter { m ->
            val s = siniestro(m.optInt("idsiniestro"))
            (p.q("aseguradora_id").isEmpty() || s.optInt("idseguradora").toString() == p.q("aseguradora_id")) &&
                (minimo == null || m.optDouble("monto") >= minimo) && (maximo == null || m.optDouble("monto") <= maximo)
        }.map { m ->
            val s = siniestro(m.optInt("idsiniestro"))
            JSONObject().put("siniestro", s.optString("siniestro")).put("aseguradora", nombreAseguradora(s.optInt("idseguradora")))
                .put("deducible", s.optDouble("deducible", 0.0)).put("monto", m.optDouble("monto")).put("debe", m.optDouble("debe"))
        }
        resultado(filas).put("suma_monto", filas.sumOf { it.getDouble("monto") }).put("suma_saldo", filas.sumOf { it.getDouble("debe") })
    }

    ruta("GET", "/api/reportes/pagos") { p ->
        val filas = tabla("abonos").filter { enRango(p, it.optString("fecha")) }.map { a ->
            val s = siniestro(a.optInt("idsiniestro"))
            JSONObject().put("folio", a.optInt("id")).put("siniestro", s.optString("siniestro"))
                .put("aseguradora", nombreAseguradora(s.optInt("idseguradora"))).put("tipo", a.optString("tipo"))
                .put("observaciones", a.optString("observaciones")).put("monto", a.optDouble("monto")).put("fecha", a.optString("fecha"))
        }.filter { Servidor.coincide(p.q("q"), it.optString("siniestro"), it.optString("aseguradora"), it.optString("tipo"), it.optString("observaciones")) }
            .sortedByDescending { it.optString("fecha") }
        resultado(filas).put("suma", filas.sumOf { it.getDouble("monto") })
    }

    ruta("GET", "/api/reportes/compras") { p ->
        resultado(tabla("compras").filter { enRango(p, it.optString("fecha")) }.sortedByDescending { it.optString("fecha") })
    }

    ruta("GET", "/api/reportes/ventas") { p ->
        resultado(tabla("documentos").filter {
            enRango(p, it.optString("fecha")) && (p.q("idcliente").isEmpty() || it.optInt("idcliente").toString() == p.q("idcliente"))
        }.sortedByDescending { it.optString("fecha") }.map { d ->
            val (subtotal, iva) = totales(d)
            JSONObject().put("cliente", nombreCliente(d.optInt("idcliente"))).put("tipo", d.optString("tipo"))
                .put("folio", d.optInt("folio")).put("estado", d.optString("estado")).put("metodo_pago", d.opt("metodo_pago"))
                .put("iva", iva).put("total", subtotal + iva).put("fecha", d.optString("fecha"))
        })
    }
}
