/*
 * An immutable record of one subscription, with its source and period end.
 */
package com.zenrimex.core.data.model

data class SubscriptionInfo(
    val source: String,
    val status: String?,
    val plan: String?,
    val currentPeriodEnd: Long?
)
