/*
 * Sends one bulk payment as a suspending action. It reads the form fields from shared states and
 * sends them with the given total and applications. It then publishes the response or the error
 * message, and clears the sending flag.
 */
package com.quadarix.siniestros.ui

import androidx.compose.runtime.MutableState

import com.quadarix.siniestros.net.ApiFinanzas

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope

internal class PagoGlobalEnviar(
    private val total: Double,
    private val aplicaciones: List<Pair<Int, Double>>,
    private val aseguradora: MutableState<String>,
    private val tipo: MutableState<String>,
    private val referencia: MutableState<String>,
    private val nota: MutableState<String>,
    private val hecho: MutableState<ApiFinanzas.PagoMasivo?>,
    private val error: MutableState<String?>,
    private val enviando: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val result = runCatching {
            // toInt on aseguradora throws for non-numeric text, and runCatching catches that
            // failure just like a failed request.
            ApiFinanzas.pagoMasivo(aseguradora.value.toInt(), total, tipo.value, referencia.value, nota.value, aplicaciones)
        }
        if (result.isSuccess) {
            hecho.value = result.getOrNull()
        }
        val e = result.exceptionOrNull()
        if (e != null) {
            error.value = e.message
        }
        // Cleared after both success and failure, so the sending flag does not stay set once the
        // call ends.
        enviando.value = false
    }

}
