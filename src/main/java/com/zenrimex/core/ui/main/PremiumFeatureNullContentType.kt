/*
 * Content-type function that gives every premium feature a null content type.
 */
package com.zenrimex.core.ui.main

internal object PremiumFeatureNullContentType : (PremiumComparisonFeature) -> Nothing? {
    override fun invoke(p1: PremiumComparisonFeature): Nothing? = null
}
