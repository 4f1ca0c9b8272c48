package com.quadarix.siniestros.stub

/** Claims: list, form, follow-up, photos and PDFs. */
fun rutasSiniestros() {
}
