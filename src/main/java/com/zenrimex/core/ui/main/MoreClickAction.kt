package com.zenrimex.core.ui.main

import android.content.Context
import com.zenrimex.core.getActivity

/**
 * Top bar action that leaves the file explorer.
 */
class MoreClickAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        context.getActivity()?.finish()
    }
}
