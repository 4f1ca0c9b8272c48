/*
 * Guards the administration screens with the device's own screen-lock check. An abierto flag
 * decides whether the caller's content is composed, and it only turns true when the system
 * credential screen returns RESULT_OK. While locked, the screen re-reads
 * KeyguardManager.isDeviceSecure on every resume. It then offers either an unlock button or a
 * shortcut to the security settings, and always a sign-out button.
 */
package com.quadarix.siniestros.ui

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect

/**
 * La administración pide el bloqueo de pantalla del equipo antes de mostrar [contenido]. Sin
 * bloqueo configurado ofrece ir a configurarlo.
 */
@Composable
fun CandadoAdministracion(salir: () -> Unit, contenido: @Composable () -> Unit) {
    // rememberSaveable keeps the unlock through activity recreation, such as a rotation, so the
    // user is not asked again. A fresh entry into this composable starts locked.
    var abierto by rememberSaveable { mutableStateOf(false) }
    val contexto = LocalContext.current
    // The manager is looked up once and reused across recompositions.
    val guardia = remember { contexto.getSystemService(KeyguardManager::class.java)!! }
    // The launcher's callback runs when the user comes back from the credential screen. A cancel
    // or any other result code leaves the screen locked.
    val confirmar = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Only the device's own credential check opens the lock.
        if (it.resultCode == Activity.RESULT_OK) abierto = true
    }
    // Re-read on every resume: the user may come back from setting a screen lock.
    var seguro by remember { mutableStateOf(guardia.isDeviceSecure) }
    // The effect runs on each ON_RESUME. Coming back from the settings screen therefore flips
    // seguro without a restart. The pause cleanup has nothing to undo.
    LifecycleResumeEffect(guardia) {
        seguro = guardia.isDeviceSecure
        onPauseOrDispose { }
    }
    // Returning early from the composable skips the locked UI below, so the caller's content fills
    // the screen on its own.
    if (abierto) return contenido()

    Column(
        Modifier.fillMaxSize().fondoSinister().padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The message follows seguro, so it changes as soon as a resume finds that a lock was set
        // or removed.
        EstadoVacio(Icons.Filled.Lock, "Administración protegida",
            if (seguro) "Confirma que eres tú con el bloqueo de pantalla del teléfono."
            else "Este teléfono no tiene bloqueo de pantalla. Configúralo para entrar a la administración.")
        // createConfirmDeviceCredentialIntent can return null when no secure lock is set, for
        // example if it was removed after the last resume. The let then skips the launch and the
        // tap does nothing.
        if (seguro) Button(
            onClick = {
                guardia.createConfirmDeviceCredentialIntent("Siniestros", "Administración")
                    ?.let { confirmar.launch(it) }
            },
            colors = ButtonDefaults.buttonColors(containerColor = Paleta.naranja, contentColor = Color(0xFF231403)),
            content = ComposableSingletonsCandado.botonDesbloquear,
        ) else Button(
            onClick = { contexto.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS)) },
            content = ComposableSingletonsCandado.botonConfigurarBloqueo,
        )
        // Sign-out is offered in both states, so a user who cannot or will not unlock can still
        // leave.
        TextButton(onClick = salir, content = ComposableSingletonsCandado.botonCerrarSesion)
    }
}
