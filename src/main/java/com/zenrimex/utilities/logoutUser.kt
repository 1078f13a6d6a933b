/*
 * Logs the current application user out using the given context.
 */
package com.zenrimex.utilities

import android.content.Context
import com.zenrimex.core.MoApplication

internal suspend fun logoutUser(context: Context) {
    MoApplication.user.logout(context)
}
