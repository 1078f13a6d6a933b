/*
 * A single shared key function that returns null for any item.
 */
package com.zenrimex.core.ui.mycomputer

object PreviewNullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
