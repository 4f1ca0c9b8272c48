/*
 * Tests the finance modules reached from Módulos: collections with single and bulk payments, and
 * the catalogues of amounts, statuses and insurers. Each test logs in as administrator and works
 * the screens against the reseeded stub. Where a rule sits on the server, it also reads or edits
 * the stub's tables through Servidor, so the expected balances follow from the seed's amounts.
 */
package com.quadarix.siniestros

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.quadarix.siniestros.stub.Servidor
import org.junit.Assert.assertEquals
import org.junit.Test

class FinanzasTest : Escenario() {

    private fun abrir(modulo: String) {
        entrarAdministrador()
        tocar("Módulos")
        // tocar waits for the module's text and taps it, with no scrolling.
        tocar(modulo)
    }

    private fun abonar(monto: String) {
        // Replaces the field's text, so a later call in the same test does not append to the
        // previous amount.
        campo("Monto del abono").performTextReplacement(monto)
        tocar("Registrar abono")
    }

    @Test fun unAbonoYLaLiquidacionBajanElSaldo() {
        abrir("Cobranza")
        esperar("$21,300")
        // The search field must be the only text input on the list for onNode to find it.
        app.onNode(hasSetTextAction()).performTextReplacement("90311")
        // Waiting for ATL-26110 to disappear confirms the search has filtered before the tap.
        desaparece("ATL-26110")
        tocar("GNP-90311")
        esperar("Saldo $5,800.00")
        abonar("800")
        esperar("Saldo $5,000.00")
        // 800 off 5,800 leaves 5,000; the message prints the balance without a thousands separator
        // or currency sign.
        esperar("Abono registrado; saldo 5000.00")
        // Liquidar fills in the remaining balance, so registering it brings the account to $0.00.
        tocar("Liquidar saldo completo")
        tocar("Registrar abono")
        esperar("Saldo $0.00")
        // Both payments appear in the account's history, reached by scrolling.
        verEnLista("$5,000.00")
        verEnLista("$800.00")
        // Back in the list, the settled account has left "Con saldo" and shows under "Liquidadas".
        app.onNodeWithContentDescription("Regresar").performClick()
        esperar("Sin cuentas aquí")
        tocar("Liquidadas")
        esperar("GNP-90311")
        esperar("$0.00")
    }

    @Test fun elAbonoRechazaVacioCeroYMasDeLoQueSeDebe() {
        abrir("Cobranza")
        tocar("GNP-90311")
        // An empty amount is refused before any request.
        tocar("Registrar abono")
        esperar("Escribe un monto mayor a cero")
        // One cent over the $5,800.00 balance is refused.
        abonar("5800.01")
        esperar("El abono no puede pasar del saldo ($5,800.00)")
        abonar("0")
        esperar("Escribe un monto mayor a cero")
        // The server refuses too, with its detail: here the debt went down behind the app's back.
        Servidor.tabla("montos").first { it.optInt("idsiniestro") == 5 }.put("debe", 100.0)
        abonar("500")
        esperar("El abono (500.00) excede el saldo pendiente (100.00)")
        assertEquals(3, Servidor.tabla("abonos").size)
    }

    @Test fun unPagoMasivoSeRepartePorAntiguedad() {
        abrir("Cobranza")
        tocar("Pago masivo")
        elegir("Aseguradora", "GNP Seguros")
        campo("Monto total").performTextReplacement("8000")
        verEnLista("GNP-91877")
        // 8,000 for GNP Seguros is spread from the oldest account: 6,200 clears one account, and
        // the remaining 1,800 brings 5,800 down to 4,000.
        verEnLista("Del más antiguo")
        tocar("Del más antiguo")
        esperar("Aplicado $8,000.00 de $8,000.00")
        verEnLista("Registrar pago")
        tocar("Registrar pago")
        esperar("Pago registrado")
        esperar("Saldo $6,200.00 → $0.00")
        esperar("Saldo $5,800.00 → $4,000.00")
        assertEquals(3900.0, Servidor.fila("montos", "idsiniestro", 9).getDouble("debe"), 0.0)
        tocar("Listo")
        // $21,300 less the 8,000 paid gives the $13,300 now owed.
        esperar("$13,300")
        app.onNodeWithContentDescription("Pagos masivos").performClick()
        // The bulk payment is listed as #1, and its detail repeats the split.
        tocar("#1 · GNP Seguros")
        esperar("Saldo $5,800.00 → $4,000.00")
    }

    @Test fun unMontoNuevoYLaEdicionDeOtro() {
        abrir("Montos")
        tocar("Nuevo")
        elegir("Siniestro", "QUA-30077 · Sofía Herrera Luna")
        campo("Monto").performTextReplacement("4500")
        tocar("Guardar")
        esperar("QUA-30077")
        // With nothing paid on QUA-30077, all 4,500 is owed.
        esperar("Debe $4,500.00")
        // GNP-90311 has $4,000 paid: its new amount leaves $6,000 owed.
        tocar("GNP-90311")
        campo("Monto").performTextReplacement("10000")
        tocar("Guardar")
        esperar("$10,000.00")
        esperar("Debe $6,000.00")
    }

    @Test fun unEstatusNuevoYLaEdicionDeUnaAseguradora() {
        abrir("Estatus")
        tocar("Nuevo")
        campo("Clave").performTextReplacement("09AR")
        campo("Descripción").performTextReplacement("ARCHIVADO")
        tocar("Guardar")
        verEnLista("ARCHIVADO")
        // A status key that already exists is refused.
        tocar("Nuevo")
        campo("Clave").performTextReplacement("09AR")
        campo("Descripción").performTextReplacement("OTRO")
        tocar("Guardar")
        esperar("Ya existe el estatus 09AR")
        tocar("Cancelar")
        app.onNodeWithContentDescription("Regresar").performClick()
        tocar("Aseguradoras")
        tocar("Qualitas")
        campo("Nombre").performTextReplacement("Quálitas Seguros")
        tocar("Guardar")
        // mostrado skips the Nombre field still holding the new name, and the old name must be
        // gone from every node.
        mostrado("Quálitas Seguros")
        app.onAllNodesWithText("Qualitas").fetchSemanticsNodes().let { assertEquals(0, it.size) }
    }
}
