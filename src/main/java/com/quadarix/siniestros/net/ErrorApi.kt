package com.quadarix.siniestros.net

/** Error de la API; guarda el código de respuesta para quien llamó. */
class ErrorApi(val codigo: Int, mensaje: String) : java.io.IOException(mensaje)

/** El servidor respondió 401: la sesión venció o se revocó. */
class SesionVencidaException : java.io.IOException("La sesión terminó")
