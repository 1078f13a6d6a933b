/*
 * Provides a ViewModelStoreOwner backed by its own new ViewModelStore, independent of any
 * activity.
 */
package com.zenrimex.core.ui.main

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class HostCardPreviewOwner : ViewModelStoreOwner {
    override val viewModelStore: ViewModelStore = ViewModelStore()
}
