/*
 * Function that ignores its argument and always returns null.
 */
package com.zenrimex.core.ui.main

object AboutViewKtSocialSectionItemsDefault1 : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
