package com.zenrimex.core.ui.main

import android.content.Context

/**
 * Subscription updates from the store's billing service. This build has no billing service (the
 * cnportable flavour sells premium on the website, see IAdsManager.showIAPPage), so it answers
 * unpaid: a registered listener is kept but never told of a purchase, and premium comes only from
 * the account backend.
 */
class BillingManager private constructor() {
    private val listeners = HashMap<Context, () -> Unit>()

    fun addOnSubscriptionInfoUpdateListener(context: Context, listener: () -> Unit) {
        listeners[context] = listener
    }

    fun removeOnSubscriptionInfoUpdateListener(context: Context) {
        listeners.remove(context)
    }

    companion object {
        val instance: BillingManager by lazy { BillingManager() }
    }
}
