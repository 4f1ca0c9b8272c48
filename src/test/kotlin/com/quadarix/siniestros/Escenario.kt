package com.quadarix.siniestros

import android.app.Activity
import android.app.KeyguardManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import com.quadarix.siniestros.net.Api
import com.quadarix.siniestros.stub.Servidor
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Base of the UI tests: the stub server in-process, reseeded, and MainActivity started anew. */
@RunWith(RobolectricTestRunner::class)
abstract class Escenario {
    /** The stub's port: the one that surefire gives the app in siniestros.base_url. */
    val puerto = java.net.URI(BuildConfig.BASE_URL).port

    /**
     * The app's effects and coroutine scopes run on this dispatcher, so that what follows a request
     * resumes on the main thread, as on a device (the harness's default resumes on the network thread).
     */
    private val efectos = StandardTestDispatcher()

    /** Runs the effects' due work on the main thread each time the test waits for the app to be idle. */
    private val efectosAlDia = object : IdlingResource {
        override fun getName() = "efectos"
        override fun isIdleNow(): Boolean {
            efectos.scheduler.runCurrent()
            return true
        }
        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
    }

    @get:Rule(order = 0)
    val servidor = object : ExternalResource() {
        override fun before() {
            IdlingRegistry.getInstance().register(efectosAlDia)
            Servidor.iniciar(puerto)
            Servidor.reiniciar()
            Api.cerrarSesion(); Api.aviso = null
            // FileProvider keeps its roots in a static cache, but each test has its own cache folder.
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        }

        override fun after() {
            IdlingRegistry.getInstance().unregister(efectosAlDia)
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>(efectos)

    fun esperar(texto: String, substring: Boolean = false) = app.waitUntil(15_000) {
        app.onAllNodesWithText(texto, substring).fetchSemanticsNodes().isNotEmpty()
    }

    fun desaparece(texto: String) = app.waitUntil(15_000) {
        app.onAllNodesWithText(texto).fetchSemanticsNodes().isEmpty()
    }

    fun campo(etiqueta: String): SemanticsNodeInteraction = app.onNode(hasText(etiqueta) and hasSetTextAction())

    fun tocar(texto: String) {
        esperar(texto); app.onNodeWithText(texto).performClick()
    }

    /** Scrolls the screen's main list to the item that holds [texto], waiting for it to load. */
    fun verEnLista(texto: String) = app.waitUntil(15_000) {
        runCatching { app.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(texto, substring = true)) }.isSuccess
    }

    /** Waits for [texto] shown as text, not as what a field being typed in holds. */
    fun mostrado(texto: String) = app.waitUntil(15_000) {
        app.onAllNodes(hasText(texto) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()
    }

    /** Picks [opcion] in the dropdown labelled [etiqueta], opening it while no menu is open, until its clickable entry shows. */
    fun elegir(etiqueta: String, opcion: String) {
        val entrada = hasText(opcion) and hasClickAction()
        app.waitUntil(15_000) {
            // A first tap can go unheeded, but one on the open menu would close it.
            if (app.onAllNodes(isPopup()).fetchSemanticsNodes().isEmpty()) tocar(etiqueta)
            app.onAllNodes(entrada).fetchSemanticsNodes().isNotEmpty()
        }
        app.onNode(entrada).performClick()
    }

    fun entrar(usuario: String, clave: String, empresa: String = "demo") {
        esperar("Entrar")
        campo("Empresa").performTextReplacement(empresa)
        campo("Usuario").performTextReplacement(usuario)
        campo("Contraseña").performTextReplacement(clave)
        tocar("Entrar")
    }

    /** Logs in as the administrator and passes the lock as the host does: RESULT_OK of its check. */
    fun entrarAdministrador() {
        shadowOf(app.activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        entrar("admin", "admin123")
        tocar("Desbloquear")
        val pedida = shadowOf(app.activity).nextStartedActivityForResult
        shadowOf(app.activity).receiveResult(pedida.intent, Activity.RESULT_OK, null)
        esperar("Panorama de la oficina")
    }
}
