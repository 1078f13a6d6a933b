/*
 * surfaceLambda fills the screen with a Surface in the theme background color and draws
 * QwertyKeysView inside it through qwertyKeysViewLambda.
 */
package com.zenrimex.core.ui.main

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal val qwertyKeysViewLambda = @Composable {
    QwertyKeysView()
}

internal val surfaceLambda = @Composable {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        qwertyKeysViewLambda()
    }
}
