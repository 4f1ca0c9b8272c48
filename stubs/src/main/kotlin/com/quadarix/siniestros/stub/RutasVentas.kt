package com.quadarix.siniestros.stub

import com.lowagie.text.Document
import com.lowagie.text.Paragraph
import com.lowagie.text.pdf.PdfPTable
import com.lowagie.text.pdf.PdfWriter
import com.quadarix.siniestros.stub.Servidor.arreglo
import com.quadarix.siniestros.stub.Servidor.coincide
import com.quadarix.siniestros.stub.Servidor.fila
import com.quadarix.siniestros.stub.Servidor.nuevoId
import com.quadarix.siniestros.stub.Servidor.ruta
import com.quadarix.siniestros.stub.Servidor.tabla
import java.io.ByteArrayOutputStream
import org.json.JSONObject

/** Sales documents, articles, SAT catalogs and clients. */
fun rutasVentas() {
    ruta("GET", "/ventas/api/movil") { p ->
        val filas = tabla("documentos").filter { d ->
            val c = cliente(d)
            (p.q("tipo").isBlank() || d.optString("tipo") == p.q("tipo")) &&
                coincide(p.q("q"), c?.optString("nombre"), c?.optString("rfc"))
        }.sortedByDescending { it.optString("fecha") }
        val (pagina, hayMas) = Servidor.pagina(filas, p.q("pagina").toIntOrNull() ?: 0)
        JSONObject().put("total", filas.size).put("hay_mas", hayMas).put("data", arreglo(pagina.map { d ->
            val (subtotal, iva) = totales(d)
            val c = cliente(d)
            JSONObject().put("id", d.optInt("id")).put("folio", d.optInt("folio")).put("tipo", d.optString("tipo"))
                .put("estado", d.optString("estado")).put("fecha", d.opt("fecha"))
                .put("cliente", c?.optString("nombre")).put("rfc", c?.optString("rfc"))
                .put("partidas", d.getJSONArray("partidas").length())
                .put("subtotal", subtotal).put("iva", iva).put("total", subtotal + iva)
                .put("uso_cfdi", d.opt("uso_cfdi")).put("metodo_pago", d.opt("metodo_pago"))
                .put("forma_pago", d.opt("forma_pago")).put("origen", d.opt("origen"))
                .put("idsiniestro", d.opt("idsiniestro"))
        }))
    }

    ruta("GET", "/ventas/api/detalle/{}") { p -> fila("documentos", "id", p.id()).getJSONArray("partidas") }

    ruta("POST", "/ventas/api/crear") { p ->
        val b = p.json()
        val tipo = b.optString("tipo_documento")
        val detalles = b.optJSONArray("detalles")
        if (detalles == null || detalles.length() == 0) throw Fallo(400, "El documento no tiene partidas")
        var origen = b.opt("origen")
        var idCliente = b.optInt("idcliente")
        // Billing a claim: the client is the insurer's fiscal client, the origin the claim's type.
        if (origen == "siniestro") {
            val s = siniestro(b.optInt("idsiniestro"))
            origen = s.optString("tipodoc")
            idCliente = fila("aseguradoras", "id", s.optInt("idseguradora")).optInt("idcliente")
            if (idCliente == 0) throw Fallo(400, "La aseguradora no tiene datos fiscales")
        }
        if (idCliente == 0) throw Fallo(400, "Elige un cliente")
        fila("clientes", "idpersona", idCliente)
        val folio = (tabla("documentos").filter { it.optString("tipo") == tipo }.maxOfOrNull { it.optInt("folio") } ?: 0) + 1
        val partidas = arreglo(List(detalles.length()) { detalles.getJSONObject(it) }.map {
            val a = fila("articulos", "id", it.optInt("idarticulo"))
            JSONObject().put("idarticulo", a.optInt("id")).put("articulo_nombre", a.optString("nombre"))
                .put("cantidad", it.optDouble("cantidad")).put("precio_unitario", it.optDouble("precio_unitario"))
                .put("impuesto_aplicado", a.optString("impuesto"))
        })
        val d = JSONObject().put("id", nuevoId("documentos", "id")).put("folio", folio).put("tipo", tipo)
            .put("estado", b.optString("estado", "Confirmado")).put("fecha", Servidor.ahora())
            .put("idcliente", idCliente).put("origen", origen).put("idsiniestro", b.opt("idsiniestro"))
            .put("uso_cfdi", b.opt("uso_cfdi")).put("metodo_pago", b.opt("metodo_pago"))
            .put("forma_pago", b.opt("forma_pago")).put("partidas", partidas)
        tabla("documentos") += d
        if (d.optString("estado") == "Confirmado") inventario(d, -1)
        JSONObject().put("iddocumento", d.optInt("id")).put("message", "Documento creado: $tipo $folio")
    }

    ruta("POST", "/ventas/api/confirmar/{}") { p ->
        val d = fila("documentos", "id", p.id())
        if (d.optString("estado") != "Borrador") throw Fallo(409, "Solo se confirma un documento temporal")
        d.put("estado", "Confirmado")
        inventario(d, -1)
        JSONObject().put("message", "Documento confirmado")
    }

    ruta("POST", "/ventas/api/cancelar/{}") { p ->
        val d = fila("documentos", "id", p.id())
        if (d.optString("estado") == "Cancelado") throw Fallo(409, "El documento ya está cancelado")
        // A confirmed document gives its articles back to stock.
        if (d.optString("estado") == "Confirmado") inventario(d, 1)
        d.put("estado", "Cancelado")
        JSONObject().put("message", "Documento cancelado")
    }

    ruta("GET", "/ventas/api/siniestros") { p ->
        arreglo(tabla("siniestros").filter { s ->
            s.optBoolean("condicion", true) && (p.q("tipo").isBlank() || s.optString("tipodoc") == p.q("tipo")) &&
                coincide(p.q("q"), s.optString("siniestro"), s.optString("asegurado"), nombreAseguradora(s.optInt("idseguradora")))
        }.map { s ->
            val a = fila("aseguradoras", "id", s.optInt("idseguradora"))
            val c = tabla("clientes").firstOrNull { it.opt("idpersona") == a.opt("idcliente") }
            JSONObject().put("id", s.optInt("idmovint")).put("siniestro", s.optString("siniestro"))
                .put("asegurado", s.optString("asegurado")).put("tipo", s.optString("tipodoc"))
                .put("idseguradora", a.optInt("id")).put("aseguradora", a.optString("nombre"))
                .put("cliente", c?.let { JSONObject(it.toString()).put("id", it.optInt("idpersona")) } ?: JSONObject.NULL)
        })
    }

    ruta("PUT", "/ventas/api/aseguradoras/{}/fiscal") { p ->
        val a = fila("aseguradoras", "id", p.id())
        val b = p.json()
        val c = tabla("clientes").firstOrNull { it.opt("idpersona") == a.opt("idcliente") }?.let { datosCliente(it, b) }
            ?: datosCliente(JSONObject().put("idpersona", nuevoId("clientes", "idpersona")), b).also { tabla("clientes") += it }
        a.put("idcliente", c.optInt("idpersona"))
        JSONObject().put("idcliente", c.optInt("idpersona")).put("nombre", c.optString("nombre"))
    }

    ruta("GET", "/ventas/api/articulos") { arreglo(tabla("articulos")) }
    ruta("GET", "/api/sat/usos") { arreglo(tabla("usos")) }
    ruta("GET", "/api/sat/regimenes") { arreglo(tabla("regimenes")) }

    ruta("GET", "/api/clientes") { arreglo(tabla("clientes")) }

    ruta("POST", "/api/clientes") { p ->
        val c = datosCliente(JSONObject().put("idpersona", nuevoId("clientes", "idpersona")), p.json())
        tabla("clientes") += c
        c
    }

    ruta("PUT", "/api/clientes/{}") { p -> datosCliente(fila("clientes", "idpersona", p.id()), p.json()) }

    ruta("DELETE", "/api/clientes/{}") { p ->
        val c = fila("clientes", "idpersona", p.id())
        if (tabla("documentos").any { it.optInt("idcliente") == p.id() })
            throw Fallo(409, "No se puede eliminar: el cliente tiene documentos de venta")
        tabla("clientes").remove(c)
        JSONObject().put("message", "Cliente eliminado")
    }

    ruta("GET", "/ventas/api/pdf/{}") { p ->
        val d = fila("documentos", "id", p.id())
        val c = cliente(d)
        val (subtotal, iva) = totales(d)
        val salida = ByteArrayOutputStream()
        val pdf = Document()
        PdfWriter.getInstance(pdf, salida)
        pdf.open()
        pdf.add(Paragraph("${d.optString("tipo")} ${d.optInt("folio")} · ${d.optString("estado")} · ${d.optString("fecha")}"))
        pdf.add(Paragraph("${c?.optString("nombre").orEmpty()} · RFC ${c?.optString("rfc").orEmpty()}"))
        val tabla = PdfPTable(floatArrayOf(3f, 1f, 1f, 1f))
        listOf("Artículo", "Cantidad", "Precio", "Impuesto").forEach { tabla.addCell(it) }
        val partidas = d.getJSONArray("partidas")
        for (i in 0 until partidas.length()) {
            val x = partidas.getJSONObject(i)
            listOf("articulo_nombre", "cantidad", "precio_unitario", "impuesto_aplicado").forEach { tabla.addCell(x.opt(it).toString()) }
        }
        pdf.add(tabla)
        pdf.add(Paragraph("Subtotal %.2f · IVA %.2f · Total %.2f".format(subtotal, iva, subtotal + iva)))
        pdf.close()
        Binario("application/pdf", salida.toByteArray())
    }
}

private fun cliente(d: JSONObject) = tabla("clientes").firstOrNull { it.optInt("idpersona") == d.optInt("idcliente", -1) }

/** Moves the stock of the document's articles by [signo] times each quantity. */
private fun inventario(d: JSONObject, signo: Int) {
    val partidas = d.getJSONArray("partidas")
    for (i in 0 until partidas.length()) {
        val x = partidas.getJSONObject(i)
        val a = fila("articulos", "id", x.optInt("idarticulo"))
        a.put("stock", a.optDouble("stock") + signo * x.optDouble("cantidad"))
    }
}

/** Copies the client fields that [b] carries into [c] (the RFC in capitals); the name is required. */
private fun datosCliente(c: JSONObject, b: JSONObject): JSONObject {
    if (b.optString("nombre").isBlank()) throw Fallo(400, "El nombre es obligatorio")
    for (k in listOf("nombre", "rfc", "cp_fiscal", "regimen_fiscal", "direccion", "telefono", "email"))
        if (b.has(k)) c.put(k, b.optString(k).trim().let { if (k == "rfc") it.uppercase() else it })
    return c
}
