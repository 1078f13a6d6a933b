/*
 * Click handler for one axis menu entry: it plays the click sound, stores its input as the
 * selected axis, then closes the menu.
 */
package com.zenrimex.core.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenrimex.core.ui.main.playDefaultClickSound
import com.zenrimex.devices.Input

internal class SelectAxisItem(
    private val context: Context,
    private val input: Input,
    private val selectedAxis: MutableState<Input>,
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        playDefaultClickSound(context)
        setSelectedAxis(selectedAxis, input)
        setExpanded(expanded, false)
    }
}
