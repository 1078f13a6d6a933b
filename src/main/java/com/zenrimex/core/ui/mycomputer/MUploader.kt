package com.zenrimex.core.ui.mycomputer

import android.content.Intent
import android.os.Build
import java.io.Serializable

/**
 * API 33 added the typed lookup. Older versions cast, which gives null on a type mismatch.
 */
inline fun <reified T : Serializable> Intent.serializable(key: String): T? = when {
    Build.VERSION.SDK_INT >= 33 -> getSerializableExtra(key, T::class.java)
    else -> @Suppress("DEPRECATION") getSerializableExtra(key) as? T
}
