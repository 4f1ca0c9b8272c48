package com.quadarix.siniestros.net

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

object ApiVentas {

    // --- Catálogos ---
    val TIPOS = listOf("Pedido", "Remisión", "Factura")

    /** Nombre visible de un estado; "Borrador" se muestra como "Temporal". */
    fun nombreEstado(estado: String) = if (estado == "Borrador") "Temporal" else estado

    // Código de origen de un documento y su nombre.
    val ORIGENES = listOf(
        "1" to "Aseguradora", "2" to "Privado", "3" to "Contenido",
        "4" to "Venta mostrador", "externo" to "Externo",
    )
    val METODOS = listOf("PUE" to "PUE · Una sola exhibición", "PPD" to "PPD · Parcialidades o diferido")
    val FORMAS = listOf(
        "01" to "01 · Efectivo", "03" to "03 · Transferencia",
        "04" to "04 · Tarjeta de crédito", "28" to "28 · Tarjeta de débito",
        "99" to "99 · Por definir",
    )

    /** Tasa de impuesto leída del texto del impuesto (16 %, 8 % o ninguna). */
    fun tasa(impuesto: String) = when {
        // 16% is checked before 8%. Text with neither gives 0.0, so a tax label such as "IVA 16%"
        // yields 0.16 and "Exento" yields 0.0.
        impuesto.contains("16%") -> 0.16
        impuesto.contains("8%") -> 0.08
        else -> 0.0
    }

    /** Cliente con sus datos fiscales y de contacto. */
    data class Cliente(
        val id: Int, val nombre: String, val rfc: String,
        val cpFiscal: String, val regimen: String,
        val direccion: String, val telefono: String, val email: String,
    )

    /** Opción de un catálogo del SAT (usos de CFDI, regímenes). */
    data class Opcion(val id: String, val nombre: String)

    /** Artículo del catálogo, con su precio y su impuesto. */
    data class Articulo(
        val id: Int, val nombre: String, val codigo: String,
        val stock: Int, val precio: Double, val impuesto: String,
    )

    /** Partida a capturar al crear un documento. */
    data class NuevaPartida(val articulo: Articulo, val cantidad: Double, val precio: Double)

    /**
     * A missing array gives an empty list. Every element must be an object, since getJSONObject
     * throws on anything else.
     */
    private fun <T> JSONArray?.lista(f: (JSONObject) -> T): List<T> {
        if (this == null) return emptyList()
        return List(length()) { f(getJSONObject(it)) }
    }

    // JSONObject.optString devuelve la cadena "null" cuando el campo viene JSON null
    private fun JSONObject.texto(k: String) = if (isNull(k)) "" else optString(k)

    /** Una fila del listado de documentos. */
    data class Documento(
        val id: Int, val tipo: String, val estado: String, val fecha: String?,
        val cliente: String, val rfc: String, val partidas: Int,
        val subtotal: Double, val iva: Double, val total: Double,
        val usoCfdi: String, val metodoPago: String, val formaPago: String,
        /** Códigos brutos: 1 Aseguradora, 2 Privado, 3 Contenido, 4 Venta
         *  mostrador, "externo"; vacío si el documento no lo tiene. */
        val origen: String = "",
        /** Siniestro vinculado (0 si no hay). */
        val idSiniestro: Int = 0,
    )

    data class Pagina(val total: Int, val hayMas: Boolean, val documentos: List<Documento>)

    /** Una partida de un documento. */
    data class Partida(
        val articulo: String, val cantidad: Double,
        val precio: Double, val impuesto: String,
    )

    /** Siniestro con su asegurado — base para emitir una factura. */
    data class SiniestroFactura(
        val id: Int, val siniestro: String, val asegurado: String, val tipo: String,
        /** Aseguradora que pagará la factura. */
        val idAseguradora: Int, val aseguradora: String,
        val cliente: Cliente?,
    )

