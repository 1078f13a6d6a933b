/*
 * Turns a per-file content-type function into an index lookup over items.
 */
package com.zenrimex.core.ui.mycomputer

class FileGridContentTypeProvider(
    private val contentType: (MFileInfo) -> Any?,
    private val items: List<MFileInfo>
) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
