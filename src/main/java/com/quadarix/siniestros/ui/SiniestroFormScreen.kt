/*
 * Compose screen for creating a siniestro record (id null) or editing an existing one. Catalogs
 * and, on edit, the full record load into one string map that every field reads and writes, with
 * separate state for the deducible switch and the load, save and error flags. A debounced lookup
 * warns while the folio is typed if it is already taken. The save button hands the current state
 * to guardar, which validates, lays the edited values over the loaded JSON, converts the types and
 * posts on the screen's coroutine scope. It then closes with the idmovint the server returns.
 */
package com.quadarix.siniestros.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.content.Context
import com.quadarix.siniestros.R
import com.quadarix.siniestros.net.ApiSiniestros
import com.quadarix.siniestros.net.ApiVentas
import com.quadarix.siniestros.net.SesionVencidaException
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Date keys. On load each is cut to its first 10 characters; on save a blank one is sent as JSON
 * null and any other value is sent untrimmed.
 */
private val FECHAS = listOf(
    "fechareporte", "fechasiniestro", "vigenciapoliza", "terminopoliza", "fecharecepcion",
    "fechamedicion", "fechacotizacion", "fechaautorizacion", "fecharuta",
    "fechacolocacion", "fechafactura", "fecha_deducible",
)

/** Tipo de documento del siniestro: los códigos de origen de [ApiVentas.ORIGENES], sin "externo". */
val TIPOS_DOCUMENTO = ApiVentas.ORIGENES.filter { it.first != "externo" }

/** Campos de texto que se mandan recortados; si quedan vacíos se mandan como null. */
private val TEXTOS = listOf(
    "siniestro", "poliza", "asegurado", "reporta", "atiendeasegurado", "calle", "colonia",
    "alcandiamupio", "telefonot", "correo", "cristales", "atiende", "complementopago",
    "estatus_siniestro", "maestro_medidor", "maestro_colocador", "observaciones",
    "observaciones_deducible", "instituto", "clave_cct", "pago_deducible",
)

/**
 * Añadir / editar un siniestro. `id == null` = alta.
 *
 * Editar parte del registro completo ya cargado: al guardar se mandan de vuelta
 * también los campos que la app no muestra, así el servidor no pierde datos.
 */
