package com.quadarix.siniestros.stub

import com.lowagie.text.Document
import com.lowagie.text.FontFactory
import com.lowagie.text.Image
import com.lowagie.text.Paragraph
import com.lowagie.text.pdf.PdfPTable
import com.lowagie.text.pdf.PdfWriter
import com.quadarix.siniestros.stub.Servidor.ahora
import com.quadarix.siniestros.stub.Servidor.arreglo
import com.quadarix.siniestros.stub.Servidor.coincide
import com.quadarix.siniestros.stub.Servidor.fila
import com.quadarix.siniestros.stub.Servidor.nuevoId
import com.quadarix.siniestros.stub.Servidor.pagina
import com.quadarix.siniestros.stub.Servidor.ruta
import com.quadarix.siniestros.stub.Servidor.tabla
import java.io.ByteArrayOutputStream
import java.util.Base64
import org.json.JSONObject

private fun activos() = tabla("siniestros").filter { it.optBoolean("condicion", true) }

/** The claim's year: that of its report date, or of its creation. */
private fun anio(s: JSONObject) = s.texto("fechareporte").ifBlank { s.texto("fechacreacion") }.take(4).toIntOrNull()

private fun duplicado(folio: String, id: Int?) =
    tabla("siniestros").any { it.optInt("idmovint") != id && it.texto("siniestro").trim().equals(folio.trim(), true) }

/** Photos of a claim in their report order. */
private fun fotos(id: Int) = tabla("fotos").filter { it.optInt("idsiniestro") == id }.sortedBy { it.optInt("orden") }

/** A copy of [o] with only [claves] (org.json's own copy constructor differs between Android and the JVM). */
private fun copia(o: JSONObject, vararg claves: String) = JSONObject().apply { for (k in claves) put(k, o.opt(k)) }

private fun sinImagen(f: JSONObject) = copia(f, "id", "orden", "descripcion", "origen", "fecha")

