/*
 * Maps a list index to its item's content type through the per-item function it is given.
 */
package com.quadarix.siniestros.ui

class MontosItemContentTypeAt(private val contentType: Function1<Any?, Any?>,
                              private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }

}
