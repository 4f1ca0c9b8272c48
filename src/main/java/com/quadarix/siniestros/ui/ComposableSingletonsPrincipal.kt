/*
 * Holds the principal screens' composable lambdas as values on a single object, so each is created
 * once and every use shares that instance. Header items receive their row actions as parameters:
 * accionesSaludo goes to encabezadoSaludo, and accionesModulos goes to encabezadoModulos.
 * LazyItemScope values are list items, RowScope values are row or button contents, and
 * receiver-less values fill icon or dialog slots.
 */
package com.quadarix.siniestros.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quadarix.siniestros.BuildConfig
import com.quadarix.siniestros.net.Api

// Shared composable lambdas used by the screens in PrincipalScreen.kt.
object ComposableSingletonsPrincipal {
    /**
     * Api.nombre is read each time this runs, so the avatar always reflects the name Api holds at
     * that moment.
     */
    internal val accionesSaludo: @Composable RowScope.() -> Unit = {
        BotonTema()
        Avatar(Api.nombre, null, 46.dp)
    }

    // Greeting header showing at most the first two words of the user's name.
    internal val encabezadoSaludo: @Composable LazyItemScope.() -> Unit = {
        Encabezado(
            saludo(),
            (Api.nombre ?: "").split(" ").take(2).joinToString(" "),
            accion = accionesSaludo
        )
    }

    /**
     * No progress value is passed, so the bar is indeterminate and spans the full item width.
     */
    internal val cargando: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    internal val tituloPorEstatus: @Composable LazyItemScope.() -> Unit = {
        SeccionTitulo("Por estatus")
    }

    /**
     * RowScope matches a Material3 button's content slot, so this is only the label and the click
     * handling belongs to the caller.
     */
    internal val botonVerTodos: @Composable RowScope.() -> Unit = {
        Text("Ver todos")
    }

    internal val espacio: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
    }

    /**
     * Unlike accionesSaludo, this has no avatar because the modules header has no user name.
     */
    internal val accionesModulos: @Composable RowScope.() -> Unit = {
        BotonTema()
    }

    internal val encabezadoModulos: @Composable LazyItemScope.() -> Unit = {
        Encabezado("Siniestros", "Módulos", accion = accionesModulos)
    }

    /**
     * The auto-mirrored icon flips in right-to-left layouts, and the second argument serves as its
     * accessibility description.
     */
    internal val iconoCerrarSesion: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Logout, "Cerrar sesión", tint = Paleta.rojo)
    }

    /**
     * The version is fixed at build time through BuildConfig.VERSION_NAME.
     */
    internal val pieVersion: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Siniestros ${BuildConfig.VERSION_NAME} · los módulos se van agregando en cada versión",
            Modifier.fillMaxWidth().padding(top = 8.dp),
            color = Paleta.tenue,
            fontSize = 11.sp,
            textAlign = TextAlign.Center
        )
    }

    internal val botonCerrarSesion: @Composable RowScope.() -> Unit = {
        Text("Cerrar sesión", color = Paleta.rojo)
    }

    internal val botonCancelar: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }

    /**
     * Like textoCerrarSesion, this has no receiver, so it can fill slots that expect a plain
     * composable.
     */
    internal val tituloCerrarSesion: @Composable () -> Unit = {
        Text("¿Cerrar sesión?")
    }

    internal val textoCerrarSesion: @Composable () -> Unit = {
        Text("Tendrás que volver a escribir tu usuario y contraseña.")
    }
}
