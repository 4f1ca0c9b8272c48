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

import com.quadarix.siniestros.net.Api

// Shared composable lambdas used by the screens in Principal.kt.
object `ComposableSingletons$PrincipalKt` {
    /**
     * Action slot for the greeting header below: the theme toggle, then a 46 dp avatar built from
     * Api.nombre, so the avatar follows whatever name is stored there.
     */
    internal val `lambda$337959124`: @Composable RowScope.() -> Unit = {
        BotonTema()
        Avatar(Api.nombre, null, 46.dp)
    }

    // Greeting header showing at most the first two words of the user's name.
    internal val `lambda$-741127992`: @Composable LazyItemScope.() -> Unit = {
        Encabezado(
            saludo(),
            (Api.nombre ?: "").split(" ").take(2).joinToString(" "),
            accion = `lambda$337959124`
        )
    }

    /**
     * With no progress value given, the bar is indeterminate and spans the full width of the list.
     */
    internal val `lambda$-920537139`: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    internal val `lambda$-100031878`: @Composable LazyItemScope.() -> Unit = {
        SeccionTitulo("Por estatus")
    }

    internal val `lambda$1183687070`: @Composable RowScope.() -> Unit = {
        Text("Ver todos")
    }

    internal val `lambda$-1205169807`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
    }

    /**
     * The same action slot without the avatar, used by the "Siniestros" / "Módulos" header.
     */
    internal val `lambda$56962889`: @Composable RowScope.() -> Unit = {
        BotonTema()
    }

    internal val `lambda$-2117201859`: @Composable LazyItemScope.() -> Unit = {
        Encabezado("Siniestros", "Módulos", accion = `lambda$56962889`)
    }

    /**
     * Tinted Paleta.rojo to match the red "Cerrar sesión" confirm label.
     */
    internal val `lambda$436174106`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Logout, "Cerrar sesión", tint = Paleta.rojo)
    }

    /**
     * The version number is part of this literal, so it has to be edited by hand for each release.
     */
    internal val `lambda$786365957`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Siniestros 1.1.1 · los módulos se van agregando en cada versión",
            Modifier.fillMaxWidth().padding(top = 8.dp),
            color = Paleta.tenue,
            fontSize = 11.sp,
            textAlign = TextAlign.Center
        )
    }

    internal val `lambda$370875580`: @Composable RowScope.() -> Unit = {
        Text("Cerrar sesión", color = Paleta.rojo)
    }

    internal val `lambda$-2027112258`: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }

    internal val `lambda$1283402563`: @Composable () -> Unit = {
        Text("¿Cerrar sesión?")
    }

    internal val `lambda$-2063075004`: @Composable () -> Unit = {
        Text("Tendrás que volver a escribir tu usuario y contraseña.")
    }
}
