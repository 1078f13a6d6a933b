/*
 * Turns a grid index into the content type of the Uri stored there.
 */
package com.zenrimex.core.ui.projector

import android.net.Uri

class MediaPickerItemsContentType(
    private val contentType: (Uri) -> Any?,
    private val items: List<Uri>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
