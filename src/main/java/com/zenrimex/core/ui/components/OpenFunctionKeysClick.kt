/*
 * Builds a click handler that starts FunctionKeysActivity through the caller's launcher, so the
 * activity's result is delivered to the callback that was registered with that launcher.
 */
package com.zenrimex.core.ui.components

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.Composable
import com.zenrimex.core.ui.main.FunctionKeysActivity

@Composable
internal fun OpenFunctionKeysClick(context: Context, resultLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>): () -> Unit {
    return {
        val intent = Intent(context, FunctionKeysActivity::class.java)
        // Sets the boolean extra "forResult" to true; FunctionKeysActivity receives this flag.
        intent.putExtra("forResult", true)
        resultLauncher.launch(intent)
    }
}
