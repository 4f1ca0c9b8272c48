package com.quadarix.siniestros.ui

// Maps a lazy list index to the key of the item at that position.
internal class KeyedItemLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Keys must differ for each item; the lazy list fails on duplicate keys.
     */
    override fun invoke(index: Int) = key(items[index])
}