    suspend fun documentos(tipo: String?, q: String?, pagina: Int): Pagina {
        // Encoding keeps spaces, "&" and "=" in the search text from splitting the query. A space
        // is sent as "+".
        val url = "/ventas/api/movil?tipo=${URLEncoder.encode(tipo.orEmpty(), "UTF-8")}" +
                "&q=${URLEncoder.encode(q.orEmpty(), "UTF-8")}&pagina=$pagina"
        // A reply that is not a JSON object throws JSONException to the caller.
        val o = JSONObject(Api.pedir(url))
        return Pagina(
            o.optInt("total"), o.optBoolean("hay_mas"),
            o.optJSONArray("data").lista {
                Documento(
                    it.optInt("id"), it.texto("tipo"), it.texto("estado"),
                    it.texto("fecha").takeIf(String::isNotBlank),
                    it.texto("cliente"), it.texto("rfc"), it.optInt("partidas"),
                    it.optDouble("subtotal", 0.0), it.optDouble("iva", 0.0),
                    it.optDouble("total", 0.0),
                    it.texto("uso_cfdi"), it.texto("metodo_pago"), it.texto("forma_pago"),
                    it.texto("origen"), it.optInt("idsiniestro"),
                )
            },
        )
    }

    suspend fun partidas(id: Int): List<Partida> =
        JSONArray(Api.pedir("/ventas/api/detalle/$id")).lista {
            Partida(it.texto("articulo_nombre"), it.optDouble("cantidad", 0.0),
                it.optDouble("precio_unitario", 0.0), it.texto("impuesto_aplicado"))
        }

    suspend fun confirmar(id: Int): String =
        JSONObject(Api.pedir("/ventas/api/confirmar/$id", "POST", JSONObject()))
            .optString("message")

    /**
     * Siniestros filtrados por tipo y texto, con el dato fiscal de la
     * aseguradora a la que se factura.
     */
    suspend fun siniestros(tipo: String?, q: String?): List<SiniestroFactura> {
        val url = "/ventas/api/siniestros?tipo=${URLEncoder.encode(tipo.orEmpty(), "UTF-8")}" +
                "&q=${URLEncoder.encode(q.orEmpty(), "UTF-8")}"
        return JSONArray(Api.pedir(url)).lista {
            // An absent or non-object "cliente" leaves the Cliente null, meaning the insurer has
            // no fiscal data yet.
            val c = it.optJSONObject("cliente")
            SiniestroFactura(
                it.optInt("id"), it.texto("siniestro"), it.texto("asegurado"),
                it.texto("tipo"), it.optInt("idseguradora"), it.texto("aseguradora"),
                c?.let { o ->
                    Cliente(o.optInt("id"), o.texto("nombre"), o.texto("rfc"),
                        o.texto("cp_fiscal"), o.texto("regimen_fiscal"), "", "", "")
                },
            )
        }
    }

    /** Guarda los datos fiscales de la aseguradora. Devuelve el cliente actualizado. */
    suspend fun guardarFiscal(idAseguradora: Int, nombre: String, rfc: String,
                              cp: String, regimen: String): Cliente {
        val o = JSONObject(Api.pedir("/ventas/api/aseguradoras/$idAseguradora/fiscal",
            "PUT", JSONObject()
                .put("nombre", nombre).put("rfc", rfc)
                .put("cp_fiscal", cp).put("regimen_fiscal", regimen)))
        // Only the id and the name are read back from the response. The RFC, postal code and
        // regime echo what was sent, with the RFC uppercased here, and the contact fields stay
        // empty.
        return Cliente(o.optInt("idcliente"), o.texto("nombre"), rfc.uppercase(), cp, regimen, "", "", "")
    }

    suspend fun cancelar(id: Int): String =
        JSONObject(Api.pedir("/ventas/api/cancelar/$id", "POST", JSONObject()))
            .optString("message")

    /** Artículos con precio e impuesto, para el selector de partidas. */
    suspend fun articulos(): List<Articulo> =
        JSONArray(Api.pedir("/ventas/api/articulos")).lista {
            Articulo(it.optInt("id"), it.texto("nombre"), it.texto("codigo"),
                it.optInt("stock"), it.optDouble("precio", 0.0), it.texto("impuesto"))
        }

