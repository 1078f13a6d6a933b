package com.zenrimex.core.ui.main

import android.content.Context

/**
 * Subscription updates for the screens that show premium content. There is no store billing in
 * this build, so the subscription never changes (unpaid) and no listener is ever called; a
 * listener is kept from add until remove, one per context.
 */
class BillingManager private constructor() {
    private val subscriptionInfoUpdateListeners = mutableMapOf<Context, () -> Unit>()

    fun addOnSubscriptionInfoUpdateListener(context: Context, listener: () -> Unit) {
        subscriptionInfoUpdateListeners[context] = listener
    }

    fun removeOnSubscriptionInfoUpdateListener(context: Context) {
        subscriptionInfoUpdateListeners.remove(context)
    }

    companion object {
        val instance: BillingManager by lazy { BillingManager() }
    }
}
