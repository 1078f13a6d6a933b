/*
 * Handler for a dropdown's expanded-change callback that plays the click sound and flips the
 * stored expanded state.
 */
package com.zenrimex.core.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenrimex.core.ui.main.playDefaultClickSound

private class ExpandedToggle(
    private val context: Context,
    private val expanded: MutableState<Boolean>,
) : (Boolean) -> Unit {
    /**
     * The Boolean argument is ignored; the new state is the negation of the stored one.
     */
    override operator fun invoke(it: Boolean) {
        playDefaultClickSound(context)
        setExpanded(expanded, !isExpanded(expanded))
    }
}
