/*
 * Drives the report screens reached from Módulos and the in-app update offer, each test logging in
 * as administrator, opening one report and checking counts and totals against the stub's reseeded
 * data. Some tests change the stub's tables or its published version through Servidor partway
 * through, then check how the screen reacts to the refused request or the mismatched download. The
 * date helper types through the date picker's text-input mode, found by its English content
 * description, so it depends on that wording.
 */
package com.quadarix.siniestros

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import com.quadarix.siniestros.stub.Servidor
import java.io.File
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertFalse
import org.junit.Test

class ConsultasTest : Escenario() {

    /**
     * verEnLista scrolls the Módulos list first, since the report's entry may not be composed
     * until it is scrolled to, and tocar only waits for the text to exist.
     */
    private fun abrir(reporte: String) {
        entrarAdministrador()
        tocar("Módulos")
        verEnLista(reporte)
        tocar(reporte)
    }

    /**
     * Asserts absence right away without waiting, so each caller first waits for a text that
     * proves the screen has already updated.
     */
    private fun no(texto: String) = app.onAllNodesWithText(texto).assertCountEquals(0)

    /** Types [mmddaaaa] in the date picker of the [i]-th date field (0 Desde, 1 Hasta). */
    private fun fecha(i: Int, mmddaaaa: String) {
        // Each date field has a calendar button with this text; the index picks which one, so the
        // on-screen order must stay Desde then Hasta.
        app.onAllNodesWithText("📅")[i].performClick()
        app.onNodeWithContentDescription("Switch to text input mode").performClick()
        // The text field takes digits in month-day-year order, as in 12012026 for 1 December 2026.
        campo("Date").performTextReplacement(mmddaaaa)
        tocar("Aceptar")
    }

    @Test fun porEstatusFiltraPorElEstatusActual() {
        abrir("Por estatus")
        esperar("12 resultados")
        esperar("Analista: Jorge Ibarra")
        // Filtering on Pagado leaves 2 of the 12 results; no() runs only after ATL-25002 has
        // appeared, so the list has already changed.
        elegir("Estatus", "Pagado")
        esperar("2 resultados")
        esperar("ATL-25002")
        no("GNP-88120")
    }

    @Test fun porMontosSumaYFiltraPorRango() {
        abrir("Por montos")
        esperar("$41,100"); esperar("$21,300")
        // The minimum is typed with a thousands comma and the maximum without one, so the range
        // 6,000 to 9,000 is read from both forms.
        campo("Monto mínimo").performTextReplacement("6,000")
        campo("Monto máximo").performTextReplacement("9000")
        // 8,500 (paid), 6,200 and 7,300 (paid): $22,000 of which $6,200 owed.
        esperar("3 resultados"); esperar("$22,000"); esperar("$6,200")
    }

    @Test fun porFechaCuentaLosDiasDesdeElUltimoEstatus() {
        abrir("Por fecha de estatus")
        esperar("10 resultados")
        // With Desde set to 1 December 2026, only ATL-26544 remains, its last status dated 2
        // December 2026.
        fecha(0, "12012026")
        esperar("1 resultados")
        esperar("ATL-26544")
        // The expected count is taken from the clock at test time, so the text it waits for
        // changes from day to day.
        esperar("hace ${ChronoUnit.DAYS.between(LocalDate.parse("2026-12-02"), LocalDate.now())} días")
    }

    @Test fun pagosSumaYBuscaPorTexto() {
        abrir("Pagos por siniestro")
        esperar("$19,800.00")
        // The search narrows the $19,800.00 of payments to the one matching "anticipo", on
        // GNP-90311.
        campo("IMEI o descripción").performTextReplacement("anticipo")
        esperar("1 resultados")
        esperar("GNP-90311")
        no("ATL-24518")
    }

    @Test fun comprasNoSumanLasAnuladas() {
        abrir("Compras por fecha")
        esperar("$76,050")
        // Sets Hasta to 31 October 2026; the annulled purchase is still one of the 3 results but
        // is left out of the total.
        fecha(1, "10312026")
        // 18,400 and 26,750; the 3,200 of Selladores del Norte is annulled.
        esperar("3 resultados"); esperar("$45,150")
        esperar("Luis Pérez Gómez · Anulado")
    }

    @Test fun ventasPorCliente() {
        abrir("Ventas por fecha y cliente")
        esperar("$13,223")
        // Choosing a client narrows $13,223 to that client's 2 sales totalling $3,554; a delivery
        // note shows its folio and a confirmed sale its IVA.
        elegir("Cliente", "Vidrios del Centro SA de CV")
        esperar("2 resultados"); esperar("$3,554")
        esperar("Remisión · folio 1")
        esperar("Confirmado · IVA $304.00")
    }

    @Test fun unReporteQueFallaMuestraElErrorYReintenta() {
        abrir("Pagos por siniestro")
        esperar("3 resultados")
        // A claim missing from the store makes the server refuse the report.
        val siniestros = Servidor.tabla("siniestros")
        // removeAt(3) takes out the fourth row, the claim with id 4 as the error text shows, and
        // it is put back once the error appears.
        val quitado = siniestros.removeAt(3)
        campo("IMEI o descripción").performTextReplacement("cheque")
        esperar("No existe el registro 4")
        // The earlier 3 results stay on screen while the error is shown.
        esperar("3 resultados")
        siniestros.add(quitado)
        // The retry repeats the search for "cheque", now with the claim back at the end of the
        // table, and the Reintentar button goes away once it succeeds.
        tocar("Reintentar")
        esperar("1 resultados")
        no("Reintentar")
    }

    // ─── Actualizaciones ───

    private fun publicar(archivo: String) {
        // Publishes code 4, version 1.2.0, with [archivo] as what the stub serves for download;
        // the cached file checked later is named after code 4.
        Servidor.valor("version").put("codigo", 4).put("version", "1.2.0").put("archivo", archivo)
    }

    private fun reanudar() {
        // Moving to STARTED and back to RESUMED makes the activity resume, which is when the offer
        // is checked for.
        app.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    }

    @Test fun laVersionNuevaSeOfreceAlVolverYSeDescarga() {
        publicar("no es una app")
        reanudar()
        esperar("Actualizar Siniestros 1.2.0")
        tocar("Ahora no")
        reanudar()
        // The pause and idle wait let that resume's check run before absence is asserted.
        Thread.sleep(500); app.waitForIdle()
        no("Actualizar Siniestros 1.2.0")
        // A new start checks again; the download matches the published SHA-256 but is no app.
        app.activityRule.scenario.recreate()
        tocar("Descargar e instalar")
        esperar("La descarga no es una app válida")
    }

    @Test fun unaDescargaQueNoCoincideSeRechazaYSeBorra() {
        publicar("versión publicada")
        reanudar()
        esperar("Actualizar Siniestros 1.2.0")
        // The served file changes after the version was read.
        Servidor.valor("version").put("archivo", "otro archivo")
        tocar("Descargar e instalar")
        esperar("La descarga no coincide con la versión publicada")
        // The rejected download must not remain in the cache folder.
        assertFalse(File(app.activity.cacheDir, "actualizaciones/siniestros-4.apk").exists())
    }
}
