/*
 * Maps a list index to that feature's key through the supplied key function.
 */
package com.zenrimex.core.ui.main

internal class PremiumFeatureKeyLambda(private val key:(PremiumComparisonFeature)->Any,private val items:List<PremiumComparisonFeature>) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
