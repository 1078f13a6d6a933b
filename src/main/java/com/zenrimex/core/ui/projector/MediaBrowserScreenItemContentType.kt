package com.zenrimex.core.ui.projector

/**
 * items[index] throws for an out-of-range index, like the key and span lookups.
 */
class MediaBrowserScreenItemContentType(
    private val items: List<String>
) : (Int) -> Any? {
    // The item is read only for its index check; no content type is given
    override fun invoke(index: Int): Any? =
        null.also { items[index] }
}
