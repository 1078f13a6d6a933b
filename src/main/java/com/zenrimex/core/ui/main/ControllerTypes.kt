/*
 * Controller kinds to choose from, each with a string resource title and a drawable resource icon.
 */
package com.zenrimex.core.ui.main

import com.zenrimex.core.R

enum class ControllerTypes(val title: Int, val icon: Int) {
    Xbox(R.string.x360_controller, R.drawable.gamepad),
    Dinput(R.string.dinput_controller, R.drawable.dinput_controller),
    DSU(R.string.dsu_controller, R.drawable.nintendo_switch)
}
