/*
 * Turns an index into contentType(items[index]); an out-of-range index throws
 * IndexOutOfBoundsException.
 */
package com.zenrimex.core.ui.main

import com.zenrimex.core.ui.mycomputer.MFileInfo

internal class ContentTypeForIndex(private val contentType: (Any?) -> Any?, private val items: List<MFileInfo>): (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
