/*
 * Builds a Compose screen that browses either photos or videos, with isPicture choosing every
 * title, icon and string. When the hosting lifecycle reports creation, the view model is handed
 * the activity to load media. The user then picks an album from a dropdown, which stores the new
 * albumIndex and reloads. The loaded albumPicUris drive a crossfade between an adaptive thumbnail
 * grid and an empty-state panel. The header sections fade and slide in one after another through a
 * shared entrance modifier. A separate helper shows an indefinite snackbar whose action opens the
 * host scan screen.
 */
package com.zenrimex.core.ui.projector

import android.content.Context
import android.content.Intent
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Collections
import androidx.compose.material.icons.outlined.VideoLibrary
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenrimex.core.R
import com.zenrimex.core.getActivity
import com.zenrimex.core.ui.components.HighTechBackground
import com.zenrimex.core.ui.main.HostScanActivity
import com.zenrimex.core.ui.main.playDefaultClickSound
import com.zenrimex.core.ui.theme.SciFiPanel
import com.zenrimex.core.ui.theme.rememberSciFiPanelBrushes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun MediaBrowserScreen(
    isPicture: Boolean,
    snackBarHostState: SnackbarHostState,
    viewModel: MediaBrowserScreenViewModel = viewModel(),
    lifecycleOwner: LifecycleOwner = LocalLifecycleOwner.current,
    context: Context = LocalContext.current
) {
    // Keyed on lifecycleOwner, so a new owner removes the old observer and registers a fresh one.
    // A newly added LifecycleObserver is brought up to the owner's current state, so ON_CREATE is
    // delivered even when the owner is already started or resumed. This means onCreate runs each
    // time this effect is set up, not only on the first activity creation.
    DisposableEffect(lifecycleOwner) {
        val eventHandler = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_CREATE -> {
                    // getActivity can yield null. In that case onCreate is skipped, nothing is
                    // loaded, and the screen stays on the empty state.
                    context.getActivity()?.let {
                        viewModel.onCreate(
                            context = it,
                            isPicture = isPicture
                        )
                    }
                }

                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(eventHandler)
        // Removing the observer when the composable leaves stops later lifecycle events from
        // reaching a view model and context that belong to a screen no longer shown.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(eventHandler)
        }
    }

    val albumExpanded = remember { mutableStateOf(false) }
    // derivedStateOf exposes only the emptiness of albumPicUris. For example, an album that grows
    // from 3 to 5 items keeps the value true, and the Crossfade below does not restart.
    val hasAlbumItems = remember { derivedStateOf { viewModel.albumPicUris.isNotEmpty() } }
    val scope = rememberCoroutineScope()
    val title = if (isPicture) {
        stringResource(R.string.media_browser_photos_title)
    } else {
        stringResource(R.string.media_browser_videos_title)
    }
    val subtitle = if (isPicture) {
        stringResource(R.string.media_browser_photos_subtitle)
    } else {
        stringResource(R.string.media_browser_videos_subtitle)
    }

    // Starts false so the first frame draws every section from its hidden pose; the LaunchedEffect
    // then flips it after that frame, which starts the staggered animations. It runs once per
    // entry into composition.
    val entered = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { entered.value = true }

    HighTechBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // Entrance indexes 0 to 3 across the header, selector, divider and content give start
            // delays of 0, 70, 140 and 210 ms.
            Column(
                modifier = mediaBrowserEntranceModifier(0, entered.value),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            Box(
                modifier = mediaBrowserEntranceModifier(1, entered.value),
                contentAlignment = Alignment.TopStart
            ) {
                // The selector holds no state of its own; expansion lives in albumExpanded here,
                // and the selection goes straight to the view model. On a pick the menu closes,
                // albumIndex is written, and then loadAlbum is called with the same context and
                // media type.
                AlbumSelector(
                    albumName = viewModel.getAlbumName(viewModel.albumIndex),
                    albumCount = viewModel.albumPicUris.size,
                    isPicture = isPicture,
                    albumExpanded = albumExpanded.value,
                    onExpandedChange = {
                        playDefaultClickSound(context)
                        albumExpanded.value = !albumExpanded.value
                    },
                    onDismissRequest = {
                        albumExpanded.value = false
                    },
                    onAlbumSelected = { index ->
                        playDefaultClickSound(context)
                        albumExpanded.value = false
                        viewModel.albumIndex = index
                        viewModel.loadAlbum(context, isPicture)
                    },
                    albumCountTotal = viewModel.albumPaths.size,
                    getAlbumName = { viewModel.getAlbumName(it) }
                )
            }
            // A 1dp divider whose gradient is transparent at both ends, so the line fades out
            // toward the screen edges.
            Box(
                modifier = mediaBrowserEntranceModifier(2, entered.value)
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(
                        brush = Brush.horizontalGradient(
                            colors = listOf(
                                Color.Transparent,
                                MaterialTheme.colorScheme.primary.copy(alpha = 0.4f),
                                MaterialTheme.colorScheme.tertiary.copy(alpha = 0.3f),
                                Color.Transparent
                            )
                        )
                    )
            )
            // The crossfade swaps the grid and the empty state only when hasAlbumItems flips. The
            // label names the animation in tooling.
            Crossfade(
                targetState = hasAlbumItems.value,
                modifier = mediaBrowserEntranceModifier(3, entered.value),
                label = "media-browser-content"
            ) { hasItems ->
                if (hasItems) {
                    // Adaptive sizing fits as many columns of at least 140dp as the width allows,
                    // counting the 10dp gaps. For example, 360dp of width gives (360 + 10) / (140
                    // + 10) = 2 columns of 175dp each. At least one column is always shown.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(minSize = 140.dp),
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // No key is given, so items are identified by position in albumPicUris.
                        // Each tile shows the file's thumbnail and projects it on click.
                        val itemContent = MediaBrowserScreenItemContent(
                            viewModel.albumPicUris, isPicture, viewModel, context, snackBarHostState, scope
                        )
                        // The grid gets one item per uri. itemContent is invoked with the item's
                        // LazyGridItemScope as receiver, so it can use item-scoped modifiers.
                        items(viewModel.albumPicUris.size) { index -> itemContent.invoke(this, index) }
                    }
                } else {
                    EmptyState(isPicture = isPicture)
                }
            }
        }
    }
}

