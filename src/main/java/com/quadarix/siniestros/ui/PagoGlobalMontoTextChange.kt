/*
 * Stores text typed into one pending entry's amount field in the shared montos map, keyed by
 * idSiniestro.
 */
package com.quadarix.siniestros.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.quadarix.siniestros.net.ApiFinanzas

internal class PagoGlobalMontoTextChange(private val montos: SnapshotStateMap<Int, String>, private val p: ApiFinanzas.Pendiente) : Function1<String, Unit> {
    override fun invoke(texto: String) {
        // Each edit overwrites the earlier text for the same idSiniestro.
        montos.put(p.idSiniestro, texto)
    }

}
