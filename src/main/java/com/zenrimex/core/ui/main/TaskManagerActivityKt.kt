/*
 * Holds the task manager screen's fixed UI pieces as top-level composable lambdas, so each is
 * created once and the same instance can be passed to slot parameters instead of a fresh lambda on
 * each recomposition. The receiver type of each lambda decides where it fits: RowScope for row
 * content slots, AnimatedVisibilityScope for animated content, LazyItemScope for list items, and
 * no receiver for plain slots. None of them keeps state of its own. Only localConnectionBanner
 * reads global values, MoApplication.connectedHost and MoApplication.user, to decide whether the
 * ad shows. All visible text is resolved from string resources at composition time.
 */
package com.zenrimex.core.ui.main

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenrimex.core.BannerAdView
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R

/**
 * The RowScope receiver means this can only be used as Row-scoped content, such as the content
 * slot of a Material3 button.
 */
internal val endTaskText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.end_task)) }

internal val cancelText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))
}

internal val taskManagerTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.task_manager))
}

/**
 * Stacks the title in headlineSmall above the hint. The hint is capped at one line with an
 * ellipsis, so a long translation cannot make the header taller.
 */
internal val taskManagerColumn: @Composable () -> Unit = {
    Column {
        Text(
            text = stringResource(R.string.task_manager),
            style = MaterialTheme.typography.headlineSmall
        )
        Text(
            text = stringResource(R.string.task_manager_hint),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * The back label gives screen readers a description, and the auto-mirrored arrow flips in
 * right-to-left layouts.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
}

/**
 * The AnimatedVisibilityScope receiver lets this be passed directly as AnimatedVisibility content,
 * as localConnectionBanner does.
 */
internal val bannerAd: @Composable AnimatedVisibilityScope.() -> Unit = {
    BannerAdView()
}

// Shows the ad banner only for authenticated, non-premium connections
internal val localConnectionBanner: @Composable () -> Unit = {
    AnimatedVisibility(
        visible = MoApplication.connectedHost?.isAuthenticated == true &&
                !MoApplication.user.isPremium,
        content = bannerAd
    )
}

/**
 * The LazyItemScope receiver makes this usable as the body of a single lazy-list item.
 */
internal val localConnectionPromptItem: @Composable LazyItemScope.() -> Unit = {
    LocalConnectionOnlyPrompt()
}

/**
 * Like localConnectionPromptItem, this wraps EmptyTaskState so it can be used as a lazy-list item
 * body.
 */
internal val emptyTaskStateItem: @Composable LazyItemScope.() -> Unit = {
    EmptyTaskState()
}

/**
 * Full-width, centred text with 16dp padding, coloured onErrorContainer so it reads against an
 * error-container background.
 */
internal val localConnectionOnlyText: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.task_manager_local_connection_only),
        color = MaterialTheme.colorScheme.onErrorContainer,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
    )
}

/**
 * Centres both texts in a full-width column with 20dp padding and 8dp between them.
 */
internal val noProcessesContent: @Composable () -> Unit = {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.no_processes_found),
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            text = stringResource(R.string.task_manager_waiting),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Draws exactly the same title and one-line hint as taskManagerColumn.
 */
internal val taskManagerHeader: @Composable () -> Unit = {
    Column {
        Text(
            text = stringResource(R.string.task_manager),
            style = MaterialTheme.typography.headlineSmall
        )
        Text(
            text = stringResource(R.string.task_manager_hint),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Same icon and description as backIcon.
 */
internal val backIconButtonIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
}

/**
 * The onClick lambda is empty, so tapping this button does nothing.
 */
internal val backIconButton: @Composable () -> Unit = {
    IconButton(onClick = {}, content = backIconButtonIcon)
}

/**
 * Renders TaskManagerPreviewContent with no arguments.
 */
internal val taskManagerPreview: @Composable () -> Unit = {
    TaskManagerPreviewContent()
}

/**
 * Identical to taskManagerPreview, so its output is the same.
 */
internal val taskManagerPreviewDark: @Composable () -> Unit = {
    TaskManagerPreviewContent()
}