// Fades and slides a section in once entered, staggered by its index.
@Composable
private fun mediaBrowserEntranceModifier(index: Int, entered: Boolean): Modifier {
    // Alpha eases from 0 to 1 over 450 ms. The start is delayed by index * 70 ms, so a higher
    // index begins later.
    val alpha by animateFloatAsState(
        targetValue = if (entered) 1f else 0f,
        animationSpec = tween(450, delayMillis = index * 70, easing = FastOutSlowInEasing),
        label = "sectionAlpha$index"
    )
    // The vertical offset moves from 18dp down to 0 on the same timing as alpha, so each section
    // rises into place while it fades in.
    val offset by animateDpAsState(
        targetValue = if (entered) 0.dp else 18.dp,
        animationSpec = tween(450, delayMillis = index * 70, easing = FastOutSlowInEasing),
        label = "sectionOffset$index"
    )
    val density = LocalDensity.current
    // alpha and offset are read inside the graphicsLayer block rather than during composition.
    // Each animation frame therefore updates only the layer instead of recomposing the section.
    return Modifier.graphicsLayer {
        this.alpha = alpha
        // Converts the dp offset with the current density. For example, 18dp at density 2.0
        // becomes 36px.
        translationY = with(density) { offset.toPx() }
    }
}

/**
 * Draws a stateless album picker panel. A heading shows the albums or collections label and the
 * item count of the current album (albumCount). Below it, a read-only dropdown field shows
 * albumName and lists one entry per album from index 0 up to albumCountTotal. Expansion, dismissal
 * and selection are all reported through the callbacks; if albumCountTotal is 0, the menu opens
 * with no entries.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AlbumSelector(
    albumName: String,
    albumCount: Int,
    isPicture: Boolean,
    albumExpanded: Boolean,
    onExpandedChange: () -> Unit,
    onDismissRequest: () -> Unit,
    onAlbumSelected: (Int) -> Unit,
    albumCountTotal: Int,
    getAlbumName: (Int) -> String
) {
    val brushes = rememberSciFiPanelBrushes()

    SciFiPanel(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        backgroundBrush = brushes.background,
        borderBrush = brushes.border,
        contentPadding = PaddingValues(14.dp)
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Box(
                    modifier = Modifier
                        .width(4.dp)
                        .height(36.dp)
                        .background(
                            brush = Brush.verticalGradient(
                                listOf(
                                    MaterialTheme.colorScheme.primary,
                                    MaterialTheme.colorScheme.tertiary
                                )
                            ),
                            shape = RoundedCornerShape(2.dp)
                        )
                )
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        text = if (isPicture) {
                            stringResource(R.string.media_browser_albums)
                        } else {
                            stringResource(R.string.media_browser_collections)
                        },
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold
                    )
                    // albumCount is passed twice: once to choose the plural form and once as the
                    // number formatted into it.
                    Text(
                        text = pluralStringResource(
                            R.plurals.media_browser_album_items,
                            albumCount,
                            albumCount
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            // The Boolean the box proposes is ignored. onExpandedChange toggles the caller's state
            // instead, so a click on an open menu closes it.
            ExposedDropdownMenuBox(
                expanded = albumExpanded,
                onExpandedChange = { onExpandedChange() }
            ) {
                // The field is disabled and read-only, so it takes no typing or focus. Opening the
                // menu relies on the menuAnchor, which is marked enabled = true.
                OutlinedTextField(
                    value = albumName,
                    onValueChange = {},
                    modifier = Modifier
                        .menuAnchor(
                            type = ExposedDropdownMenuAnchorType.PrimaryNotEditable,
                            enabled = true
                        )
                        .fillMaxWidth(),
                    enabled = false,
                    readOnly = true,
                    leadingIcon = {
                        Icon(
                            imageVector = if (isPicture) {
                                Icons.Outlined.Collections
                            } else {
                                Icons.Outlined.VideoLibrary
                            },
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary
                        )
                    },
                    trailingIcon = {
                        ExposedDropdownMenuDefaults.TrailingIcon(expanded = albumExpanded)
                    },
                    shape = RoundedCornerShape(14.dp),
                    colors = ExposedDropdownMenuDefaults.textFieldColors()
                )
                ExposedDropdownMenu(
                    expanded = albumExpanded,
                    onDismissRequest = onDismissRequest
                ) {
                    // Menu entries map one-to-one to album indexes, and each passes its own index
                    // back through onAlbumSelected.
                    for (albumIndex in 0 until albumCountTotal) {
                        DropdownMenuItem(
                            text = {
                                Text(getAlbumName(albumIndex))
                            },
                            onClick = { onAlbumSelected(albumIndex) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows one media thumbnail as a square, clickable panel. The bitmap is cropped to fill the square
 * and clipped to the panel's rounded shape. A bottom-darkening gradient lies over the image, and
 * for videos a white play badge sits at the bottom-left corner.
 */
