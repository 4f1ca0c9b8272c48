package com.quadarix.siniestros.ui

// Default content type for lazy list items: none.
internal object NullItemContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every item places all items under one content type.
     */
    override fun invoke(item: Any?) = null
}