@Composable
fun SiniestroFormScreen(id: Int?, salir: () -> Unit, alCerrar: (Int?) -> Unit) {
    val contexto = LocalContext.current
    val alcance = rememberCoroutineScope()

    // Campo del formulario → su valor. Todo como texto; se convierte al guardar.
    val valores = remember { mutableStateMapOf<String, String>() }
    // Kept outside the string map because the Switch edits it as a Boolean and guardar sends it as
    // a JSON boolean.
    var tieneDeducible by remember { mutableStateOf(false) }
    // The record exactly as loaded, null on create; guardar copies all of its keys into the body
    // before the form values, so hidden fields round-trip.
    var original by remember { mutableStateOf<JSONObject?>(null) }
    var catalogos by remember { mutableStateOf<ApiSiniestros.Catalogos?>(null) }
    // Stays false until loading succeeds; it hides the form and keeps the Save button disabled.
    var cargado by remember { mutableStateOf(false) }

    // Set only by the debounced folio check below; while true, guardar refuses to save.
    var duplicado by remember { mutableStateOf(false) }
    var guardando by remember { mutableStateOf(false) }
    // Shown under the header for load and save failures; during loading a non-null error also
    // hides the progress bar.
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on id, so it runs again if the screen gets another id. If catalogos() throws, cargado
    // stays false and only the error text is shown.
    LaunchedEffect(id) {
        try {
            catalogos = ApiSiniestros.catalogos()
            if (id == null) {
                // Create defaults: tipodoc "1", an empty insurer so the selector shows its
                // placeholder, and today as the report date (LocalDate.toString gives yyyy-MM-dd).
                valores["tipodoc"] = "1"
                valores["idseguradora"] = ""
                valores["fechareporte"] = LocalDate.now().toString()
            } else {
                val registro = ApiSiniestros.obtener(id)
                original = registro
                // Every key is copied, including those with no field, as text: JSON null becomes
                // "", the number 3 becomes "3", and true becomes "true".
                for (clave in registro.keys()) {
                    valores[clave] = if (registro.isNull(clave)) "" else registro[clave].toString()
                }
                // El formulario captura sólo la fecha (primeros 10 caracteres).
                for (clave in FECHAS) valores[clave] = valores[clave].orEmpty().take(10)
                // optBoolean gives false when the key is missing or cannot be read as a boolean.
                tieneDeducible = registro.optBoolean("tiene_deducible")
            }
            cargado = true
        } catch (_: SesionVencidaException) {
            // An expired session leaves the screen through salir instead of showing an error.
            salir()
        } catch (e: Exception) {
            error = e.message ?: "Sin conexión"
        }
    }

    // Aviso de número de siniestro repetido mientras se escribe.
    val folioActual = valores["siniestro"].orEmpty().trim()
    // Keyed on the trimmed folio, so each keystroke cancels the previous run. The 500 ms delay
    // therefore acts as a debounce, and existe is called only after typing pauses. The flag is
    // cleared first so a stale warning disappears. Folios shorter than 3 characters are never
    // checked, and a failed lookup counts as not duplicated.
    LaunchedEffect(folioActual) {
        duplicado = false
        if (folioActual.length < 3) return@LaunchedEffect
        delay(500)
        duplicado = runCatching { ApiSiniestros.existe(folioActual, id) }.getOrDefault(false)
    }

    Column(Modifier.fillMaxSize()) {
        // ---- Encabezado fijo: título + guardar ----
        Row(
            Modifier.fillMaxWidth().padding(start = 4.dp, end = 12.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cancel closes with null, while a successful save closes with the server's idmovint.
            IconButton({ alCerrar(null) }) {
                Icon(painterResource(R.drawable.ic_close), "Cancelar", tint = Paleta.subtitulo)
            }
            // On edit the title shows the folio from the loaded record, not the one being typed.
            Text(
                if (id == null) "Nuevo siniestro" else "Editar ${original?.optString("siniestro").orEmpty()}",
                color = Paleta.texto,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // Enabled only after loading finishes and while no save is pending.
            Button(
                {
                    // Passes the state as it is at click time; duplicado reflects the last
                    // finished check, not the text typed since.
                    guardar(
                        folioActual, id, valores, tieneDeducible, alcance, contexto, alCerrar, salir,
                        onGuardando = { guardando = it }, onError = { error = it },
                        duplicado = duplicado, original = original,
                    )
                },
                enabled = cargado && !guardando,
                shape = RoundedCornerShape(12.dp),
            ) {
                Icon(painterResource(R.drawable.ic_check), null)
                Spacer(Modifier.size(8.dp))
                Text("Guardar", fontWeight = FontWeight.Medium)
            }
        }
        error?.let {
            Text(it, Modifier.padding(horizontal = 20.dp, vertical = 4.dp), color = Paleta.rojo)
        }

        // ---- Formulario con scroll ----
        if (!cargado) {
            // The progress bar shows only while there is no error, and return@Column skips the
            // form until the record is loaded.
            if (error == null) LinearProgressIndicator(Modifier.fillMaxWidth().padding(16.dp))
            return@Column
        }
        // Local copy so the catalog lists can be read safely; each falls back to an empty list
        // through orEmpty.
        val cat = catalogos

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .imePadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SeccionFormulario("Siniestro") {
                // No placeholder, because create seeds tipodoc with "1" and edit takes it from the
                // record.
                CampoSelector("Tipo de documento", TIPOS_DOCUMENTO, valores.campo("tipodoc"),
                    { valores["tipodoc"] = it }, placeholder = null)
                CampoTexto(
                    "Número de siniestro", valores.campo("siniestro"),
                    { valores["siniestro"] = it }, mayusculas = true, maximo = 50,
                    error = if (duplicado) "Ese número ya está registrado" else null,
                )
                // A stored "0" is shown as empty so the placeholder appears; on save "" fails
                // toIntOrNull and is sent as 0 again.
                CampoSelector(
                    "Aseguradora",
                    cat?.aseguradoras.orEmpty().map { it.id to it.nombre },
                    valores.campo("idseguradora").let { if (it == "0") "" else it },
                    { valores["idseguradora"] = it },
                )
                CampoTexto("Póliza", valores.campo("poliza"), { valores["poliza"] = it }, maximo = 38)
                CampoSelector(
                    "Analista",
                    cat?.analistas.orEmpty().map { it.id to it.nombre },
                    valores.campo("analista"), { valores["analista"] = it },
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    CampoFecha("Fecha reporte", valores.campo("fechareporte"),
                        { valores["fechareporte"] = it }, Modifier.weight(1f))
                    CampoFecha("Fecha siniestro", valores.campo("fechasiniestro"),
                        { valores["fechasiniestro"] = it }, Modifier.weight(1f))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    CampoFecha("Vigencia póliza", valores.campo("vigenciapoliza"),
                        { valores["vigenciapoliza"] = it }, Modifier.weight(1f))
                    CampoFecha("Término póliza", valores.campo("terminopoliza"),
                        { valores["terminopoliza"] = it }, Modifier.weight(1f))
                }
                CampoTexto("Instituto", valores.campo("instituto"), { valores["instituto"] = it })
                CampoTexto("Clave CCT", valores.campo("clave_cct"), { valores["clave_cct"] = it })
            }

            SeccionFormulario("Asegurado") {
                CampoTexto("Asegurado", valores.campo("asegurado"), { valores["asegurado"] = it })
                CampoTexto("Reporta", valores.campo("reporta"), { valores["reporta"] = it }, maximo = 200)
                CampoTexto("Atiende al asegurado", valores.campo("atiendeasegurado"),
                    { valores["atiendeasegurado"] = it }, maximo = 200)
                CampoTexto("Teléfono", valores.campo("telefonot"), { valores["telefonot"] = it },
                    maximo = 300, tecladoEspecial = KeyboardType.Phone)
                CampoTexto("Correo", valores.campo("correo"), { valores["correo"] = it },
                    maximo = 250, tecladoEspecial = KeyboardType.Email)
                CampoTexto("Cristales", valores.campo("cristales"), { valores["cristales"] = it }, maximo = 300)
            }

            SeccionFormulario("Dirección del cliente") {
                // The asterisk appears only on create, matching guardar, which checks the address
                // only when id is null.
                val asterisco = if (id == null) " *" else ""
                CampoTexto("Calle$asterisco", valores.campo("calle"), { valores["calle"] = it })
                CampoTexto("Colonia, código postal$asterisco", valores.campo("colonia"),
                    { valores["colonia"] = it }, maximo = 250)
                CampoTexto("Alcaldía / municipio$asterisco", valores.campo("alcandiamupio"),
                    { valores["alcandiamupio"] = it }, maximo = 150)
                CampoSelector(
                    "Estado$asterisco",
                    cat?.estados.orEmpty().map { it.id to it.nombre },
                    valores.campo("idestado"), { valores["idestado"] = it },
                )
            }

            SeccionFormulario("Taller") {
                // Staff names from the catalog are offered to both maestro fields.
                val personal = cat?.personal.orEmpty().map { it.nombre }
                CampoTexto("Atiende", valores.campo("atiende"), { valores["atiende"] = it }, maximo = 150)
                CampoSugerencias("Maestro medidor", valores.campo("maestro_medidor"), personal,
                    { valores["maestro_medidor"] = it }, maximo = 200)
                CampoSugerencias("Maestro colocador", valores.campo("maestro_colocador"), personal,
                    { valores["maestro_colocador"] = it })
                CampoTexto("Estatus del siniestro", valores.campo("estatus_siniestro"),
                    { valores["estatus_siniestro"] = it }, maximo = 250)
                CampoTexto("Complemento de pago", valores.campo("complementopago"),
                    { valores["complementopago"] = it }, maximo = 600)
            }

            SeccionFormulario("Deducible") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("¿Tiene deducible?", Modifier.weight(1f), color = Paleta.texto)
                    // Turning the switch off only hides the fields below; their values stay in the
                    // map, and guardar sends deducible and the others regardless of the switch.
                    Switch(tieneDeducible, { tieneDeducible = it })
                }
                if (tieneDeducible) {
                    CampoTexto("Deducible ($)", valores.campo("deducible"),
                        { valores["deducible"] = it }, maximo = 15,
                        tecladoEspecial = KeyboardType.Decimal)
                    // Codes "1" and "2"; a stored "0" is shown as empty with the "Sin dato"
                    // placeholder, and a blank value is sent back as "0".
                    CampoSelector(
                        "¿Ya pagó?", listOf("1" to "Sí", "2" to "No"),
                        valores.campo("pago_deducible").let { if (it == "0") "" else it },
                        { valores["pago_deducible"] = it },
                        placeholder = "Sin dato",
                    )
                    CampoFecha("Fecha de pago", valores.campo("fecha_deducible"),
                        { valores["fecha_deducible"] = it })
                    CampoTexto("Deducible / monto / total y observaciones",
                        valores.campo("observaciones_deducible"),
                        { valores["observaciones_deducible"] = it }, maximo = 2000, lineas = 3)
                }
            }

            SeccionFormulario("Observaciones") {
                CampoTexto(
                    "Observaciones", valores.campo("observaciones"),
                    { valores["observaciones"] = it }, maximo = 1500, lineas = 4,
                )
            }

            Spacer(Modifier.height(40.dp))
        }
    }
}

