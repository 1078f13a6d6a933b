/*
 * Gives every row a null content type, but an index outside items still throws.
 */
package com.zenrimex.core.ui.main

class SingleSelectItemContentType(
    val items: List<String>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        items[p1]
        return null
    }
}
