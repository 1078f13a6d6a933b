/*
 * Maps a lazy-list index to the content type of the DownloadHistory at that index in items.
 */
package com.zenrimex.core.ui.mycomputer

internal class PreviewItemsContentType(private val contentType: Function1<DownloadHistory, Any?>, private val items: List<DownloadHistory>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
