/*
 * Maps an index to a key for its history entry through a lambda that accepts nullable items.
 */
package com.zenrimex.core.ui.mycomputer

class PreviewItemKeyAt(
    private val key: (item: Any?) -> Any?,
    private val items: List<UploadHistory>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
