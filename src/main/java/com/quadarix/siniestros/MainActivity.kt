package com.quadarix.siniestros

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.quadarix.siniestros.net.Api
import com.quadarix.siniestros.ui.TemaSiniestros

/** Única actividad: restaura la sesión y muestra la raíz de la App dentro del tema. */
class MainActivity : ComponentActivity() {
    /** Raíz: inicio de sesión, accesos y la pantalla que le toca al usuario. */
    private val raiz = ComposableSingletonsMainActivity.raiz

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The session lives in Api for the whole process: a recreated activity keeps it.
        if (!Api.conSesion) Api.iniciar(this)
        setContent { TemaSiniestros(raiz) }
    }
}
