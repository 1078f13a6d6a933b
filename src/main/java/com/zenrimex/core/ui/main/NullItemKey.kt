/*
 * Key function that ignores its item and always returns null.
 */
package com.zenrimex.core.ui.main

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
