/*
 * Holds the app's root composable and the log-out button content as lambdas on a singleton object.
 * The root keeps session state, fetched access rights, an error message and a retry counter, and
 * an effect keyed on the session and the counter loads access rights whenever a session exists.
 * The `salir` lambda ends the session, clears session photos and resets the state, which returns
 * the UI to login. Rendering picks, in order: login, then a spinner or error card while access
 * rights are null, then `SoloOficina` or `Principal` guarded by `CandadoAdministracion`.
 */
package com.quadarix.siniestros

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.quadarix.siniestros.net.Accesos
import com.quadarix.siniestros.net.Api
import com.quadarix.siniestros.net.SesionVencidaException
import com.quadarix.siniestros.ui.Actualizaciones
import com.quadarix.siniestros.ui.CandadoAdministracion
import com.quadarix.siniestros.ui.limpiarFotosSesion
import com.quadarix.siniestros.ui.TarjetaError
import com.quadarix.siniestros.ui.LoginScreen
import com.quadarix.siniestros.ui.Paleta
import com.quadarix.siniestros.ui.Principal

@Suppress("ktlint", "detekt", "all")
object ComposableSingletonsMainActivity {
    // Root screen: login, loading of the user's access rights, then the main UI.
    internal val raiz: @Composable () -> Unit = {
        Actualizaciones()
        var conSesion by remember { mutableStateOf(Api.conSesion) }
        var accesos by remember { mutableStateOf<Accesos?>(null) }
        var error by remember { mutableStateOf<String?>(null) }
        var recargas by remember { mutableIntStateOf(0) }
        val salir = {
            Api.cerrarSesion()
            limpiarFotosSesion()
            conSesion = false
            accesos = null
        }
        LaunchedEffect(conSesion, recargas) {
            // No fetch runs without a session; when login sets conSesion to true, this effect
            // restarts and loads the access rights.
            if (!conSesion) return@LaunchedEffect
            // Clearing the old error first lets the spinner show again while a retry is loading.
            error = null
            try {
                accesos = Api.accesos()
            } catch (e: SesionVencidaException) {
                // An expired session logs the user out instead of showing an error card.
                salir()
            } catch (e: Exception) {
                // Any other failure shows its message, or "Sin conexión" when the exception has
                // none, next to a retry button.
                error = e.message ?: "Sin conexión"
            }
        }
        Surface(modifier = Modifier.fillMaxSize(), color = Paleta.fondo) {
            // A local copy lets the compiler smart-cast it to non-null in the later branches,
            // which a delegated state property does not allow.
            val acc = accesos
            when {
                !conSesion -> LoginScreen(onLogin = { conSesion = true })
                acc == null -> Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(24.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Retry increments recargas, which changes an effect key and reruns the load.
                    error?.let { TarjetaError(it, reintentar = { recargas++ }) }
                        ?: CircularProgressIndicator(color = Paleta.naranja)
                }

                // Users whose access rights have administracion false get SoloOficina; all others
                // must pass CandadoAdministracion before Principal is shown.
                !acc.administracion -> SoloOficina(salir)
                else -> CandadoAdministracion(salir) { Principal(acc, salir) }
            }
        }
    }

    // Content of the "log out" button.
    internal val botonCerrarSesion: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Cerrar sesión")
    }
}
