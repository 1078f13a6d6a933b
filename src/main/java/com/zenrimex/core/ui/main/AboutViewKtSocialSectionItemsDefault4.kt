/*
 * Maps a list index to the content type of the item there.
 */
package com.zenrimex.core.ui.main

class AboutViewKtSocialSectionItemsDefault4(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
