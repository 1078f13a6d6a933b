/*
 * Maps a lazy-list index to the key computed for the DownloadHistory at that index.
 */
package com.zenrimex.core.ui.mycomputer

internal class PreviewItemsKey(private val key: Function1<DownloadHistory, Any>, private val items: List<DownloadHistory>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items.get(index))
    }
}
