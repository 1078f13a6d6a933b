/*
 * A key function that returns null for every item passed to it.
 */
package com.zenrimex.core.ui.mycomputer

internal object PreviewItemsNullKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
