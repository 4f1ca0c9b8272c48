/*
 * Checking a pending entry fills in a suggested amount for it in montos, and unchecking removes
 * its entry.
 */
package com.quadarix.siniestros.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.quadarix.siniestros.net.ApiFinanzas

import java.util.Locale

internal class PagoGlobalMontoToggle(private val montos: SnapshotStateMap<Int, String>, private val p: ApiFinanzas.Pendiente, private val total: Double, private val aplicado: Double) : Function1<Boolean, Unit> {
    override fun invoke(marcado: Boolean) {
        if (marcado) {
            // Takes the smaller of debe and the unapplied remainder, or debe when nothing remains.
            // For example, total 100, aplicado 70 and debe 50 give "30.00".
            montos.put(p.idSiniestro, String.format(Locale.US, "%.2f", Math.min(p.debe, if (total - aplicado > 0.0) total - aplicado else p.debe)))
        } else {
            montos.remove(p.idSiniestro)
        }
    }

}
