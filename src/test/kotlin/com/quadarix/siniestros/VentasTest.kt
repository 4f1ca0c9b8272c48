/*
 * Exercises the sales modules (delivery notes, invoices, the sales list and customers) through
 * Compose under Robolectric, against the stub server. Each test checks toasts, screen text and
 * stored rows. modulo starts from entrarAdministrador and opens a module by title from the Módulos
 * menu. buscarYElegir drives the searchable selector that customer, claim and article picks all go
 * through. Toasts are checked by polling ShadowToast and then clearing it. The seed holds 5
 * customers and 5 documents, so the first document created in a test is row 6.
 */
package com.quadarix.siniestros

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.parser.PdfTextExtractor
import com.quadarix.siniestros.net.ApiVentas
import com.quadarix.siniestros.stub.Servidor
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class VentasTest : Escenario() {

    private fun modulo(titulo: String) {
        entrarAdministrador()
        tocar("Módulos")
        esperar("FINANZAS Y FACTURACIÓN")
        verEnLista(titulo)
        // Clicks the first node with the title, since more than one may carry it.
        app.onAllNodesWithText(titulo)[0].performClick()
    }

    private fun toast(texto: String) {
        app.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == texto }
        // Clearing after a match makes the next call wait for a fresh toast, so the loop over two
        // customers cannot pass twice on the first "Cliente guardado".
        ShadowToast.reset()
    }

    /** Picks the option holding [texto] in the searchable selector opened by [campo]. */
    private fun buscarYElegir(campo: String, texto: String) {
        tocar(campo)
        esperar("Buscar")
        campo("Buscar").performTextReplacement(texto)
        // The search field holds the typed text too; excluding nodes that accept text input leaves
        // only the options.
        val opcion = hasText(texto, substring = true) and !hasSetTextAction()
        app.waitUntil(15_000) { app.onAllNodes(opcion).fetchSemanticsNodes().isNotEmpty() }
        // onNode needs exactly one match, so a search text found in two options makes the click
        // fail.
        app.onNode(opcion).performClick()
    }

    private fun articulo(nombre: String) {
        verEnLista("Agregar")
        // Each pick adds one line to the document being built.
        buscarYElegir("Agregar", nombre)
    }

    private fun crear() {
        verEnLista("Crear")
        tocar("Crear")
    }

    private fun documento(id: Int) = Servidor.fila("documentos", "id", id)
    /**
     * A missing stock field reads as 0.
     */
    private fun stock(id: Int) = Servidor.fila("articulos", "id", id).optInt("stock")

    @Test fun remisionTemporalConDosPartidasSeConfirma() {
        modulo("Remisiones")
        esperar("Vidrios del Centro SA de CV")
        tocar("Nuevo")
        buscarYElegir("Cliente", "Transportes Ruiz")
        articulo("Parabrisas laminado")
        articulo("Sellador de uretano")
        // The second Cantidad field belongs to the sealant line, which is set to 3 units.
        app.onAllNodes(hasText("Cantidad") and hasSetTextAction())[1].performTextReplacement("3")
        crear()
        toast("Documento creado: Remisión 3")
        // Temporary: no stock moves yet. Each line's tax is its article's: 3200 × 1.16 + 3 × 180 × 1.08.
        assertEquals(12, stock(1))
        esperar("$4,295")
        tocar("Transportes Ruiz SA de CV")
        esperar("Temporal: todavía no descuenta inventario. Confírmalo cuando esté listo.")
        tocar("Confirmar")
        toast("Documento confirmado")
        // Document 6 is the one created here; confirming it moves stock, taking article 1 from 12
        // to 11 by its single unit.
        assertEquals("Confirmado", documento(6).optString("estado"))
        assertEquals(listOf(11, 37), listOf(stock(1), stock(5)))
    }

    @Test fun facturaPorSiniestroCapturaLosDatosFiscalesDeLaAseguradora() {
        modulo("Facturas")
        tocar("Nuevo")
        tocar("Por siniestro")
        buscarYElegir("Siniestro", "QUA-30077")
        esperar("Datos fiscales de Qualitas")
        campo("RFC").performTextReplacement("qua931103ab4")
        campo("Código postal").performTextReplacement("03900")
        verEnLista("Guardar datos fiscales")
        tocar("Guardar datos fiscales")
        desaparece("Datos fiscales de Qualitas")
        // The insurer with id 3 links to a customer row through idcliente, and that row receives
        // the fiscal data.
        val fiscal = Servidor.fila("clientes", "idpersona", Servidor.fila("aseguradoras", "id", 3).optInt("idcliente"))
        // The RFC typed in lower case is stored in upper case.
        assertEquals("QUA931103AB4", fiscal.optString("rfc"))
        articulo("Medallón térmico")
        crear()
        toast("Documento creado: Factura 3")
        // The claim's type is its origin, the insurer's fiscal client the customer.
        val f = documento(6)
        // Compared as one list, so a failure shows all four fields at once.
        assertEquals(listOf("1", fiscal.optInt("idpersona"), 3, "G03"),
            listOf(f.optString("origen"), f.optInt("idcliente"), f.optInt("idsiniestro"), f.optString("uso_cfdi")))
    }

    @Test fun ventasFiltraPorTipoYCancelaUnTemporal() {
        modulo("Ventas")
        esperar("Seguros Atlas SA de CV")
        tocar("Remisión")
        // The Remisión filter hides the Seguros Atlas document; its disappearing shows the type
        // filter took effect.
        desaparece("Seguros Atlas SA de CV")
        tocar("Laura Méndez Ortiz")
        tocar("Cancelar temporal")
        tocar("Sí, cancelar")
        toast("Documento cancelado")
        // The cancelled temporary document is number 3 of the seed.
        assertEquals("Cancelado", documento(3).optString("estado"))
        // No type and no search (null, as the signatures allow) list every document and every claim.
        runBlocking {
            // Page 0 with no filters counts all five documents, the cancelled one included.
            assertEquals(5, ApiVentas.documentos(null, null, 0).total)
            assertEquals(Servidor.tabla("siniestros").size, ApiVentas.siniestros(null, null).size)
        }
    }

    @Test fun elPdfLlevaLasPartidasDelDocumento() {
        modulo("Facturas")
        esperar("Seguros Atlas SA de CV")
        // Only invoices: the delivery note and the order of Vidrios del Centro stay out.
        app.onAllNodesWithText("Vidrios del Centro SA de CV").assertCountEquals(0)
        tocar("Seguros Atlas SA de CV")
        // Drops intents started earlier so the wait below sees only what Ver PDF starts.
        shadowOf(app.activity).clearNextStartedActivities()
        tocar("Ver PDF")
        app.waitUntil(15_000) { shadowOf(app.activity).peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app.activity).nextStartedActivity.action)
        // The file is read by name from cache/documentos; Factura-1 is the file expected for the
        // Atlas invoice opened here.
        val pdf = PdfReader(File(app.activity.cacheDir, "documentos/Factura-1.pdf").readBytes())
        // Whitespace is collapsed so a line item split across lines or spaces by the extraction
        // still matches.
        val texto = PdfTextExtractor(pdf).getTextFromPage(1).replace(Regex("\\s+"), " ")
        // The extracted text is the failure message, to show what the PDF held.
        assertTrue(texto, "Parabrisas laminado" in texto && "Mano de obra de colocación" in texto)
    }

    @Test fun clientesSeCreanEditanYBorran() {
        modulo("Clientes")
        for (nombre in listOf("Óscar Vela Ramos", "Cristalería Norte")) {
            tocar("Nuevo")
            campo("Nombre *").performTextReplacement(nombre)
            tocar("Guardar")
            // Each save must raise its own toast before the next customer is entered.
            toast("Cliente guardado")
        }
        campo("Nombre, RFC o correo").performTextReplacement("vela")
        tocar("Óscar Vela Ramos")
        campo("Teléfono").performTextReplacement("5511112222")
        tocar("Guardar")
        // With no RFC set, the subtitle shows "Sin RFC" followed by the phone.
        esperar("Sin RFC · 5511112222")
        campo("Nombre, RFC o correo").performTextReplacement("norte")
        tocar("Cristalería Norte")
        app.onNodeWithContentDescription("Eliminar").performClick()
        tocar("Eliminar")
        toast("Cliente eliminado")
        // drop(5) skips the seeded customers, leaving only those made here, and Cristalería Norte
        // must be gone.
        assertEquals(listOf("Óscar Vela Ramos"), Servidor.tabla("clientes").drop(5).map { it.optString("nombre") })
    }

    /**
     * Two refusals: a document with no lines, and the deletion of a customer that has sales
     * documents.
     */
    @Test fun rechazaUnDocumentoSinPartidasYBorrarUnClienteConDocumentos() {
        modulo("Remisiones")
        tocar("Nuevo")
        buscarYElegir("Cliente", "Laura")
        crear()
        esperar("El documento no tiene partidas")
        app.onNodeWithContentDescription("Regresar").performClick()
        app.onNodeWithContentDescription("Regresar").performClick()
        verEnLista("Clientes")
        tocar("Clientes")
        tocar("Vidrios del Centro SA de CV")
        app.onNodeWithContentDescription("Eliminar").performClick()
        tocar("Eliminar")
        toast("No se puede eliminar: el cliente tiene documentos de venta")
        // Both tables keep their seed sizes: the empty document was not stored and the customer
        // was not removed.
        assertEquals(5, Servidor.tabla("clientes").size)
        assertEquals(5, Servidor.tabla("documentos").size)
    }
}
