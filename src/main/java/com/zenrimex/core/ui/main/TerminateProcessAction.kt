package com.zenrimex.core.ui.main

import android.content.Context

private class TerminateProcessAction(
    private val context: Context,
    private val viewModel: TaskScreenViewModel,
    private val item: TaskManagerActivity.ProcessInfo,
) : () -> Unit {
    override fun invoke() {
        context.playDefaultClickSound()
        // Only stores the chosen process; no request is sent here.
        viewModel.needTerminateProcess = item
    }
}
