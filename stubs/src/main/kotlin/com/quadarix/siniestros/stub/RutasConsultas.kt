package com.quadarix.siniestros.stub

/** The six reports. */
fun rutasConsultas() {
}
