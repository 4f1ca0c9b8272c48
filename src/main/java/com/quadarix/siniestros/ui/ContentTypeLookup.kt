package com.quadarix.siniestros.ui

// Maps a lazy list index to the content type of the item at that position.
internal class ContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Items with equal content types can reuse each other's compositions in the lazy list.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
