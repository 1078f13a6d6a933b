/*
 * Lists the app's main sections, each with a title string resource and an icon resource.
 */
package com.zenrimex.core.ui.main

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.zenrimex.core.R

/**
 * Declaration order sets each entry's ordinal and the order of entries.
 */
enum class ZenrimexView(@StringRes val title: Int, @DrawableRes val icon: Int) {
    Touchpad(R.string.touchpad, R.drawable.mouse_selected),
    GameConsoles(R.string.games, R.drawable.gamepad),
    Layouts(R.string.layouts, R.drawable.layout_selected),
    Utilities(R.string.utility_tools, R.drawable.tools_selected),
    More(R.string.account_connections, R.drawable.ic_more_vert_white_36px)
}
