package com.quadarix.siniestros

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import com.quadarix.siniestros.stub.Servidor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app (the README's start command, not part of the test run): MainActivity under
 * Robolectric against the stub server, and prints the text of its first screen. A stub already
 * listening on the port is used as it is.
 */
@RunWith(RobolectricTestRunner::class)
class Arranque {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test fun iniciar() {
        runCatching { Servidor.iniciar(java.net.URI(BuildConfig.BASE_URL).port) }
        app.waitUntil(15_000) { app.onAllNodesWithText("Entrar").fetchSemanticsNodes().isNotEmpty() }
        fun textos(n: SemanticsNode): List<String> =
            (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
                n.children.flatMap(::textos)
        println(textos(app.onRoot().fetchSemanticsNode()).filter { it.isNotBlank() }.joinToString("\n"))
    }
}
