/*
 * Turns a grid index into the key of the Uri stored there.
 */
package com.zenrimex.core.ui.projector

import android.net.Uri

class MediaPickerItemsKey(
    private val key: (Uri) -> Any,
    private val items: List<Uri>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
