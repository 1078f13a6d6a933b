/*
 * Route name strings for navigation, visible only in this file.
 */
package com.zenrimex.core.ui.main

private object ZenrimexRoutes {
    const val Settings = "settings"
    const val Game = "game"

    const val About = "about"
}
