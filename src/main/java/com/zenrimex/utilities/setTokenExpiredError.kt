/*
 * Stores the localized token-expired message as the application user's profile error.
 */
package com.zenrimex.utilities

import android.content.Context
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R

internal suspend fun setTokenExpiredError(context: Context) {
    MoApplication.user.getProfileError = context.resources.getString(R.string.token_expired)
}
