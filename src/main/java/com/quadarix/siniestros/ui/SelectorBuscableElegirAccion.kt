package com.quadarix.siniestros.ui

/**
 * Click action that always hands its fixed item o to elegir.
 */
internal class SelectorBuscableElegirAccion(
    private val elegir: (Any?) -> Unit,
    private val o: Any?,
) : () -> Unit {
    override fun invoke() {
        elegir(o)
    }
}
