/*
 * Holds ready-made composable lambdas as vals inside nested objects, so every read hands back the
 * same lambda object rather than building a new one at each call site. Portal screens plug them
 * into slots: plain icons, button bodies, and a lazy list item for the empty state. The plain
 * icons come in 26dp and 28dp sizes and are tinted with the theme's onSurface color. Every icon
 * passes a null contentDescription, so accessibility services skip it. In the two button bodies,
 * the localized label is the only accessible text.
 */
package com.zenrimex.gamecenter

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zenrimex.core.R

/**
 * Shared composable lambdas used by the portal screens
 */

object ComposableSingletons {

    /**
     * As an object, Portal initializes its vals once, on first access, and all callers share them.
     * Lambdas with a receiver can only run in that scope. emptyViewItem needs LazyItemScope, so it
     * must be a lazy list item body, since fillParentMaxHeight exists only there. The two button
     * contents need RowScope, such as a Button's content slot. Their icons set no tint, so they
     * take the surrounding content color, while their sizes and label padding (18dp with 8dp, 16dp
     * with 6dp) pair each icon with its text style.
     */
    object Portal {
        /**
         * List item showing the empty view, centered over the full list height
         */
        internal val emptyViewItem: @Composable LazyItemScope.() -> Unit = {
            Box(
                modifier = Modifier.fillMaxWidth().fillParentMaxHeight(),
                contentAlignment = Alignment.Center
            ) {
                // fillParentMaxHeight sizes the Box to the list's full viewport height.
                // Alignment.Center therefore places the empty view in the middle of the visible
                // list area instead of at its top.
                GameCenterEmptyView()
            }
        }

        /**
         * Game icon, 26dp
         */
        internal val gameIcon: @Composable () -> Unit = {
            Icon(
                painter = painterResource(R.drawable.game),
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = MaterialTheme.colorScheme.onSurface
            )
        }

        /**
         * Play icon, 26dp
         */
        internal val playIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.PlayArrow,
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = MaterialTheme.colorScheme.onSurface
            )
        }

        /**
         * Game icon, 28dp
         */
        internal val largeGameIcon: @Composable () -> Unit = {
            Icon(
                painter = painterResource(R.drawable.game),
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = MaterialTheme.colorScheme.onSurface
            )
        }

        /**
         * Gamepad icon, 28dp
         */
        internal val largeGamepadIcon: @Composable () -> Unit = {
            Icon(
                painter = painterResource(R.drawable.gamepad),
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = MaterialTheme.colorScheme.onSurface
            )
        }

        /**
         * Play icon, 28dp
         */
        internal val largePlayIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.PlayArrow,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = MaterialTheme.colorScheme.onSurface
            )
        }

        /**
         * Content of the connect button
         */
        internal val connectButtonContent: @Composable RowScope.() -> Unit = {
            Icon(
                imageVector = Icons.Default.PlayArrow,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
            Text(
                text = stringResource(R.string.main_button_connect),
                modifier = Modifier.padding(start = 8.dp),
                style = MaterialTheme.typography.labelLarge
            )
        }

        /**
         * Content of the open console button
         */
        internal val openConsoleButtonContent: @Composable RowScope.() -> Unit = {
            Icon(
                imageVector = Icons.Default.PlayArrow,
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
            Text(
                text = stringResource(R.string.open_console),
                modifier = Modifier.padding(start = 6.dp),
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}
