package com.quadarix.siniestros.stub

import com.quadarix.siniestros.stub.Servidor.arreglo
import com.quadarix.siniestros.stub.Servidor.ruta
import com.quadarix.siniestros.stub.Servidor.tabla
import java.security.MessageDigest
import java.time.LocalDate
import org.json.JSONObject

private fun archivoPublicado() = Servidor.valor("version").optString("archivo").toByteArray()

/** Session, access rights, published version and the office dashboard. */
fun rutasSesion() {
    ruta("POST", "/api/app/login", publica = true) { p ->
        val cuerpo = p.json()
        val usuario = tabla("usuarios").firstOrNull {
            it.optString("usuario") == cuerpo.optString("username") && it.optString("clave") == cuerpo.optString("password") &&
                it.optString("empresa") == p.empresa
        } ?: throw Fallo(401, "Usuario o contraseña incorrectos")
        JSONObject().put("token", Servidor.iniciarToken(usuario))
            .put("nombre", usuario.optString("nombre")).put("perfil", usuario.optString("perfil"))
    }

    ruta("GET", "/api/app/accesos") { p ->
        val u = p.usuario!!
        val propias = u.optJSONArray("modulos")?.let { a -> List(a.length()) { a.getString(it) } }
        JSONObject().put("perfil", u.optString("perfil")).put("chofer", u.optBoolean("chofer"))
            .put("administracion", u.optBoolean("administracion"))
            .put("modulos", arreglo(tabla("modulos").filter { propias == null || it.optString("ruta") in propias }))
    }

    // The published version: its code and name, and the SHA-256 of the file served below. The stand-in keeps
    // that file's content in the version entry ("archivo", text; empty when unset).
    ruta("GET", "/api/app/versiones", publica = true) {
        val v = Servidor.valor("version")
        val huella = MessageDigest.getInstance("SHA-256").digest(archivoPublicado()).joinToString("") { "%02x".format(it) }
        JSONObject().put("siniestros", JSONObject().put("codigo", v.opt("codigo")).put("version", v.opt("version")).put("sha256", huella))
    }

    ruta("GET", "/apps/siniestros", publica = true) { Binario("application/vnd.android.package-archive", archivoPublicado()) }

    ruta("GET", "/api/escritorio/resumen") {
        val siniestros = tabla("siniestros").filter { it.optBoolean("condicion", true) }
        val codigos = siniestros.associate { it.optInt("idmovint") to codigoActual(it.optInt("idmovint")) }
        val mes = LocalDate.now().toString().take(7)
        val catalogo = tabla("estatus")
        val recientes = siniestros.sortedByDescending {
            movimientos(it.optInt("idmovint")).lastOrNull()?.optString("fecha") ?: it.optString("fechacreacion")
        }.take(5).map { s ->
            val id = s.optInt("idmovint")
            val codigo = codigos.getValue(id)
            JSONObject().put("id", id).put("siniestro", s.optString("siniestro"))
                .put("asegurado", s.optString("asegurado"))
                .put("aseguradora", nombreAseguradora(s.optInt("idseguradora")))
                .put("estatus", if (codigo.isEmpty()) JSONObject.NULL else nombreEstatus(codigo))
                .put("codigo", codigo)
                .put("fecha", movimientos(id).lastOrNull()?.optString("fecha") ?: JSONObject.NULL)
                // Follow-up progress: the current status's place in the catalog, out of its size.
                .put("total_segs", catalogo.size)
                .put("segs_hechos", catalogo.indexOfFirst { it.optString("codigo") == codigo } + 1)
        }
        val montos = tabla("montos")
        val documentos = tabla("documentos").filter { it.optString("estado") != "Cancelado" }
        JSONObject()
            .put("siniestros", JSONObject()
                .put("activos", codigos.values.count { it != "08PA" })
                .put("este_mes", siniestros.count { it.optString("fechacreacion").startsWith(mes) })
                .put("en_proceso", codigos.values.count { it.isNotEmpty() && it != "08PA" })
                .put("pagados", codigos.values.count { it == "08PA" })
                .put("sin_seguimiento", codigos.values.count { it.isEmpty() })
                .put("por_estatus", arreglo(catalogo.map { e ->
                    JSONObject().put("codigo", e.optString("codigo")).put("nombre", e.optString("nombre"))
                        .put("total", codigos.values.count { it == e.optString("codigo") })
                }))
                .put("recientes", arreglo(recientes)))
            .put("cobranza", JSONObject().put("saldo", montos.sumOf { it.optDouble("debe") })
                .put("cuentas", montos.count { it.optDouble("debe") > 0.0 }))
            .put("ventas", JSONObject().put("remisiones", documentos.count { it.optString("tipo") == "Remisión" })
                .put("facturas", documentos.count { it.optString("tipo") == "Factura" }))
    }
}
