/*
 * Holds Compose content lambdas as properties of one object, so the same lambda instances are
 * reused rather than built anew. Most of them draw a localized text label or icon for buttons or
 * an animated title. The last one builds a list of two MCPhysicalButton entries and shows it in
 * MCPhysicalButtonsSetupView. The lambdas share no state.
 */
package com.zenrimex.core.ui.components

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.zenrimex.core.R

object ComposableSingletonsMCPhysicalButtonKt {
    // Cached lambdas to avoid recomposition
    internal val animatedText: @Composable AnimatedContentScope.(String) -> Unit = {
        Text(
            text = it,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium
        )
    }

    internal val closeTextButton: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.close))
    }

    internal val okTextButton: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.button_ok))
    }

    /**
     * The localized string becomes the icon's content description, which accessibility services
     * read aloud.
     */
    internal val editIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Edit, stringResource(R.string.edit))
    }

    internal val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, stringResource(R.string.delete))
    }

    /**
     * Icon and label both use the add string, with an 8 dp gap between them; RowScope lays them
     * out side by side.
     */
    internal val filledTonalAddButton: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Default.Add, stringResource(R.string.add))
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.add))
    }

    /**
     * The list is remembered, so it survives recomposition, and the onClickClose lambda it passes
     * does nothing.
     */
    internal val setupViewPreview: @Composable () -> Unit = {
        val buttons = remember { mutableStateListOf<MComponent>() }
        val firstButton = MCPhysicalButton()
        val secondButton = MCPhysicalButton().apply {
            keyCode = 0x19 // KEYCODE_VOLUME_DOWN (KeyEvent.KEYCODE_VOLUME_DOWN)
        }
        if (buttons.isEmpty()) {
            // Because the list is remembered, this guard adds the pair only once; without it every
            // recomposition would append two more buttons.
            buttons.add(firstButton)
            buttons.add(secondButton)
        }

        // Remember the newButton lambda to avoid recomposition
        val newButton = remember { { } }

        MCPhysicalButtonsSetupView(
            mComponentList = buttons,
            onClickClose = newButton,
        )
    }

}
