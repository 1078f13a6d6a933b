/*
 * Builds the transfer history screen, where a two-tab segmented control switches between a
 * download history panel and an upload history panel. TransferListView keeps the selected tab
 * index in remembered state and passes it down to TransferSegmentedControl, which reports taps
 * back through onTabSelected. The same index drives an AnimatedContent that shows the download
 * panel for index 0 and the upload panel for any other index, sliding in the direction of the tab
 * change. The two preview functions reuse this layout through TransferListPreviewContent, which
 * uses values from sampleDownloadHistories and sampleUploadHistories instead of database helpers.
 */
package com.zenrimex.core.ui.mycomputer

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBackIos
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberTopAppBarState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.zenrimex.core.R
import com.zenrimex.core.ui.theme.PCRemoteAndroidPreviewTheme
import com.zenrimex.core.ui.theme.techGlassPanel

/**
 * Draws one equal-width cell for each entry in types, with a highlighted indicator sliding behind
 * the selected cell. It holds no selection of its own, so the indicator only moves once the caller
 * updates selectedIndex from onTabSelected. types must be non-empty, because the width is divided
 * by its size.
 */
@Composable
private fun TransferSegmentedControl(
    selectedIndex: Int,
    onTabSelected: (Int) -> Unit,
    types: List<TransferTypes>,
    modifier: Modifier = Modifier
) {
    val colorScheme = MaterialTheme.colorScheme

    Box(
        modifier = modifier
            .fillMaxWidth()
            .techGlassPanel(16.dp)
            .padding(4.dp)
    ) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth()
        ) {
            // Each cell gets an equal share of the measured width. For example, 320dp split
            // between two types gives 160dp, so selectedIndex 1 places the indicator at an offset
            // of 160dp.
            val itemWidth = maxWidth / types.size
            // Animates the indicator's x offset toward itemWidth times selectedIndex over 300 ms.
            // Since the target depends on maxWidth, a change in width also moves the indicator
            // smoothly.
            val indicatorOffset by animateDpAsState(
                targetValue = itemWidth * selectedIndex,
                animationSpec = tween(300, easing = FastOutSlowInEasing),
                label = "tab-indicator"
            )

            // Sliding indicator background
            Box(
                modifier = Modifier
                    .offset(x = indicatorOffset)
                    .size(width = itemWidth, height = 48.dp)
                    .padding(2.dp)
                    .background(
                        colorScheme.primary.copy(alpha = 0.15f),
                        shape = RoundedCornerShape(12.dp)
                    )
                    .border(
                        0.5.dp,
                        colorScheme.primary.copy(alpha = 0.25f),
                        RoundedCornerShape(12.dp)
                    )
            )

            // The cells are declared after the indicator in the same box, so icons and labels are
            // drawn on top of the highlight. Both are 48dp tall, which keeps them aligned.
            Row(modifier = Modifier.fillMaxWidth()) {
                types.forEachIndexed { index, type ->
                    val isSelected = selectedIndex == index
                    // The selected branch below uses the primary color without this alpha. As a
                    // result, the fade only shows on the tab losing selection, going from 1 to
                    // 0.6.
                    val contentAlpha by animateFloatAsState(
                        targetValue = if (isSelected) 1f else 0.6f,
                        label = "tab-alpha"
                    )
                    
                    // weight(1f) gives every cell the same width as itemWidth, so the indicator
                    // lines up with the cell it highlights. With indication set to null there is
                    // no ripple, and the sliding indicator is the only tap feedback.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = { onTabSelected(index) }
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // The icon's contentDescription is the same title string that the Text
                            // next to it displays.
                            Icon(
                                painter = painterResource(type.icon),
                                contentDescription = stringResource(type.title),
                                modifier = Modifier.size(18.dp),
                                tint = if (isSelected) colorScheme.primary 
                                       else colorScheme.onSurfaceVariant.copy(alpha = contentAlpha)
                            )
                            Text(
                                text = stringResource(type.title),
                                color = if (isSelected) colorScheme.primary 
                                        else colorScheme.onSurfaceVariant.copy(alpha = contentAlpha),
                                style = MaterialTheme.typography.labelLarge
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * All four data parameters are nullable. A tab shows its history panel only when both its helper
 * and its list are non-null; otherwise the content area for that tab stays empty. onClosed runs
 * when the back icon is tapped.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TransferListView(
    modifier: Modifier = Modifier,
    downloadHistoryDatabaseHelper: DownloadHistoryDatabaseHelper?,
    downloadContextList: List<MDownloader.DownloadItem>?,
    uploadHistoryDatabaseHelper: UploadHistoryDatabaseHelper?,
    uploadContextList: List<MUploader.UploadContext>?,
    onClosed: () -> Unit
) {
    // This state is handed to SnackbarHost, but nothing in this function shows a snackbar through
    // it.
    val snackBarHostState = remember { SnackbarHostState() }
    val topBarState = rememberTopAppBarState()
    // The pinned behavior keeps the bar fixed in place. It still receives the content's scroll
    // through the nestedScrollConnection attached to the Scaffold modifier below.
    val topBarScrollBehavior = TopAppBarDefaults.pinnedScrollBehavior(topBarState)
    val colorScheme = MaterialTheme.colorScheme

    Scaffold(
        modifier = modifier
            .fillMaxSize()
            .nestedScroll(topBarScrollBehavior.nestedScrollConnection),
        topBar = {
            TopAppBar(
                title = {
                    Text(text = stringResource(id = R.string.transfer_history))
                },
                navigationIcon = {
                    IconButton(onClick = { onClosed() }) {
                        Icon(
                            imageVector = Icons.Default.ArrowBackIos, 
                            contentDescription = stringResource(id = R.string.back)
                        )
                    }
                },
                scrollBehavior = topBarScrollBehavior
            )
        },
        snackbarHost = {
            SnackbarHost(snackBarHostState)
        }
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            colorScheme.surface,
                            colorScheme.surfaceVariant.copy(alpha = 0.60f),
                            colorScheme.surface
                        )
                    )
                )
                .padding(paddingValues)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The index is held with remember, so it survives recomposition but resets to 0
                // (Download) whenever this composable leaves and re-enters composition.
                val selectedTabIndex = remember {
                    mutableIntStateOf(0)
                }

                // The list order defines the index mapping, with 0 for Download and 1 for Upload.
                // The when branches inside AnimatedContent depend on the same order.
                val tabTypes = listOf(TransferTypes.Download, TransferTypes.Upload)

                TransferSegmentedControl(
                    selectedIndex = selectedTabIndex.intValue,
                    onTabSelected = { selectedTabIndex.intValue = it },
                    types = tabTypes,
                )

                // Content area with glass panel wrapper
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .techGlassPanel(20.dp)
                        .padding(8.dp)
                ) {
                    // direction is 1 when moving to a higher index and -1 otherwise. For example,
                    // going from 0 to 1 slides the new panel in from 64 pixels to the right and
                    // the old panel out 64 pixels to the left, both with a fade. SizeTransform
                    // with clip set to false lets the content draw outside its bounds while the
                    // size animates.
                    androidx.compose.animation.AnimatedContent(
                        targetState = selectedTabIndex.intValue,
                        transitionSpec = {
                            val direction = if (targetState > initialState) 1 else -1
                            (slideInHorizontally { direction * 64 } + fadeIn())
                                .togetherWith(slideOutHorizontally { -direction * 64 } + fadeOut())
                                .using(SizeTransform(clip = false))
                        },
                        label = "transfer-content"
                    ) { targetIndex ->
                        when (targetIndex) {
                            0 -> {
                                // If either value is null, this branch emits nothing and the panel
                                // stays blank.
                                if (downloadHistoryDatabaseHelper != null && downloadContextList != null) {
                                    DownloadHistoryScreen(
                                        modifier = Modifier.fillMaxSize(),
                                        downloadHistoryDatabaseHelper = downloadHistoryDatabaseHelper,
                                        downloadItemList = downloadContextList
                                    )
                                }
                            }

                            else -> {
                                // The else branch catches every index other than 0, so any index
                                // beyond 1 also shows uploads.
                                if (uploadHistoryDatabaseHelper != null && uploadContextList != null) {
                                    UploadHistoryScreen(
                                        modifier = Modifier.fillMaxSize(),
                                        uploadHistoryDatabaseHelper = uploadHistoryDatabaseHelper,
                                        uploadContextList = uploadContextList
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders the shared preview content in the light theme.
 */
@Composable
@Preview(showBackground = true)
fun TransferListPreview() {
    PCRemoteAndroidPreviewTheme {
        TransferListPreviewContent()
    }
}

/**
 * Renders the same content with darkTheme set to true, so both color schemes can be checked side
 * by side.
 */
@Composable
@Preview(showBackground = true)
fun TransferListPreviewDark() {
    PCRemoteAndroidPreviewTheme(darkTheme = true) {
        TransferListPreviewContent()
    }
}

/**
 * Mirrors the body of TransferListView without the Scaffold or top bar. It uses a fixed 16dp
 * padding in place of scaffold insets and the preview screens in place of the database-backed
 * ones.
 */
@Composable
private fun TransferListPreviewContent() {
    val colorScheme = MaterialTheme.colorScheme
    val selectedTabIndex = remember { mutableIntStateOf(0) }
    val tabTypes = listOf(TransferTypes.Download, TransferTypes.Upload)
    // The sample lists are remembered, so they are built once rather than on every recomposition
    // caused by switching tabs.
    val downloadHistories = remember { sampleDownloadHistories() }
    val uploadHistories = remember { sampleUploadHistories() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        colorScheme.surface,
                        colorScheme.surfaceVariant.copy(alpha = 0.60f),
                        colorScheme.surface
                    )
                )
            )
            .padding(16.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Tapping a tab in the preview updates local state the same way as the real screen, so
            // the indicator and content animations can be tried in interactive preview.
            TransferSegmentedControl(
                selectedIndex = selectedTabIndex.intValue,
                onTabSelected = { selectedTabIndex.intValue = it },
                types = tabTypes,
            )
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .techGlassPanel(20.dp)
                    .padding(8.dp)
            ) {
                // Uses the same slide-and-fade spec as the real screen. Only the label differs,
                // which tells the two animations apart in animation tooling.
                androidx.compose.animation.AnimatedContent(
                    targetState = selectedTabIndex.intValue,
                    transitionSpec = {
                        val direction = if (targetState > initialState) 1 else -1
                        (slideInHorizontally { direction * 64 } + fadeIn())
                            .togetherWith(slideOutHorizontally { -direction * 64 } + fadeOut())
                            .using(SizeTransform(clip = false))
                    },
                    label = "transfer-preview"
                ) { targetIndex ->
                    when (targetIndex) {
                        // As in the real screen, index 0 selects downloads and every other index
                        // selects uploads.
                        0 -> DownloadHistoryScreenPreview(sampleData = downloadHistories)
                        else -> UploadHistoryScreenPreview(sampleData = uploadHistories)
                    }
                }
            }
        }
    }
}
