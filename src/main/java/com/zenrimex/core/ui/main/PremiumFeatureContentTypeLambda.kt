/*
 * Adapts a per-feature content-type function into an index lookup over a fixed feature list.
 */
package com.zenrimex.core.ui.main

internal class PremiumFeatureContentTypeLambda(private val contentType:(PremiumComparisonFeature)->Any?,private val items:List<PremiumComparisonFeature>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
