package com.zenrimex.core.ui.main

/**
 * Content-type function that ignores its argument and always returns null.
 */
internal object NullContentType: (Any?) -> Nothing? {
    override fun invoke(p1: Any?) = null
}