/** Parts of a multipart/form-data body: name, file name (null for a plain field) and bytes. */
private fun partes(p: Peticion): List<Triple<String, String?, ByteArray>> {
    // ISO-8859-1 maps every byte to one char and back, so the image bytes survive the split.
    val texto = String(p.cuerpo, Charsets.ISO_8859_1)
    return texto.split("--" + p.tipo.substringAfter("boundary=")).drop(1).dropLast(1).map { parte ->
        val (cabeza, datos) = parte.removePrefix("\r\n").split("\r\n\r\n", limit = 2)
        Triple(Regex("; name=\"([^\"]*)\"").find(cabeza)?.groupValues?.get(1).orEmpty(),
            Regex("filename=\"([^\"]*)\"").find(cabeza)?.groupValues?.get(1),
            datos.removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
    }
}

/** Saves a claim: the whole body is kept, known fields or not. */
private fun guardar(p: Peticion, id: Int?): JSONObject {
    val cuerpo = p.json()
    val folio = cuerpo.texto("siniestro").trim()
    val registro = id?.let(::siniestro)
    if (folio.isEmpty()) throw Fallo(422, "Escribe el número de siniestro")
    if (duplicado(folio, id)) throw Fallo(409, "Ese número de siniestro ya existe")
    val guardado = registro ?: JSONObject().put("idmovint", nuevoId("siniestros", "idmovint"))
        .put("fechacreacion", ahora()).put("condicion", true).also { tabla("siniestros") += it }
    for (k in cuerpo.keys()) if (k !in listOf("idmovint", "fechacreacion", "condicion")) guardado.put(k, cuerpo.get(k))
    return guardado
}

/** A PDF headed by the claim's data; [resto] adds the rest of the document. */
private fun pdf(titulo: String, s: JSONObject, resto: (Document) -> Unit): Binario {
    val salida = ByteArrayOutputStream()
    val doc = Document()
    PdfWriter.getInstance(doc, salida)
    doc.open()
    doc.add(Paragraph(titulo, FontFactory.getFont(FontFactory.HELVETICA_BOLD, 16f)))
    val datos = PdfPTable(2).apply { setSpacingBefore(10f); setSpacingAfter(10f) }
    listOf(
        "Siniestro" to s.texto("siniestro"), "Aseguradora" to nombreAseguradora(s.optInt("idseguradora")),
        "Póliza" to s.texto("poliza"), "Asegurado" to s.texto("asegurado"),
        "Dirección" to listOf("calle", "colonia", "alcandiamupio").map(s::texto).filter { it.isNotBlank() }.joinToString(", "),
        "Teléfono" to s.texto("telefonot"), "Cristales" to s.texto("cristales"),
        "Fecha de reporte" to s.texto("fechareporte"),
        "Estatus" to nombreEstatus(codigoActual(s.optInt("idmovint"))).ifEmpty { "Sin seguimiento" },
    ).forEach { (k, v) -> datos.addCell(k); datos.addCell(v) }
    doc.add(datos)
    resto(doc)
    doc.close()
    return Binario("application/pdf", salida.toByteArray())
}

/** Claims: list, form, follow-up, photos and PDFs. */
fun rutasSiniestros() {
    ruta("GET", "/api/siniestros/movil") { p ->
        val anio = p.q("anio").toIntOrNull() ?: 0
        val hallados = activos().filter { s ->
            (anio == 0 || anio(s) == anio) && coincide(p.q("q"), s.texto("siniestro"), s.texto("asegurado"),
                s.texto("alcandiamupio"), s.texto("poliza"), nombreAseguradora(s.optInt("idseguradora")))
        }.sortedByDescending { it.optInt("idmovint") }
        val codigos = hallados.associate { it.optInt("idmovint") to codigoActual(it.optInt("idmovint")) }
        // The status counts are those of the search and year, before the status filter.
        val filtrados = hallados.filter { p.q("estatus").isEmpty() || codigos[it.optInt("idmovint")] == p.q("estatus") }
        val (filas, hayMas) = pagina(filtrados, p.q("pagina").toIntOrNull() ?: 0)
        JSONObject().put("data", arreglo(filas.map { s ->
            val codigo = codigos.getValue(s.optInt("idmovint"))
            JSONObject().put("id", s.optInt("idmovint")).put("siniestro", s.texto("siniestro"))
                .put("asegurado", s.texto("asegurado")).put("aseguradora", nombreAseguradora(s.optInt("idseguradora")))
                .put("ciudad", s.texto("alcandiamupio")).put("estatus", nombreEstatus(codigo)).put("codigo", codigo)
                .put("fecha", s.texto("fechareporte")).put("tiene_deducible", s.optBoolean("tiene_deducible"))
        })).put("estatus", arreglo(tabla("estatus").map { e ->
            JSONObject(e.toString()).put("total", codigos.values.count { it == e.optString("codigo") })
        })).put("total", filtrados.size).put("hay_mas", hayMas)
    }

    ruta("GET", "/api/siniestros/anios") {
        arreglo(activos().mapNotNull(::anio).groupingBy { it }.eachCount().toSortedMap(reverseOrder())
            .map { (a, n) -> JSONObject().put("anio", a).put("total", n) })
    }

    ruta("GET", "/api/siniestros/catalogos") {
        JSONObject().apply {
            for (t in listOf("aseguradoras", "analistas", "estados", "personal")) put(t, arreglo(
                tabla(t).filter { it.optBoolean("condicion", true) }.map { copia(it, "id", "nombre") }))
        }.put("estatus", arreglo(tabla("estatus")))
    }

    ruta("GET", "/api/siniestros/existe") { p ->
        JSONObject().put("existe", duplicado(p.q("siniestro"), p.q("id").toIntOrNull()))
    }

    ruta("GET", "/api/siniestros/{}") { p -> siniestro(p.id()) }
    ruta("POST", "/api/siniestros") { p -> guardar(p, null) }
    ruta("PUT", "/api/siniestros/{}") { p -> guardar(p, p.id()) }

    ruta("GET", "/api/siniestros/{}/seguimiento") { p ->
        arreglo(movimientos(siniestro(p.id()).optInt("idmovint")).reversed().map { m ->
            copia(m, "codigo", "observaciones", "usuario", "fecha").put("estatus", nombreEstatus(m.optString("codigo")))
        })
    }

    ruta("POST", "/api/siniestros/{}/seguimiento") { p ->
        val id = siniestro(p.id()).optInt("idmovint")
        val cuerpo = p.json()
        if (nombreEstatus(cuerpo.optString("codigo")).isEmpty()) throw Fallo(422, "Elige un estatus del catálogo")
        JSONObject().put("id", nuevoId("movimientos", "id")).put("idsiniestro", id).put("codigo", cuerpo.optString("codigo"))
            .put("observaciones", cuerpo.texto("observaciones")).put("usuario", p.usuario!!.optString("nombre"))
            .put("fecha", ahora()).also { tabla("movimientos") += it }
    }

    ruta("GET", "/api/siniestros/{}/fotos") { p -> arreglo(fotos(siniestro(p.id()).optInt("idmovint")).map(::sinImagen)) }

    ruta("POST", "/api/siniestros/{}/fotos") { p ->
        val id = siniestro(p.id()).optInt("idmovint")
        val partes = partes(p)
        val metadatos = partes.firstOrNull { it.first == "metadatos" }?.let { JSONObject(String(it.third, Charsets.UTF_8)) } ?: JSONObject()
        val archivos = partes.filter { it.second != null && it.third.isNotEmpty() }
        if (archivos.isEmpty()) throw Fallo(422, "No llegó ninguna foto")
        var orden = fotos(id).maxOfOrNull { it.optInt("orden") } ?: 0
        for ((_, _, bytes) in archivos) tabla("fotos") += JSONObject().put("id", nuevoId("fotos", "id"))
            .put("idsiniestro", id).put("orden", ++orden).put("descripcion", "").put("origen", metadatos.optString("origen"))
            .put("fecha", ahora()).put("metadatos", metadatos).put("jpeg", Base64.getEncoder().encodeToString(bytes))
        arreglo(fotos(id).map(::sinImagen))
    }

    ruta("GET", "/api/siniestros/fotos/{}") { p ->
        Binario("image/jpeg", Base64.getDecoder().decode(fila("fotos", "id", p.id()).getString("jpeg")))
    }

    ruta("PUT", "/api/siniestros/{}/fotos/orden") { p ->
        val propias = fotos(siniestro(p.id()).optInt("idmovint"))
        val ids = p.json().getJSONArray("ids")
        for (i in 0 until ids.length()) {
            (propias.firstOrNull { it.optInt("id") == ids.getInt(i) } ?: throw Fallo(404, "La foto ${ids.getInt(i)} no es de este siniestro"))
                .put("orden", i + 1)
        }
        arreglo(fotos(p.id()).map(::sinImagen))
    }

    ruta("PUT", "/api/siniestros/fotos/{}") { p ->
        sinImagen(fila("fotos", "id", p.id()).put("descripcion", p.json().texto("descripcion").trim()))
    }

    ruta("DELETE", "/api/siniestros/fotos/{}") { p ->
        tabla("fotos").remove(fila("fotos", "id", p.id()))
        JSONObject().put("borrada", p.id())
    }

    ruta("GET", "/api/siniestros/{}/reporte.pdf") { p ->
        val s = siniestro(p.id())
        pdf("Reporte fotográfico", s) { doc ->
            val lista = fotos(s.optInt("idmovint"))
            if (lista.isEmpty()) doc.add(Paragraph("Sin fotos."))
            lista.forEachIndexed { i, f ->
                doc.add(Paragraph("Foto ${i + 1} · ${f.optString("origen")} · ${f.optString("fecha")}  ${f.texto("descripcion")}"))
                doc.add(Image.getInstance(Base64.getDecoder().decode(f.getString("jpeg"))).apply { scaleToFit(480f, 320f) })
            }
        }
    }

    ruta("GET", "/api/siniestros/{}/medicion.pdf") { p ->
        val s = siniestro(p.id())
        pdf("Hoja de medición", s) { doc ->
            doc.add(Paragraph("Maestro medidor: ${s.texto("maestro_medidor")}    Fecha de medición: ${s.texto("fechamedicion")}"))
            val medidas = PdfPTable(4).apply { setSpacingBefore(10f) }
            for (k in listOf("Cristal", "Ancho (cm)", "Alto (cm)", "Cantidad")) medidas.addCell(k)
            // Blank rows for the measurer to fill in on site, the first one named after the claim's glass.
            repeat(8) { medidas.addCell(if (it == 0) s.texto("cristales") else " "); repeat(3) { medidas.addCell(" ") } }
            doc.add(medidas)
            doc.add(Paragraph("\n\nFirma del asegurado: ______________________________"))
        }
    }
}
