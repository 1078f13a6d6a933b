/*
 * Suspends while the view model's layoutWorker removes the given layout, using the context passed
 * in.
 */
package com.zenrimex.core.ui.main

import android.content.Context

import com.zenrimex.controls.LayoutInfo

suspend fun removeLayout(
    viewModel: TouchPadScreenViewModel,
    context: Context,
    layout: LayoutInfo,
) {
    viewModel.layoutWorker.remove(context, layout)
}
