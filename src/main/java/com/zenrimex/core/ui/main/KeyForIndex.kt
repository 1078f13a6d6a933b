/*
 * Turns a list index into key(items[index]); an out-of-range index throws.
 */
package com.zenrimex.core.ui.main

import com.zenrimex.core.ui.mycomputer.MFileInfo

internal class KeyForIndex(private val key: (Any?) -> Any?, private val items: List<MFileInfo>): (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
