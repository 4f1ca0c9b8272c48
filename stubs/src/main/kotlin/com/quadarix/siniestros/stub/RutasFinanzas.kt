package com.quadarix.siniestros.stub

/** Collections (cxc), bulk payments, amounts and the insurer / status catalogs. */
fun rutasFinanzas() {
}