@Composable
internal fun MediaTile(
    bitmap: ImageBitmap,
    isPicture: Boolean,
    onClick: () -> Unit
) {
    val brushes = rememberSciFiPanelBrushes()
    val shape = RoundedCornerShape(20.dp)
    SciFiPanel(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = shape,
        backgroundBrush = brushes.background,
        borderBrush = brushes.border
    ) {
        Box(
            modifier = Modifier
                .aspectRatio(1f)
                .clip(shape)
        ) {
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // The overlay runs from transparent at the top to 25% black at the bottom. This keeps
            // the white video badge readable on light images.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        brush = Brush.verticalGradient(
                            listOf(
                                Color.Transparent,
                                Color.Black.copy(alpha = 0.25f)
                            )
                        )
                    )
            )
            if (!isPicture) {
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(10.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = null,
                        tint = Color.White
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = stringResource(R.string.video),
                        color = Color.White,
                        style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold)
                    )
                }
            }
        }
    }
}

/**
 * Shown when the current album has no items. It centers a large faded icon, a photos-or-videos
 * "not found" title and a shared hint inside a padded panel.
 */
@Composable
private fun EmptyState(isPicture: Boolean) {
    val brushes = rememberSciFiPanelBrushes()
    SciFiPanel(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        backgroundBrush = brushes.background,
        borderBrush = brushes.border,
        contentPadding = PaddingValues(32.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = if (isPicture) {
                    Icons.Outlined.Collections
                } else {
                    Icons.Outlined.VideoLibrary
                },
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
            )
            Text(
                text = if (isPicture) {
                    stringResource(R.string.media_browser_no_photos_found)
                } else {
                    stringResource(R.string.media_browser_no_videos_found)
                },
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = stringResource(R.string.media_browser_empty_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * Launches a coroutine in the given scope that shows a snackbar with the connect hint and a
 * connect action. It uses a dismiss button and an indefinite duration, so the snackbar stays until
 * the user acts on it. showSnackbar suspends until then, and choosing the action starts
 * HostScanActivity from the passed context.
 */
fun showConnectToPCSnackBar(
    context: Context,
    snackBarHostState: SnackbarHostState,
    scope: CoroutineScope
) {
    scope.launch {
        // The positional arguments are message, action label, withDismissAction = true and
        // duration. The when covers both possible SnackbarResult values, and a plain dismissal
        // does nothing.
        when (snackBarHostState.showSnackbar(
            context.getString(R.string.connect_pc_hint),
            context.getString(R.string.main_button_connect),
            true,
            SnackbarDuration.Indefinite
        )
        ) {
            SnackbarResult.Dismissed -> {}
            SnackbarResult.ActionPerformed -> {
                context.startActivity(Intent(context, HostScanActivity::class.java))
            }
        }
    }
}
