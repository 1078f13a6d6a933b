/*
 * Lifecycle observer that logs each resume of its owner and then resets the shared isShowIAPCalled
 * state to false.
 */
package com.zenrimex.core.ui.main

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

internal class QRScannerLifecycleObserver(private val isShowIAPCalled: MutableState<Boolean>) : DefaultLifecycleObserver {
    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        Log.e("xxxxx", "onResume")
        isShowIAPCalled.value = false
    }
}
