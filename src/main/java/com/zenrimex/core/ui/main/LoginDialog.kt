/*
 * Closed set of dialogs for an exceeded host limit, split by premium tier.
 */
package com.zenrimex.core.ui.main

sealed interface LoginDialog {
    data object NonPremiumHostExceeded : LoginDialog
    data object PremiumHostExceeded : LoginDialog
}
