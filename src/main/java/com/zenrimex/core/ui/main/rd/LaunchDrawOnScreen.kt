package com.zenrimex.core.ui.main.rd

/**
 * Does nothing when drawOnScreen is null.
 */
fun launchDrawOnScreen(viewModel: DesktopViewModel) {
    viewModel.drawOnScreen?.launch()
}
