/*
 * Shows a swipeable pager of local image files and lets the user act on the page in view through a
 * view model. PictureProjectorScreen owns the pager state and derives from it a clamped page index
 * and its path. That pair feeds the top bar, the bottom bar and each page's overlay. Every project
 * and save button in both bars calls viewModel.projectImage with the current path, with needSave
 * false or true. A LaunchedEffect streams page changes to a flow collector, and a lifecycle
 * observer forwards ON_CREATE and ON_DESTROY to the view model. An empty path list shows a loading
 * state instead of the pager.
 */
package com.zenrimex.core.ui.projector

import android.content.Context
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.getActivity
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme
import java.io.File

/**
 * Decodes the file at filePath into an ImageBitmap. The decode runs synchronously inside
 * composition each time this function is called, and nothing here caches the result. The context
 * is read on every call but used only on the pre-API 28 branch.
 */
@Composable
fun loadLocalPainter(filePath: String): ImageBitmap {
    val context = LocalContext.current
    val bitmap =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and later, ImageDecoder reads straight from the File, with no content
            // resolver involved.
            val source = ImageDecoder.createSource(File(filePath))
            val bitmap = ImageDecoder.decodeBitmap(source)
            bitmap
        } else {
            // Before API 28, the file is wrapped in a file Uri and read through the content
            // resolver. That is why the composition-local context is needed.
            MediaStore.Images.Media.getBitmap(context.contentResolver, Uri.fromFile(File(filePath)))
        }
    return bitmap.asImageBitmap()
}

/**
 * 图片投影
 */
