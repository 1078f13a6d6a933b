/*
 * Base for activities that hand collected keyboard inputs back to their caller.
 */
package com.zenrimex.core.ui.main

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity

/**
 * Base activity to return keyboard input
 */
open class KeyboardActivity : ComponentActivity() {
    /**
     * Entries put here before finishResult are what the caller receives under the inputs extra,
     * with RESULT_OK.
     */
    val inputBundle = Bundle()
    fun finishResult() {
        val resultIntent = Intent()
        resultIntent.putExtra("inputs", inputBundle)
        setResult(RESULT_OK, resultIntent)
        finish()
    }
}
