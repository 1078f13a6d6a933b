/*
 * Holds the account fields the UI shows as one immutable value; expiration time and profile error
 * are nullable.
 */
package com.zenrimex.core.ui.main

import com.zenrimex.core.data.model.SubscriptionInfo

data class AccountUiState(
    val isLoggedIn: Boolean,
    val name: String,
    val email: String,
    val isPremium: Boolean,
    val premiumExpirationTimeMillis: Long?,
    val subscriptions: List<SubscriptionInfo>,
    val isEmailVerified: Boolean,
    val profileError: String?,
)
