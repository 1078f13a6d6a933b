/*
 * Key function that returns null for every item it is given.
 */
package com.zenrimex.core.ui.mycomputer

object NullItemKey : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
