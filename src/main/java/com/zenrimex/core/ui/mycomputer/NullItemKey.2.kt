package com.zenrimex.core.ui.mycomputer

object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument and always returns null, whatever item is passed.
     */
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
