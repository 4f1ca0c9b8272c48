/*
 * Drives the claims screens through Compose semantics under Robolectric and checks each result
 * twice: once on screen and once in the stub server's tables. The private helpers build on the
 * Escenario base. abrirSiniestros reaches the list, and abrir and nuevo start from it to reach a
 * 2026 claim's detail or the new-claim form. esperarQue, esperarImagen and pdfAbierto poll until
 * the app has caught up. The seed data holds 12 claims, so a refused save leaves
 * Servidor.tabla("siniestros") at 12 and a saved one raises it to 13. Photo and PDF checks read
 * the files the app writes under its cache directory, found by the last segment of the URI it
 * hands out.
 */
package com.quadarix.siniestros

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.parser.PdfTextExtractor
import com.quadarix.siniestros.stub.Servidor
import com.quadarix.siniestros.stub.codigoActual
import java.io.File
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SiniestrosTest : Escenario() {

    /**
     * While a year is picked, the list header reads like "9 activos en 2026", which is why only
     * the fragment "activos en" is matched.
     */
    private fun abrirSiniestros() {
        entrarAdministrador()
        tocar("Siniestros")
        esperar("activos en", substring = true)
    }

    /** Opens the claim's detail and waits for its data ("Póliza" is a label of the detail only). */
    private fun abrir(folio: String) {
        // The year chip is tapped first, so abrir can only reach claims listed under 2026, such as
        // HDI-11987 and ATL-26544; the folio is brought into view before it is tapped.
        abrirSiniestros(); tocar("2026"); verEnLista(folio); tocar(folio)
        esperar("Póliza")
    }

    private fun nuevo() {
        abrirSiniestros()
        // The "Nuevo" button's text is hidden from semantics: it is the list's only Button.
        app.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
        esperar("Tipo de documento")
    }

    /**
     * performTextReplacement swaps the whole content rather than appending, so calling this twice
     * on one field leaves only the second text.
     */
    private fun escribir(etiqueta: String, texto: String) = campo(etiqueta).performScrollTo().performTextReplacement(texto)

    /**
     * Polls for up to 15 seconds; Compose's waitUntil throws a ComposeTimeoutException if the
     * condition is still false by then, which fails the test.
     */
    private fun esperarQue(condicion: () -> Boolean) = app.waitUntil(15_000, condicion)

    /** Waits for a photo's thumbnail, scrolling the detail down to it. */
    private fun esperarImagen(nombre: String) = esperarQue {
        // performScrollToNode throws while no child carries the description yet; runCatching turns
        // that into false so the wait tries again. The first scrollable node found is the one
        // scrolled.
        runCatching { app.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasContentDescription(nombre)) }.isSuccess
    }

    /**
     * Writes an 80×60 solid blue JPEG at quality 90, used both as the camera's output and as the
     * gallery pick.
     */
    private fun jpeg(archivo: File) = archivo.outputStream().use {
        Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }

    /** The PDF that the chooser opens: its FileProvider file must be a PDF; returns its first page's text. */
    private fun pdfAbierto(): String {
        var elegido: Intent? = null
        // nextStartedActivity removes each intent it returns, so intents started before the
        // chooser are consumed and dropped while polling.
        esperarQue { shadowOf(app.activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER }?.also { elegido = it } != null }
        // The chooser wraps the real view intent in EXTRA_INTENT; the data of that inner intent is
        // the FileProvider URI being shared.
        @Suppress("DEPRECATION") val uri = elegido!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data!!
        assertEquals("com.quadarix.siniestros.files", uri.authority)
        // Reads the file straight from cache/documentos, relying on the provider URI ending in the
        // file's own name.
        val bytes = File(app.activity.cacheDir, "documentos/${uri.lastPathSegment}").readBytes()
        // A PDF starts with the "%PDF" header, so its first four bytes tell a PDF from any other
        // file written there.
        assertEquals("%PDF", String(bytes, 0, 4))
        return PdfTextExtractor(PdfReader(bytes)).getTextFromPage(1)
    }

    /**
     * Worked numbers: 2026 has 9 active claims and 3 of them match "atl". The search stays applied
     * while the year changes, so 2025 shows ATL-24518 but not the 2026 ATL-26544. All years
     * together give 4, and the Pagado status cuts that to 2.
     */
    @Test fun laListaFiltraPorFolioAnioYEstatus() {
        abrirSiniestros()
        tocar("2026")
        esperar("9 activos en 2026")
        campo("Buscar folio, asegurado o ciudad").performTextReplacement("atl")
        esperar("3 activos en 2026")
        app.onAllNodesWithText("GNP-91877").assertCountEquals(0)
        tocar("2025")
        esperar("ATL-24518")
        app.onAllNodesWithText("ATL-26544").assertCountEquals(0)
        app.onAllNodesWithText("Todos")[0].performClick()   // every year
        esperar("4 activos")
        app.onAllNodesWithText("Pagado")[0].performClick()   // the status chip, before the cards
        esperar("2 activos")
        esperar("ATL-25002")
        app.onAllNodesWithText("ATL-26110").assertCountEquals(0)
    }

    /**
     * The number is typed in lower case and the claim shows as TST-100; the state is picked by
     * name but stored as its id, 14 for the Jalisco chosen here.
     */
    @Test fun altaYEdicionDeUnSiniestro() {
        nuevo()
        escribir("Número de siniestro", "tst-100")
        escribir("Asegurado", "Laura Prueba")
        escribir("Calle *", "Av. Central 5")
        escribir("Colonia, código postal *", "Centro, 44100")
        escribir("Alcaldía / municipio *", "Guadalajara")
        // Brings the state selector into view before choosing from it.
        app.onNodeWithText("Estado *").performScrollTo()
        elegir("Estado *", "Jalisco")
        tocar("Guardar")
        // The saved claim opens in its detail, under its folio in capitals.
        mostrado("TST-100")
        // The newest row is the claim just saved. A field the form never shows is added to that
        // row, and after the edit the same row must still hold it alongside the idestado set at
        // creation.
        val fila = Servidor.tabla("siniestros").last()
        fila.put("taller", "Norte")   // a field the app doesn't know
        app.onNodeWithContentDescription("Editar").performClick()
        esperar("Editar TST-100")
        escribir("Asegurado", "Laura Editada")
        tocar("Guardar")
        mostrado("Laura Editada")
        // 12 seeded claims plus this one: the edit updates the claim instead of adding a row.
        assertEquals(13, Servidor.tabla("siniestros").size)
        assertEquals("Norte", fila.getString("taller"))
        assertEquals(14, fila.getInt("idestado"))
    }

    /**
     * A follow-up on HDI-11987 must change the stored status code, the status shown on its list
     * card and the counts on the home screen.
     */
    @Test fun elSeguimientoSeVeEnLaListaYEnInicio() {
        abrir("HDI-11987")
        esperar("HDI Seguros")   // the catalogs are in
        elegir("Nuevo estatus", "Cotización")
        campo("Nota").performTextReplacement("Enviada al ajustador")
        tocar("Guardar seguimiento")
        // The stub reports the code of the claim's latest movement, so this holds once the saved
        // follow-up has reached the server; 11 is the id the test expects for HDI-11987.
        esperarQue { codigoActual(11) == "02CT" }
        app.onNodeWithContentDescription("Regresar").performClick()
        // Both texts must sit on one merged node, the claim's card showing its folio together with
        // its new status.
        esperarQue { app.onAllNodes(hasText("HDI-11987") and hasText("Cotización")).fetchSemanticsNodes().isNotEmpty() }
        tocar("Inicio")
        // One claim is left without follow-up; Cotización is the 2nd of the 9 statuses.
        esperarQue { app.onAllNodes(hasText("1") and hasAnySibling(hasText("Sin seguimiento"))).fetchSemanticsNodes().isNotEmpty() }
        verEnLista("HDI-11987")
        // Worked number: 2 of 9 statuses is 2 ÷ 9 ≈ 0.222, shown as 22%.
        esperar("22% segs.")
    }

    /**
     * Covers both photo sources, their order in the server table, the EXIF text the app writes,
     * reordering, describing, deleting and the cleanup on logout.
     */
    @Test fun fotosDeCamaraYGaleriaSeOrdenanDescribenYBorran() {
        abrir("HDI-11987")
        verEnLista("Galería")
        tocar("Tomar foto")
        // The location is asked first; denied, the capture goes on without it.
        val permiso = shadowOf(app.activity).lastRequestedPermission
        // Answers every permission in the request as denied, through the activity's own callback.
        app.activity.onRequestPermissionsResult(permiso.requestCode, permiso.requestedPermissions,
            IntArray(permiso.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        // Lets the app handle the denial and launch the camera before its intent is read.
        app.waitForIdle()
        val camara = shadowOf(app.activity).nextStartedActivityForResult.intent
        // The app names the file the camera must fill; the test then writes the JPEG there itself.
        @Suppress("DEPRECATION") val salida = camara.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val captura = File(app.activity.cacheDir, "fotos/${salida.lastPathSegment}")
        jpeg(captura)
        // The result carries no data, so the app must read the photo from the output URI it chose.
        shadowOf(app.activity).receiveResult(camara, Activity.RESULT_OK, null)
        esperarImagen("Foto 1")
        tocar("Galería")
        val elegida = File(app.activity.cacheDir, "elegida.jpg").also(::jpeg)
        shadowOf(app.activity).receiveResult(shadowOf(app.activity).nextStartedActivityForResult.intent,
            Activity.RESULT_OK, Intent().setData(Uri.fromFile(elegida)))
        esperarImagen("Foto 2")
        val fotos = Servidor.tabla("fotos")
        // The rows follow the order of capture: camera first, then gallery.
        assertEquals(listOf("camara", "galeria"), fotos.map { it.getString("origen") })
        for (f in fotos) {
            // The stored image is a Base64 JPEG; the folio in its EXIF description shows that the
            // app tagged both the captured photo and the picked one.
            val exif = ExifInterface(Base64.getDecoder().decode(f.getString("jpeg")).inputStream())
            assertEquals("Siniestro HDI-11987", exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION))
        }

        app.onNodeWithContentDescription("Foto 1").performClick()
        app.onNodeWithContentDescription("Mover después").performClick()
        esperar("Foto 2 de 2")
        // Moving the first photo after the second swaps their orden values: the camera row, still
        // first in the table, now holds 2.
        assertEquals(listOf(2, 1), fotos.map { it.getInt("orden") })
        campo("Descripción").performTextReplacement("Parabrisas estrellado")
        tocar("Guardar descripción")
        // fotos[0] is the camera photo, the one now open as 2 of 2, so the description lands on
        // its row.
        esperarQue { fotos[0].getString("descripcion") == "Parabrisas estrellado" }
        app.onNodeWithContentDescription("Borrar").performClick()
        tocar("Borrar")
        // Deleting the open camera photo leaves the gallery photo, now numbered Foto 1.
        esperarImagen("Foto 1")
        assertEquals(listOf("galeria"), Servidor.tabla("fotos").map { it.getString("origen") })

        // Logging out removes this session's captures.
        assertTrue(captura.exists())
        tocar("Módulos")
        app.onNodeWithContentDescription("Salir").performClick()
        // Takes the first node with the text "Salir", which confirms the logout.
        app.onAllNodesWithText("Salir")[0].performClick()
        esperar("Entrar")
        // The capture written earlier to cache/fotos is gone once the login screen is back.
        assertFalse(captura.exists())
    }

    @Test fun losDosPdfsLlevanLosDatosDelSiniestro() {
        abrir("ATL-26544")
        app.onNodeWithContentDescription("Hoja de medición").performClick()
        // The measurement sheet must carry both the folio and the insured's name.
        assertTrue(pdfAbierto().let { "ATL-26544" in it && "Daniel Mora Cruz" in it })
        verEnLista("Reporte PDF")
        tocar("Reporte PDF")
        // The report of a claim with no photos prints "Sin fotos" in their place.
        assertTrue(pdfAbierto().let { "ATL-26544" in it && "Sin fotos" in it })
    }

    @Test fun rechazaElNumeroVacio() {
        nuevo()
        tocar("Guardar")
        esperar("Escribe el número de siniestro")
    }

    @Test fun rechazaElNumeroRepetido() {
        nuevo()
        escribir("Número de siniestro", "atl-24518")
        // The folio is typed in lower case and still matches the existing ATL-24518. It is caught
        // both as a warning while typing and as a refusal on save, and the table stays at 12 rows.
        esperar("Ese número ya está registrado")
        tocar("Guardar")
        esperar("Ese número de siniestro ya existe")
        assertEquals(12, Servidor.tabla("siniestros").size)
    }

    @Test fun rechazaUnAltaSinDireccion() {
        nuevo()
        escribir("Número de siniestro", "TST-200")
        escribir("Calle *", "Av. Central 5")
        tocar("Guardar")
        // Only the street is given, so the message lists the three missing parts, in the order
        // they appear on the form.
        esperar("Falta la dirección del cliente: colonia y código postal, alcaldía o municipio, estado")
        assertEquals(12, Servidor.tabla("siniestros").size)
    }
}
