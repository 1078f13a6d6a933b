package com.zenrimex.utilities

import com.zenrimex.core.MoApplication

/**
 * Passing null means no error. The body is identical to clearProfileErrorOnLoginRetry.
 */
internal suspend fun clearProfileErrorOnLogin() {
    // Clear any profile error on login.
    MoApplication.user.getProfileError = null
}
