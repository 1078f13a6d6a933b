/*
 * One social link, made of a kind, a drawable icon, accessibility text and a click action.
 */
package com.zenrimex.core.ui.main

import androidx.annotation.DrawableRes

internal data class SocialItem(
    val kind: SocialIconKind,
    @param:DrawableRes val iconRes: Int,
    val contentDescription: String,
    val onClick: () -> Unit,
)
