package com.quadarix.siniestros.stub

/** Sales documents, articles, SAT catalogs and clients. */
fun rutasVentas() {
}
