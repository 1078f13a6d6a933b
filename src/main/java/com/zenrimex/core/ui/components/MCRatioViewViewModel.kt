/*
 * Tracks which component's build view is open as Compose state, so readers recompose on
 * showBuildView and hideBuildView, and keeps a copied width and height in plain, unobserved
 * fields.
 */
package com.zenrimex.core.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

class MCRatioViewViewModel: ViewModel(){

    var copiedWidth: Float? = null
    var copiedHeight: Float? = null

    var activeComponent: MComponent? by mutableStateOf(null)

    fun showBuildView(component: MComponent){
        activeComponent = component
    }

    fun hideBuildView(){
        activeComponent = null
    }
}
