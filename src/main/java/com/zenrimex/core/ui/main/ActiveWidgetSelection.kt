/*
 * Wraps one layout item as a no-argument callback; invoking it or calling select passes that item
 * to onActiveWidget.
 */
package com.zenrimex.core.ui.main

import com.zenrimex.controls.LayoutInfo

internal class ActiveWidgetSelection(
    private val onActiveWidget: (LayoutInfo) -> Unit,
    private val item: LayoutInfo
) : () -> Unit {
    override fun invoke() {
        select()
    }

    fun select() {
        onActiveWidget(item)
    }
}
