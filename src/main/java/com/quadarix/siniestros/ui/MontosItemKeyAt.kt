/*
 * Maps a list index to its item's key through the per-item key function.
 */
package com.quadarix.siniestros.ui

class MontosItemKeyAt(private val key: Function1<Any?, Any?>,
                      private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }

}
