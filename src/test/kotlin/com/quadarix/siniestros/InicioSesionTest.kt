package com.quadarix.siniestros

import android.app.Activity
import android.app.KeyguardManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import com.quadarix.siniestros.net.Api
import com.quadarix.siniestros.stub.Servidor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class InicioSesionTest : Escenario() {

    @Test fun entraConSuClaveYRechazaLaEquivocada() {
        entrar("admin", "")
        esperar("Escribe tu contraseña")
        entrar("admin", "mala")
        esperar("Usuario o contraseña incorrectos")
        assertFalse(Api.conSesion)
        // The company as typed, accent included: its slug in the header is the seed's "demo".
        entrar("admin", "admin123", empresa = "Démo")
        // Access rights loaded: the administrator reaches the lock (this device has no screen lock).
        esperar("Configurar bloqueo de pantalla")
        assertEquals("Administrador", Api.perfil)
    }

    @Test fun sinAdministracionSoloVeElAvisoYSale() {
        entrar("oficina", "oficina123")
        esperar("no tiene acceso a la administración", substring = true)
        tocar("Cerrar sesión")
        esperar("Entrar")
        assertFalse(Api.conSesion)
    }

    @Test fun elCandadoSoloAbreConElResultadoDelEquipo() {
        shadowOf(app.activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        entrar("admin", "admin123")
        tocar("Desbloquear")
        val pedida = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(KeyguardManager::class.java.getField("ACTION_CONFIRM_DEVICE_CREDENTIAL").get(null), pedida.intent.action)
        // A cancelled check leaves the lock closed.
        shadowOf(app.activity).receiveResult(pedida.intent, Activity.RESULT_CANCELED, null)
        app.waitForIdle()
        app.onAllNodesWithText("Panorama de la oficina").assertCountEquals(0)
        tocar("Desbloquear")
        shadowOf(app.activity).receiveResult(shadowOf(app.activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        esperar("Panorama de la oficina")
    }

    @Test fun inicioMuestraLasCifrasDeLaSemilla() {
        entrarAdministrador()
        // Seed: 12 claims, 2 paid, 2 without follow-up; $21,300 owed on 4 accounts; 1 live invoice, 2 delivery notes.
        esperar("Siniestros activos")
        for (t in listOf("10", "8", "2", "$21,300", "4 cuentas", "1", "2 remisiones")) esperar(t)
        // Recent claims with their follow-up: GNP-91877 is at Colocación, 5th of the 9 statuses.
        verEnLista("GNP-91877")
        esperar("55% segs.")
    }

    @Test fun accesosConErrorSeReintentan() {
        entrarAdministrador()
        Servidor.detener()
        app.activityRule.scenario.recreate()
        esperar("Reintentar")
        Servidor.iniciar(puerto)
        tocar("Reintentar")
        // The lock was already passed before the activity was recreated.
        esperar("Panorama de la oficina")
    }

    @Test fun laSesionVencidaVuelveAlInicioConSuAviso() {
        entrarAdministrador()
        Servidor.reiniciar()   // drops every token
        tocar("Siniestros")
        esperar("Tu sesión terminó; vuelve a entrar")
        assertFalse(Api.conSesion)
    }

    @Test fun modulosListaLosGruposYSale() {
        entrarAdministrador()
        tocar("Módulos")
        esperar("FINANZAS Y FACTURACIÓN")
        app.onAllNodesWithText("Flota").assertCountEquals(0)
        app.onNodeWithContentDescription("Salir").performClick()
        app.onAllNodesWithText("Salir")[0].performClick()
        esperar("Entrar")
        assertFalse(Api.conSesion)
    }
}