@Composable
fun PictureProjectorScreen(
    picIndex: Int,
    picPaths: List<String>,
    viewModel: PictureProjectorScreenViewModel = viewModel(),
    lifecycleOwner: LifecycleOwner = LocalLifecycleOwner.current,
    context: Context = LocalContext.current,
    onNavBack: () -> Unit
) {
    // Remembered so the same host survives recomposition. This one instance goes both to the
    // Scaffold's SnackbarHost and to viewModel.onCreate, so snackbars raised through the view
    // model appear on this screen.
    val snackbarHostState = remember { SnackbarHostState() }
    // initialPage only matters when the pager state is first created. pageCount is a lambda, so
    // the pager re-reads picPaths.size whenever it needs the count.
    val pagerState = rememberPagerState(
        initialPage = picIndex,
        pageCount = { picPaths.size }
    )
    val currentPage by remember {
        // Clamps the page into 0..size-1; for example, with 3 paths a page of 5 becomes 2. With an
        // empty list the upper bound (-1).coerceAtLeast(0) is 0, so the range is 0..0 and the
        // result is 0, rather than coerceIn throwing on an inverted range.
        derivedStateOf { pagerState.currentPage.coerceIn(0, (picPaths.size - 1).coerceAtLeast(0)) }
    }
    // Keyed on both picPaths and currentPage, so a new list or page rebuilds the lookup. getOrNull
    // plus orEmpty yields "" for an out-of-range index, and the isNotBlank guards in the button
    // callbacks then skip projecting.
    val currentPath by remember(picPaths, currentPage) {
        derivedStateOf { picPaths.getOrNull(currentPage).orEmpty() }
    }

    // The effect is only launched while paths exist. If the list becomes empty, this branch leaves
    // composition and the collection is cancelled.
    if (picPaths.isNotEmpty()) {
        LaunchedEffect(pagerState) {
            // snapshotFlow emits the current page as soon as collection starts, then again on each
            // change. The collector shows the pager's current page on the host.
            snapshotFlow { pagerState.currentPage }
                .collect(PictureProjectorFlowCollector(picPaths, pagerState, viewModel))
        }
    }

    // Keyed on lifecycleOwner, so a new owner disposes the old observer before registering a fresh
    // one. When an observer is added to a lifecycle that is already past CREATED, the lifecycle
    // replays ON_CREATE to it, so onCreate still runs if the screen composes late.
    DisposableEffect(lifecycleOwner) {
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_CREATE -> {
                    // onCreate is only called when getActivity returns non-null; otherwise the
                    // event is ignored.
                    context.getActivity()?.let { activity ->
                        viewModel.onCreate(activity, snackbarHostState)
                    }
                }

                // Because the observer is removed in onDispose, this only fires if the lifecycle
                // is destroyed while the screen is still composed.
                Lifecycle.Event.ON_DESTROY -> viewModel.onDestroy()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        }
    }

    // The container is transparent so the radial gradient on the content Box shows through. The
    // safeDrawing insets keep the bars clear of system bars and cutouts.
    Scaffold(
        topBar = {
            PictureProjectorTopBar(
                title = stringResource(R.string.picture_projector),
                subtitle = if (picPaths.isNotEmpty()) {
                    "${currentPage + 1} / ${picPaths.size}"
                } else {
                    // The subtitle shows a 1-based counter such as "2 / 5" when paths exist, and
                    // the loading string otherwise.
                    stringResource(R.string.loading)
                },
                onBack = onNavBack,
                onProject = {
                    if (currentPath.isNotBlank()) {
                        // needSave=false projects only, while the save action below passes true.
                        // Both use the same clamped currentPath.
                        viewModel.projectImage(currentPath, needSave = false)
                    }
                },
                onSave = {
                    if (currentPath.isNotBlank()) {
                        viewModel.projectImage(currentPath, needSave = true)
                    }
                }
            )
        },
        snackbarHost = {
            SnackbarHost(snackbarHostState) { data ->
                Snackbar(data)
            }
        },
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets.safeDrawing,
        bottomBar = {
            val proUser = (MoApplication.connectedHost?.isAuthenticated == true) &&
                !MoApplication.user.isPremium
            PictureProjectorBottomBar(
                currentPath = currentPath,
                pageCount = picPaths.size,
                currentPage = currentPage,
                showAd = proUser,
                onProject = {
                    if (currentPath.isNotBlank()) {
                        // These bottom-bar buttons mirror the top-bar actions exactly, with the
                        // same blank-path guard and needSave values.
                        viewModel.projectImage(currentPath, needSave = false)
                    }
                },
                onSave = {
                    if (currentPath.isNotBlank()) {
                        viewModel.projectImage(currentPath, needSave = true)
                    }
                }
            )
        }
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(
                    Brush.radialGradient(
                        colors = listOf(
                            MaterialTheme.colorScheme.surface,
                            MaterialTheme.colorScheme.background
                        )
                    )
                ),
            contentAlignment = Alignment.TopStart
        ) {

            if (picPaths.isNotEmpty()) {
                // Each page lambda receives its own page index. Pages the pager composes beside
                // the current one therefore load their own file, not the current one.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize()
                ) { page ->
                    Box(
                        modifier = Modifier.fillMaxSize()
                    ) {
                        // The bitmap is decoded from the page's own path when this page composes.
                        val imageBitmap = loadLocalPainter(picPaths[page])
                        Image(
                            bitmap = imageBitmap,
                            contentDescription = null,
                            modifier = Modifier.matchParentSize(),
                            contentScale = ContentScale.Fit,
                        )
                        // Drawn after the Image in the same Box, so the overlay sits on top of it.
                        // The page number is converted to 1-based here.
                        PictureMetadataOverlay(
                            imagePath = picPaths[page],
                            pageNumber = page + 1,
                            pageCount = picPaths.size
                        )
                    }
                }
            } else {
                EmptyState()
            }

            // Drawn last in the outer Box, so the overlay covers the pager or empty state whenever
            // the view model reports showProgressBar.
            if (viewModel.showProgressBar) {
                ProgressOverlay(progress = viewModel.progress)
            }
        }
    }
}

@Preview
@Composable
fun PictureProjectorScreenPreview() {
    PCRemoteAndroidTheme {
        // With an empty list, the preview renders the loading state and both bars without any page
        // content.
        PictureProjectorScreen(picIndex = 0, picPaths = listOf(), onNavBack = {})
    }
}

/**
 * Builds a transparent app bar with a two-line title, a back button and icon buttons for project
 * and save. Those buttons only invoke the lambdas they are given.
 */
