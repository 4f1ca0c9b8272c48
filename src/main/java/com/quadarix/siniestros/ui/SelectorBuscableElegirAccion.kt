package com.quadarix.siniestros.ui

/**
 * Click action that always hands its fixed opcion to elegir.
 */
internal class SelectorBuscableElegirAccion(
    private val elegir: (Any?) -> Unit,
    private val opcion: Any?,
) : () -> Unit {
    override fun invoke() {
        elegir(opcion)
    }
}
