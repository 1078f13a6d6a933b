/*
 * Renders FunctionKeysView for the IDE preview, wrapped in MaterialTheme and a full-screen Surface
 * so it shows on the theme's background colour.
 */
package com.zenrimex.core.ui.main

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview

@Preview
@Composable
private fun FunctionKeysViewPreview() {
    MaterialTheme {
        // The Surface supplies the background fill and content colour that the bare view would
        // lack.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            FunctionKeysView()
        }
    }
}
