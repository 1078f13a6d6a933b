/*
 * Maps a list index to the key computed for that file.
 */
package com.zenrimex.core.ui.mycomputer

class FileGridKeyProvider(private val key: (MFileInfo) -> Any, private val items: List<MFileInfo>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
