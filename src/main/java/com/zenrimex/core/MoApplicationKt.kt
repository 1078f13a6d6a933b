/*
 * Finds the ComponentActivity behind a context by unwrapping ContextWrapper layers, or returns
 * null.
 */
package com.zenrimex.core

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity

fun Context.getActivity(): ComponentActivity? {
    return when (this) {
        is ComponentActivity -> this
        is ContextWrapper -> baseContext.getActivity()
        else -> null
    }
}
