/*
 * Signs in with company, user and password. entrar checks for blank fields, stores the company
 * with Api.fijarEmpresa, then calls Api.entrar in a coroutine. On success it clears the
 * expired-session notice and calls onLogin. On failure it shows the exception's message.
 */
package com.quadarix.siniestros.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadarix.siniestros.net.Api
import kotlinx.coroutines.launch

/** Inicio de sesión: empresa, usuario y contraseña. Muestra el aviso de una sesión vencida. */
@Composable
fun LoginScreen(onLogin: () -> Unit) {
    val scope = rememberCoroutineScope()
    var empresa by remember { mutableStateOf(Api.empresa) }
    var usuario by remember { mutableStateOf("") }
    var clave by remember { mutableStateOf("") }
    var entrando by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    fun entrar() {
        // An empty field gets its own message and no request is sent.
        error = when {
            // Only the first blank field, in this order, is reported.
            empresa.isBlank() -> "Escribe la empresa"
            usuario.isBlank() -> "Escribe tu usuario"
            clave.isBlank() -> "Escribe tu contraseña"
            else -> null
        }
        if (error != null) return
        // The company is stored before the request, even if the login then fails.
        Api.fijarEmpresa(empresa)
        entrando = true
        scope.launch {
            try {
                // Only the user name is trimmed. The password goes as typed.
                Api.entrar(usuario.trim(), clave)
                // The notice is cleared only after a successful login, so its card stays visible
                // after a failed attempt.
                Api.aviso = null
                onLogin()
            } catch (e: Exception) { error = e.message ?: "Sin conexión" }
            // Reached after either outcome. Meanwhile the button is disabled and shows a spinner
            // in place of its label.
            entrando = false
        }
    }

    Column(
        Modifier.fillMaxSize().fondoSinister().verticalScroll(rememberScrollState()).padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Siniestros", color = Paleta.naranja, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Text("Oficina de siniestros", color = Paleta.suave, fontSize = 14.sp)
        Api.aviso?.let { Tarjeta(color = Paleta.ambar.copy(alpha = 0.16f)) { Text(it, color = Paleta.texto) } }
        CampoTexto("Empresa", empresa, { empresa = it }, maximo = 30)
        CampoTexto("Usuario", usuario, { usuario = it }, maximo = 100)
        CampoTexto("Contraseña", clave, { clave = it }, maximo = 100, secreto = true)
        error?.let { Text(it, color = Paleta.rojo, fontSize = 14.sp) }
        Button(
            onClick = { entrar() }, enabled = !entrando,
            modifier = Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Paleta.naranja, contentColor = Color(0xFF231403)),
        ) {
            if (entrando) CircularProgressIndicator(Modifier.padding(4.dp), color = Color(0xFF231403))
            else Text("Entrar", fontWeight = FontWeight.Bold)
        }
    }
}
