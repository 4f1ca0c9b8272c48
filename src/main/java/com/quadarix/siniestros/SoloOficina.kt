/*
 * Shows the screen for a signed-in user whose profile has no administration access. It reads the
 * user's name and profile from the session in Api, shows a notice and a hint to ask the
 * administrator, and offers one button that calls the caller's salir callback.
 */
package com.quadarix.siniestros

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.quadarix.siniestros.net.Api
import com.quadarix.siniestros.ui.EstadoVacio
import com.quadarix.siniestros.ui.Paleta
import com.quadarix.siniestros.ui.fondoSinister

/** Usuario sin acceso a la administración: solo un aviso y "Cerrar sesión". */
@Composable
fun SoloOficina(salir: () -> Unit) {
    // spacedBy with CenterVertically puts 16 dp between the children and centers the whole group,
    // so the three items stay together in the middle of the screen.
    Column(
        Modifier.fillMaxSize().fondoSinister().padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Api.nombre can be null, and orEmpty then leaves just "Hola, " instead of the text
        // "null". Api.perfil is interpolated as it is.
        EstadoVacio(Icons.Filled.Computer, "Hola, ${Api.nombre.orEmpty()}",
            "Tu perfil (${Api.perfil}) no tiene acceso a la administración en la App. Usa el sistema de la oficina.")
        Text("Si necesitas acceso, pídelo al administrador.", color = Paleta.tenue, textAlign = TextAlign.Center)
        OutlinedButton(onClick = salir, content = ComposableSingletonsMainActivity.botonCerrarSesion)
    }
}