@Composable
private fun PictureProjectorTopBar(
    title: String,
    subtitle: String,
    onBack: () -> Unit,
    onProject: () -> Unit,
    onSave: () -> Unit
) {
    TopAppBar(
        title = {
            Column {
                Text(title, style = MaterialTheme.typography.titleLarge)
                ProvideTextStyle(MaterialTheme.typography.labelMedium) {
                    Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        },
        navigationIcon = {
            IconButton(onClick = onBack) {
                // The content description is a fixed literal rather than a string resource.
                Icon(
                    painterResource(R.drawable.ic_back_24),
                    contentDescription = "back"
                )
            }
        },
        actions = {
            FilledTonalIconButton(
                onClick = onProject,
                colors = IconButtonDefaults.filledTonalIconButtonColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant
                )
            ) {
                Icon(
                    Icons.Outlined.Visibility,
                    contentDescription = stringResource(R.string.project)
                )
            }
            Spacer(Modifier.width(8.dp))
            FilledTonalIconButton(
                onClick = onSave,
                colors = IconButtonDefaults.filledTonalIconButtonColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant
                )
            ) {
                Icon(
                    Icons.Outlined.Save,
                    contentDescription = stringResource(R.string.project_save)
                )
            }
            Spacer(Modifier.width(8.dp))
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
    )
}

/**
 * Builds a rounded card with the current file name, a page counter, Project and Save buttons and a
 * dot indicator, followed by an "Ad" text toggled by showAd. The caller sets showAd true only when
 * the connected host is authenticated and the user is not premium.
 */
@Composable
private fun PictureProjectorBottomBar(
    currentPath: String,
    pageCount: Int,
    currentPage: Int,
    showAd: Boolean,
    onProject: () -> Unit,
    onSave: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Surface(
            shape = RoundedCornerShape(20.dp),
            tonalElevation = 4.dp,
            shadowElevation = 6.dp
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        Brush.linearGradient(
                            colors = listOf(
                                MaterialTheme.colorScheme.surface.copy(alpha = 0.95f),
                                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.95f)
                            )
                        )
                    )
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(
                        modifier = Modifier.weight(1f)
                    ) {
                        Text(
                            text = if (currentPath.isNotBlank()) currentPath.substringAfterLast('/') else "",
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Text(
                            text = if (pageCount > 0) "${currentPage + 1} / $pageCount" else "",
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        FilledTonalButton(onClick = onProject) {
                            Text("Project")
                        }
                        Button(
                            onClick = onSave,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.primary
                            )
                        ) {
                            Text("Save")
                        }
                    }
                }
                // The indicator draws nothing for 0 or 1 pages.
                PagerIndicator(itemCount = pageCount, currentIndex = currentPage)
            }
        }
        // Animates the ad text in and out as showAd changes, instead of toggling it abruptly.
        AnimatedVisibility(visible = showAd) {
            Text("Ad")
        }
    }
}

/**
 * Declared as a BoxScope extension so it can call align. It is pinned to the top-left corner of
 * the enclosing page Box.
 */
@Composable
private fun BoxScope.PictureMetadataOverlay(
    imagePath: String,
    pageNumber: Int,
    pageCount: Int
) {
    Surface(
        modifier = Modifier
            .padding(16.dp)
            .align(Alignment.TopStart),
        tonalElevation = 2.dp,
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.75f)
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            Text(
                text = imagePath.substringAfterLast('/'),
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = "$pageNumber / $pageCount",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Draws at most nine dots. Pages past the ninth all highlight the last dot.
 */
@Composable
private fun PagerIndicator(
    itemCount: Int,
    currentIndex: Int
) {
    // An early return means no Row is emitted at all for a single page or an empty list.
    if (itemCount <= 1) return
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        repeat(itemCount.coerceAtMost(9)) { index ->
            val isSelected = index == currentIndex.coerceAtMost(8)
            // Each dot animates its own color, so changing pages cross-fades the old and new
            // selected dots.
            val color = animateColorAsState(
                targetValue = if (isSelected) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.outlineVariant
                },
                label = "pagerDot"
            )
            // The selected dot is 10dp against 7dp for the others, so selection shows by size as
            // well as color.
            Box(
                modifier = Modifier
                    .padding(horizontal = 4.dp)
                    .size(if (isSelected) 10.dp else 7.dp)
                    .clip(CircleShape)
                    .background(color.value)
            )
        }
    }
}

/**
 * Draws a translucent scrim over the whole content area, with a card showing a progress bar.
 */
@Composable
private fun ProgressOverlay(progress: Float) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.4f))
            .semantics(mergeDescendants = true) { },
        contentAlignment = Alignment.TopCenter
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            tonalElevation = 4.dp,
            shape = RoundedCornerShape(16.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    text = stringResource(R.string.project) + "\u2026",
                    style = MaterialTheme.typography.titleMedium
                )
                // A non-negative progress draws a determinate bar; for example, 0.5 fills half of
                // it. Any negative value switches to an indeterminate bar.
                if (progress >= 0f) {
                    LinearProgressIndicator(progress = { progress })
                } else {
                    LinearProgressIndicator()
                }
            }
        }
    }
}

/**
 * Shown whenever picPaths is empty. Nothing here ends this state; it lasts until the caller
 * supplies paths.
 */
@Composable
private fun EmptyState() {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.loading),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(Modifier.height(12.dp))
        // An indeterminate bar at 60% of the column's width, centered by the column's horizontal
        // alignment.
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth(0.6f))
    }
}
