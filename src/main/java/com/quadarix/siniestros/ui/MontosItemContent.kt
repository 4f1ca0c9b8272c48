package com.quadarix.siniestros.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.quadarix.siniestros.net.ApiFinanzas

class MontosItemContent(private val items: List<ApiFinanzas.Monto>,
                        private val editar: MutableState<ApiFinanzas.Monto?>) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Change-tracking bits for the scope and the index
        var dirty = changed
        // No stability info for scope from the caller: record 4 if it changed, 2 if not.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        // Same for index: 32 if it changed, 16 if not.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body runs unless the masked bits read 146, which means scope and index are both
        // marked unchanged.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            val monto = items[index]
            // The replace group keeps this item's remembered slots apart from other items.
            composer.startReplaceGroup(-271936094)
            sourceInformation(composer,
                    "CN(m)*371@25382L14,371@25415L869,371@25364L920:FinanzasScreens.kt#dfkgos")
            sourceInformationMarkerStart(composer, 1238153527, "CC(remember):FinanzasScreens.kt#9igjgp")
            // The click lambda is rebuilt only when monto is a different instance, so the card
            // keeps a stable callback across recompositions.
            val changedInstance = composer.changedInstance(monto)
            var onClick = composer.rememberedValue()
            if (changedInstance || onClick === Composer.Empty) {
                onClick = { editar.value = monto }
                composer.updateRememberedValue(onClick)
            }
            @Suppress("UNCHECKED_CAST")
            val function = onClick as () -> Unit
            sourceInformationMarkerEnd(composer)
            // Clicking the card puts its monto into editar.
            Tarjeta(null, function, Color(0UL), 14.dp,
                    rememberComposableLambda(-1998182121, true, MontosTarjetaContent(monto), composer, 54),
                    composer, 27648, 5)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        composer.skipToGroupEnd()
    }

}
