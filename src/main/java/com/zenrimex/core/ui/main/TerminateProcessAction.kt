/*
 * Click action that plays the default click sound, then stores its process in the view model's
 * needTerminateProcess.
 */
package com.zenrimex.core.ui.main

import android.content.Context

internal class TerminateProcessAction(
    private val context: Context,
    private val viewModel: TaskScreenViewModel,
    private val item: TaskManagerActivity.ProcessInfo,
) : () -> Unit {
    override fun invoke() {
        playDefaultClickSound(context)
        viewModel.needTerminateProcess = item
    }
}