    /** Catálogo SAT de usos de CFDI. */
    suspend fun usosCfdi(): List<Opcion> =
        JSONArray(Api.pedir("/api/sat/usos")).lista { Opcion(it.texto("id"), it.texto("text")) }

    /** Catálogo SAT de regímenes fiscales. */
    suspend fun regimenes(): List<Opcion> =
        JSONArray(Api.pedir("/api/sat/regimenes")).lista { Opcion(it.texto("id"), it.texto("text")) }

    /**
     * Crea el documento con sus partidas. El uso de CFDI, el método y la
     * forma de pago solo se envían cuando el documento es una Factura.
     * Devuelve el id del documento y el mensaje del servidor.
     */
    suspend fun crear(
        tipo: String?, idCliente: Int?, usoCfdi: String?, metodo: String?, forma: String?,
        partidas: List<NuevaPartida>, estado: String? = "Confirmado",
        origen: String? = null, idSiniestro: Int? = null,
    ): Pair<Int, String> {
        val detalles = JSONArray().also { arr ->
            partidas.forEach {
                // The price comes from the line item, so it may differ from the catalog price. The
                // tax comes from the article itself.
                arr.put(JSONObject().put("idarticulo", it.articulo.id)
                    .put("cantidad", it.cantidad).put("precio_unitario", it.precio)
                    .put("impuesto_aplicado", it.articulo.impuesto))
            }
        }
        // The match is exact and case-sensitive. For any other tipo, including null, the three
        // CFDI fields go out as JSON null whatever the caller passed.
        val esFactura = tipo == "Factura"
        // A null tipo or estado drops its key from the body because org.json's put removes the key
        // on null, while JSONObject.NULL sends an explicit null. So a Factura with a null usoCfdi
        // sends no uso_cfdi key at all.
        val o = JSONObject(Api.pedir("/ventas/api/crear", "POST", JSONObject()
            .put("tipo_documento", tipo)
            .put("idcliente", idCliente ?: JSONObject.NULL)
            .put("estado", estado)
            .put("origen", origen ?: JSONObject.NULL)
            .put("idsiniestro", idSiniestro ?: JSONObject.NULL)
            .put("uso_cfdi", if (esFactura) usoCfdi else JSONObject.NULL)
            .put("metodo_pago", if (esFactura) metodo else JSONObject.NULL)
            .put("forma_pago", if (esFactura) forma else JSONObject.NULL)
            .put("detalles", detalles)))
        // With no iddocumento in the reply the id is 0. With no message it is an empty string.
        return o.optInt("iddocumento") to o.optString("message")
    }

    // --- Catálogo de clientes (personas) ---

    /** GET /api/clientes — todos los clientes, ordenados por nombre. */
    suspend fun clientes(): List<Cliente> =
        JSONArray(Api.pedir("/api/clientes")).lista {
            Cliente(
                it.optInt("idpersona"), it.texto("nombre"), it.texto("rfc"),
                it.texto("cp_fiscal"), it.texto("regimen_fiscal"),
                it.texto("direccion"), it.texto("telefono"), it.texto("email"),
            )
        }.sortedBy { it.nombre.lowercase() }

    /** Alta (id null) o actualización de un cliente. */
    suspend fun guardarCliente(id: Int?, c: Cliente) {
        val cuerpo = JSONObject()
            .put("nombre", c.nombre).put("rfc", c.rfc)
            .put("cp_fiscal", c.cpFiscal).put("regimen_fiscal", c.regimen)
            .put("direccion", c.direccion).put("telefono", c.telefono)
            .put("email", c.email)
        // A null id creates the client and any other id updates it. The server's reply is not
        // read.
        if (id == null) Api.pedir("/api/clientes", "POST", cuerpo)
        else Api.pedir("/api/clientes/$id", "PUT", cuerpo)
    }

    /** Borra un cliente. */
    suspend fun borrarCliente(id: Int) {
        Api.pedir("/api/clientes/$id", "DELETE")
    }
}
