/*
 * Calls launch on the view model's drawOnScreen object when it is set; otherwise does nothing.
 */
package com.zenrimex.core.ui.main.rd

import com.zenrimex.core.ui.main.DesktopViewModel

fun launchDrawOnScreen(viewModel: DesktopViewModel) {
    viewModel.drawOnScreen?.launch()
}