/** Valor de un campo como texto, o vacío si todavía no se captura. */
private fun SnapshotStateMap<String, String>.campo(clave: String): String = this[clave] ?: ""

/** Arma el [JSONObject] del siniestro y lo manda a guardar. */
private fun guardar(
    folio: String,
    id: Int?,
    valores: SnapshotStateMap<String, String>,
    tieneDeducible: Boolean,
    alcance: CoroutineScope,
    contexto: Context,
    alCerrar: (Int?) -> Unit,
    salir: () -> Unit,
    onGuardando: (Boolean) -> Unit,
    onError: (String?) -> Unit,
    duplicado: Boolean,
    original: JSONObject?,
) {
    // onError returns Unit, so each `return onError(...)` reports the problem and stops before
    // anything is sent.
    if (folio.isBlank()) return onError("Escribe el número de siniestro")
    if (duplicado) return onError("Ese número de siniestro ya existe")
    // The address is required only on create, so edits of records without an address still save.
    if (id == null) {
        // Pairs each key with a readable label. For example, if only colonia and idestado are
        // blank, the message ends "colonia y código postal, estado".
        val faltantes = listOf(
            "calle" to "calle",
            "colonia" to "colonia y código postal",
            "alcandiamupio" to "alcaldía o municipio",
            "idestado" to "estado",
        ).filter { valores[it.first].isNullOrBlank() }.map { it.second }
        if (faltantes.isNotEmpty()) {
            return onError("Falta la dirección del cliente: ${faltantes.joinToString(", ")}")
        }
    }

    // Starts from a copy of the original record's keys so fields the form doesn't show go back
    // unchanged; on create the body starts empty.
    val body = JSONObject()
    original?.let { for (clave in it.keys()) body.put(clave, it[clave]) }

    // Texts are trimmed, and blank ones become JSON null: "  Juárez " is sent as "Juárez", and "
    // " is sent as null.
    for (clave in TEXTOS) {
        val texto = valores[clave].orEmpty().trim()
        body.put(clave, texto.ifBlank { JSONObject.NULL })
    }
    // Dates are not trimmed; whatever the date field holds is sent, and empty becomes null.
    for (clave in FECHAS) {
        val fecha = valores[clave].orEmpty()
        body.put(clave, fecha.ifBlank { JSONObject.NULL })
    }
    // Sin dato de pago se manda como "0".
    if (body.isNull("pago_deducible")) body.put("pago_deducible", "0")

    // The folio given to guardar overwrites the value the TEXTOS loop wrote, which is the same
    // trimmed text.
    body.put("siniestro", folio)
    // Ids are stored as text and parsed here. Unparseable or missing values fall back to 1 for
    // tipodoc, 0 for idseguradora and null for analista and idestado.
    body.put("tipodoc", valores["tipodoc"]?.toIntOrNull() ?: 1)
    body.put("idseguradora", valores["idseguradora"]?.toIntOrNull() ?: 0)
    body.put("analista", valores["analista"]?.toIntOrNull() ?: JSONObject.NULL)
    body.put("idestado", valores["idestado"]?.toIntOrNull() ?: JSONObject.NULL)
    // Commas are removed before parsing, so "1,250.50" becomes 1250.5; text that still won't parse
    // is sent as null.
    body.put("deducible", valores["deducible"]?.replace(",", "")?.toDoubleOrNull() ?: JSONObject.NULL)
    body.put("tiene_deducible", tieneDeducible)

    // Estos campos del registro original no se mandan.
    body.remove("idmovint")
    body.remove("fechacreacion")
    body.remove("condicion")

    // Marks the save as pending, which disables the button, and clears any old error before the
    // request starts.
    onGuardando(true)
    onError(null)
    // Runs on the screen's remembered scope, so the request belongs to the composition that
    // started it.
    alcance.launch {
        try {
            val respuesta = ApiSiniestros.guardar(id, body)
            Toast.makeText(
                contexto,
                if (id == null) "Siniestro registrado" else "Cambios guardados",
                Toast.LENGTH_SHORT,
            ).show()
            // Closes with the idmovint from the response; optInt gives 0 when the key is missing.
            alCerrar(respuesta.optInt("idmovint"))
        } catch (_: SesionVencidaException) {
            salir()
        } catch (e: Exception) {
            onError(e.message ?: "No se pudo guardar")
        }
        // Reached after success and after either handled failure, so the button is enabled again
        // when a save fails.
        onGuardando(false)
    }
}
