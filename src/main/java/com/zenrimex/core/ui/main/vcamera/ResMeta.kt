/*
 * Immutable value pairing two integer dimensions with a title and an aspectLandscape text.
 */
package com.zenrimex.core.ui.main.vcamera

data class ResMeta(val w: Int, val h: Int, val title: String, val aspectLandscape: String)
