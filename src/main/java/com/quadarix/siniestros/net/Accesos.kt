package com.quadarix.siniestros.net

/** Acceso del usuario: la app de chofer, la administración y sus módulos. */
data class Accesos(val chofer: Boolean,
                   val administracion: Boolean,
                   val modulos: List<ModuloAdmin>)

/** Módulo de la administración al que el usuario tiene acceso. */
data class ModuloAdmin(val grupo: String, val titulo: String, val ruta: String)
