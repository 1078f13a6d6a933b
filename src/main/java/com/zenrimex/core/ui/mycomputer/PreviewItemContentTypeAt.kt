/*
 * Maps an index to its history entry's content type through a lambda that accepts nullable items.
 */
package com.zenrimex.core.ui.mycomputer

class PreviewItemContentTypeAt(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<UploadHistory>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
