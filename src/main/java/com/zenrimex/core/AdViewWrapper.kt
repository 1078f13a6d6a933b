/*
 * Contract for a banner's view and its resume, pause and destroy steps.
 */
package com.zenrimex.core

import android.view.ViewGroup

interface AdViewWrapper {
    val adView: ViewGroup
    fun resume()
    fun pause()
    fun destroy()
}
