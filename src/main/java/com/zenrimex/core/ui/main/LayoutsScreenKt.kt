/*
 * Shows the layouts held by the view model's layout worker as an adaptive grid of cards, each with
 * a source badge. Tapping a card opens a detail sheet where the layout can be deleted, edited, or
 * hosted or selected. In normal mode an app bar is shown, and hosting goes through processLayout
 * with the result reported by notifyLayoutUpload. In picker mode, optional landscape and portrait
 * buttons start a new layout, and the chosen layout goes back through onLayoutSelected, possibly
 * after a download confirmation or a promotion page. Dialog visibility is split between flags on
 * the view model and layout worker and three pieces of remembered local state, while a lifecycle
 * observer keeps the list refreshed between start and stop.
 */
package com.zenrimex.core.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenrimex.controls.LayoutInfo
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A null onLayoutEdit hides the Edit action. A null onNewLayout hides the new-layout row in picker
 * mode. An initialActiveLayoutIndex of 0 or more opens the detail sheet for that position on first
 * composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LayoutsScreen(
    isPickerMode: Boolean = false,
    snackBarHostState: SnackbarHostState,
    onLayoutSelected: (LayoutInfo) -> Unit = {},
    onLayoutEdit: ((LayoutInfo) -> Unit)? = null,
    onNewLayout: ((String) -> Unit)? = null,
    lifecycleOwner: LifecycleOwner = LocalLifecycleOwner.current,
    viewModel: LayoutsScreenViewModel = viewModel(),
    initialActiveLayoutIndex: Int = -1
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val sidePadding = 12.dp
    val cardRadius = 18.dp
    val cardShape = RoundedCornerShape(cardRadius)
    // These theme-derived values are read once per composition and captured by every grid card
    // below, so cards share one shape and one palette.
    val cardBorderColor = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f)
    val thumbnailPlaceholderColor = MaterialTheme.colorScheme.surfaceVariant
    val cloudBadgeColor = MaterialTheme.colorScheme.secondaryContainer
    val localBadgeColor =
        MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = 0.72f)
    val badgeTextColor = MaterialTheme.colorScheme.onTertiaryContainer

    val view = LocalView.current
    // Keyed on lifecycleOwner, so a different owner disposes the old observer and registers a
    // fresh one instead of leaving both attached.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    // The listener is registered on each start and removed on stop. After a
                    // subscription update it reloads the list only when the user is premium.
                    BillingManager.instance.addOnSubscriptionInfoUpdateListener(context) {
                        if (MoApplication.user.isPremium) {
                            viewModel.refreshLayoutList(context)
                        }
                    }

                    // Refreshes unconditionally on every start, so changes made while the screen
                    // was stopped show up when it returns.
                    viewModel.refreshLayoutList(context)

                }

                Lifecycle.Event.ON_RESUME -> {
                    // The flag is set just before the promotion page opens in picker mode.
                    // Clearing it before the load means a later resume does not repeat
                    // loadLayoutFromCloudOrUpload.
                    if (viewModel.showPremiumVipDialog) {
                        viewModel.showPremiumVipDialog = false
                        viewModel.loadLayoutFromCloudOrUpload()
                    }
                }

                Lifecycle.Event.ON_STOP -> {
                    // Removal mirrors the ON_START registration, so the listener is live only
                    // while the owner is at least started.
                    BillingManager.instance.removeOnSubscriptionInfoUpdateListener(context)
                    viewModel.onStop()
                }

                else -> {

                }
            }
        }

        // A lifecycle observer added to an owner that is already started or resumed receives the
        // catch-up events, so the first composition also triggers the ON_START refresh.
        lifecycleOwner.lifecycle.addObserver(observer)

        onDispose {
            // Detaching on dispose stops the observer from firing into a view model and context
            // after this composable has left the composition.
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    // ON_RESUME: the device profile and plugged-in controller counts for the settings sheet.
    LayoutsScreenEffect(lifecycleOwner, viewModel, context)

    Column {
        // Normal mode draws the app bar. Picker mode draws the orientation row only when
        // onNewLayout is given. Otherwise the grid starts at the top.
        if (!isPickerMode) {
            LayoutsAppBar()
        } else if (onNewLayout != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The orientation strings passed here are the same ones compared later:
                // "landscape" maps to the landscape label, and any other value is labelled
                // portrait.
                Surface(
                    onClick = {
                        playDefaultClickSound(context)
                        onNewLayout("landscape")
                    },
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f),
                    border = BorderStroke(
                        width = 1.dp,
                        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.3f)
                    )
                ) {
                    Text(
                        text = stringResource(R.string.landscape),
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.labelLarge
                    )
                }
                Spacer(modifier = Modifier.width(10.dp))
                Surface(
                    onClick = {
                        playDefaultClickSound(context)
                        onNewLayout("portrait")
                    },
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f),
                    border = BorderStroke(
                        width = 1.dp,
                        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.3f)
                    )
                ) {
                    Text(
                        text = stringResource(R.string.portrait),
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            }
        }

        if (viewModel.showAddOrRemoveDialog) {
            // Every path out of this dialog clears showAddOrRemoveDialog. Only the OK button calls
            // onAddOrRemoveConfirm, after the flag is cleared.
            AlertDialog(onDismissRequest = {
                viewModel.showAddOrRemoveDialog = false
            }, confirmButton = {
                TextButton(onClick = {
                    playDefaultClickSound(context)
                    viewModel.showAddOrRemoveDialog = false
                    viewModel.onAddOrRemoveConfirm()

                }) {
                    Text(text = "OK")
                }
            },
                dismissButton = {
                    TextButton(onClick = {
                        playDefaultClickSound(context)
                        viewModel.showAddOrRemoveDialog = false
                    }) {
                        Text(text = "Cancel")
                    }
                },
                text = {
                    Text(text = stringResource(id = viewModel.showAddOrRemoveMsg))
                })
        }

        if (viewModel.showSettings) {
            // The sheet gets the whole view model and only closes by clearing showSettings.
            ControllerSettingsBottomSheet(
                viewModel,
                onDismissRequest = {
                    viewModel.showSettings = false
                }
            )
        }

        // The free-tier limit dialog offers an upgrade. Upgrade clears the worker flag and sets
        // the application-wide showPremiumFeatureDialog flag instead of opening anything here.
        if (viewModel.layoutWorker.freeUserUploadLimitReached) {
            AlertDialog(
                onDismissRequest = {
                    viewModel.layoutWorker.freeUserUploadLimitReached = false
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            viewModel.layoutWorker.freeUserUploadLimitReached = false
                            MoApplication.showPremiumFeatureDialog = true
                        }) {
                        Text(text = "Upgrade")
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = {
                            viewModel.layoutWorker.freeUserUploadLimitReached = false
                        }) {
                        Text(text = "Cancel")
                    }
                },
                title = {
                    Text(text = "Upload limit")
                },
                text = {
                    Text(
                        text = stringResource(
                            id = R.string.free_user_upload_limit,
                            viewModel.layoutWorker.freeLimit,
                            viewModel.layoutWorker.premiumLimit
                        )
                    )
                }
            )
        }

        // The premium-tier limit has nothing to upgrade to, so this dialog only acknowledges and
        // clears the flag.
        if (viewModel.layoutWorker.premiumUserUploadLimitReached) {
            AlertDialog(
                onDismissRequest = {
                    viewModel.layoutWorker.premiumUserUploadLimitReached = false
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            viewModel.layoutWorker.premiumUserUploadLimitReached = false
                        }
                    ) {
                        Text(text = "OK")
                    }
                },
                title = {
                    Text(text = "Upload limit")
                },
                text = {
                    Text(
                        text = stringResource(
                            id = R.string.vip_user_upload_limit,
                            viewModel.layoutWorker.premiumLimit
                        )
                    )
                }
            )
        }

        // Position of the layout currently being hosted or selected, or -1 for none. It drives the
        // picker-mode outline and is the index handed to downloadFromCloud.
        var activeLayoutIndexInHosting by remember { mutableIntStateOf(-1) }
        var showDownloadConfirm by remember { mutableStateOf(false) }
        // remember has no key, so initialActiveLayoutIndex is read only on first composition. A
        // later change to the parameter does not reopen the sheet.
        var selectedLayoutIndexForDetail by remember { mutableIntStateOf(initialActiveLayoutIndex) }

        // Shown when a picker-mode selection needs more slots. The layout to download is
        // identified only by activeLayoutIndexInHosting, which stays set until the download
        // callback finishes.
        if (showDownloadConfirm) {
            AlertDialog(
                onDismissRequest = { showDownloadConfirm = false },
                confirmButton = {
                    TextButton(onClick = {
                        showDownloadConfirm = false

                        // The detail index is already -1 here; the layout to download is the one
                        // being hosted.
                        viewModel.layoutWorker.downloadFromCloud(
                            context,
                            activeLayoutIndexInHosting
                        ) { layoutInfo ->
                            if (isActiveLayoutChanged(
                                    activeLayoutIndexInHosting,
                                    layoutInfo
                                )
                            ) {
                                // This fires only when the hosting index is still 0 or more and
                                // the downloaded layout reports Synced, as decided by
                                // isActiveLayoutChanged.
                                viewModel.notifyLayoutUpload(context, layoutInfo)
                            }

                            // Resetting after the callback clears the picker outline and lets the
                            // next download start from a clean index.
                            activeLayoutIndexInHosting = -1
                        }

                    }) { Text("OK") }
                },
                dismissButton = {
                    TextButton(onClick = {
                        playDefaultClickSound(context)
                        showDownloadConfirm = false
                    }) { Text("Cancel") }
                },
                title = { Text("Download") },
                text = { Text(stringResource(R.string.download_confirm, viewModel.layoutWorker.premiumLimit)) }
            )
        }

        // Detail index -1 means no sheet. If the list has shrunk below the index, getOrNull yields
        // null and nothing is drawn.
        if (selectedLayoutIndexForDetail >= 0) {
            val layoutInfo = viewModel.layoutWorker.layoutList.getOrNull(selectedLayoutIndexForDetail)
            if (layoutInfo != null) {

                // Because this remember sits inside the conditional block, its state is dropped
                // when the sheet closes, so reopening always starts without the delete prompt.
                var showDeleteConfirm by remember { mutableStateOf(false) }

                if (showDeleteConfirm) {
                    AlertDialog(
                        onDismissRequest = { showDeleteConfirm = false },
                        confirmButton = {
                            TextButton(onClick = {
                                playDefaultClickSound(context)
                                showDeleteConfirm = false
                                selectedLayoutIndexForDetail = -1
                                CoroutineScope(Dispatchers.IO).launch {
                                    // The captured LayoutInfo is passed rather than the index, so
                                    // the layout that was shown is the one removed even if list
                                    // positions move while the removal runs on the IO dispatcher.
                                    viewModel.layoutWorker.remove(context, layoutInfo)
                                }

                            }) { Text("OK") }
                        },
                        dismissButton = {
                            TextButton(onClick = {
                                playDefaultClickSound(context)
                                showDeleteConfirm = false
                            }) { Text("Cancel") }
                        },
                        icon = {
                            Text(text = layoutInfo.name)
                        },
                        title = { Text("Delete") },
                        text = { Text("Delete this layout?") }
                    )
                }

                // Only the exact string "landscape" selects the landscape label. Every other
                // orientation value, including an unexpected one, shows portrait.
                val orientationName = if (layoutInfo.orientation == "landscape") {
                    stringResource(R.string.landscape)
                } else {
                    stringResource(R.string.portrait)
                }

                // Each named state gets its own label, and any state not listed falls back to the
                // generic layouts label.
                val layoutSourceName = when (layoutInfo.state) {
                    LayoutInfo.LayoutState.Cloud -> stringResource(R.string.cloud)
                    LayoutInfo.LayoutState.Local -> stringResource(R.string.local)
                    LayoutInfo.LayoutState.BuildIn -> stringResource(R.string.build_in)
                    LayoutInfo.LayoutState.Downloading -> stringResource(R.string.downloading)
                    LayoutInfo.LayoutState.Synced -> stringResource(R.string.synced)
                    LayoutInfo.LayoutState.Uploading -> stringResource(R.string.uploading)
                    LayoutInfo.LayoutState.Removing -> stringResource(R.string.removing)

                    else -> stringResource(R.string.layouts)
                }

                // The content lambda supplies the orientation and source chips, and the trailing
                // lambda supplies the action row.
                LayoutInfoSheet(
                    info = layoutInfo,
                    onDismiss = { selectedLayoutIndexForDetail = -1 },
                    content = {

                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.2f),
                            border = BorderStroke(
                                width = 1.dp,
                                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.65f)
                            )
                        ) {
                            Text(
                                text = orientationName,
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.labelMedium
                            )
                        }

                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.16f)
                        ) {
                            Text(
                                text = layoutSourceName,
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                                color = MaterialTheme.colorScheme.onPrimaryContainer,
                                style = MaterialTheme.typography.labelMedium
                            )
                        }

                    }
                ) {
                    // layouts still in the cloud or being transferred can't be hosted, edited or deleted
                    val isUsable =
                        layoutInfo.state != LayoutInfo.LayoutState.Removing && layoutInfo.state != LayoutInfo.LayoutState.Downloading && layoutInfo.state != LayoutInfo.LayoutState.Cloud

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Delete only raises the confirmation, and the actual removal waits for
                        // its OK button.
                        if (isUsable) {
                            TextButton(onClick = {
                                playDefaultClickSound(context)
                                showDeleteConfirm = true
                            }) {
                                Text(stringResource(R.string.delete))
                            }
                        }

                        if (isUsable && onLayoutEdit != null) {
                            // The sheet is closed before the layout is handed to onLayoutEdit, so
                            // returning to this screen does not reopen it.
                            TextButton(onClick = {
                                playDefaultClickSound(context)
                                selectedLayoutIndexForDetail = -1
                                onLayoutEdit(layoutInfo)
                            }) {
                                Text("Edit")
                            }
                        }

                        // The weighted spacer pushes the main action to the trailing edge,
                        // whichever optional buttons come before it.
                        Spacer(modifier = Modifier.weight(1f))

                        if (isUsable) {
                            // The detail index is copied into the hosting index before the sheet
                            // closes, because later steps and the download dialog refer to the
                            // layout only by that index.
                            Button(
                                onClick = {
                                    playDefaultClickSound(context)

                                    activeLayoutIndexInHosting = selectedLayoutIndexForDetail
                                    selectedLayoutIndexForDetail = -1

                                    if (!isPickerMode) {
                                        // In normal mode the processed layout is reported through
                                        // notifyLayoutUpload. The hosting index is reset right
                                        // after processLayout is called, not when its callback
                                        // runs, so no card stays outlined.
                                        viewModel.processLayout(layoutInfo) {
                                            viewModel.notifyLayoutUpload(context, it)
                                        }

                                        activeLayoutIndexInHosting = -1
                                    } else {
                                        // Picker mode checks three cases in order: first a
                                        // download needing a slot confirmation, then a layout
                                        // needing VIP, then a direct selection. The hosting index
                                        // stays set in the first and third cases, so the card
                                        // keeps its outline.
                                        if (viewModel.layoutWorker.shouldShowGetMoreSlotConfirmDialog(
                                                context,
                                                layoutInfo
                                            )
                                        ) {
                                            showDownloadConfirm = true
                                        } else {
                                            if (viewModel.layoutWorker.shouldShowGetVipDialog(layoutInfo)) {
                                                // Setting this flag before leaving for the promotion
                                                // page is what makes the ON_RESUME handler call
                                                // loadLayoutFromCloudOrUpload when the user comes
                                                // back.
                                                viewModel.showPremiumVipDialog = true

                                                PromotionUtils.openPromotionPage(
                                                    context,
                                                    R.string.premium_plan_size_limit_info_promotion_text,
                                                    R.string.wait_for_download_or_go_premium_size_limit_info
                                                )

                                            } else {
                                                // The processed layout, not the one captured from
                                                // the list, is what reaches onLayoutSelected.
                                                viewModel.processLayout(layoutInfo) {
                                                    if (isPickerMode) {
                                                        onLayoutSelected(it)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                },
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = MaterialTheme.colorScheme.tertiary,
                                    contentColor = MaterialTheme.colorScheme.onTertiary
                                )
                            ) {
                                // The same button reads Select in picker mode and Host controller
                                // otherwise, matching the two branches of its click handler.
                                Text(
                                    if (isPickerMode) {
                                        stringResource(R.string.select)
                                    } else {
                                        stringResource(R.string.host_controller)
                                    }
                                )
                            }
                        }
                    }
                }
            }

        }


        // Adaptive columns fit as many 105dp-minimum cells as the width allows. For example, a
        // 360dp screen minus 24dp of side padding leaves 336dp, and three columns need 3×105 +
        // 2×10 = 335dp, so three columns are shown.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(105.dp),
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            MaterialTheme.colorScheme.surface,
                            MaterialTheme.colorScheme.surface.copy(alpha = 0.96f)
                        )
                    )
                ),
            contentPadding = PaddingValues(
                horizontal = sidePadding,
                vertical = 8.dp
            ),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // No item key is given, so positions act as identity. The stored detail and hosting
            // indices point at whatever layout currently occupies that position.
            itemsIndexed(viewModel.layoutWorker.layoutList) { index, layoutInfo ->
                Card(
                    onClick = {
                        selectedLayoutIndexForDetail = index
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(0.92f),
                    shape = cardShape,
                    border = BorderStroke(1.dp, cardBorderColor),
                    colors = CardDefaults.cardColors(
                        containerColor = thumbnailPlaceholderColor,
                        contentColor = MaterialTheme.colorScheme.onSurface
                    )
                ) {
                    val borderWidth = 3.dp
                    // The outline is visible only in picker mode on the card whose position equals
                    // the hosting index. Every other card draws a transparent border of the same
                    // width.
                    val borderColor = when {
                        !isPickerMode -> Color.Transparent
                        activeLayoutIndexInHosting == index -> MaterialTheme.colorScheme.primary
                        else -> Color.Transparent
                    }
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .then(
                                if (borderWidth > 0.dp) {
                                    Modifier.border(
                                        width = borderWidth,
                                        color = borderColor,
                                        shape = cardShape
                                    )
                                } else Modifier
                            )
                    ) {

                        // The badge reuses borderColor, so in picker mode the active card's badge
                        // is outlined in the same primary color as the card.
                        Surface(
                            modifier = Modifier
                                .padding(5.dp),
                            shape = RoundedCornerShape(10.dp),
                            color = when (layoutInfo.state) {
                                // Cloud, Downloading and Removing share the cloud badge color, and
                                // every other state gets the translucent local color.
                                LayoutInfo.LayoutState.Cloud -> cloudBadgeColor
                                LayoutInfo.LayoutState.Downloading,
                                LayoutInfo.LayoutState.Removing -> cloudBadgeColor

                                else -> localBadgeColor
                            },
                            border = BorderStroke(1.dp, borderColor)
                        ) {
                            Text(
                                text = when (layoutInfo.state) {
                                    // Only Cloud, Downloading and Removing get their own badge
                                    // text. Synced, Uploading, BuildIn and any other state are all
                                    // labelled local.
                                    LayoutInfo.LayoutState.Cloud -> stringResource(R.string.cloud)
                                    LayoutInfo.LayoutState.Downloading -> stringResource(R.string.downloading)
                                    LayoutInfo.LayoutState.Removing -> stringResource(R.string.removing)
                                    else -> stringResource(R.string.local)
                                },
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                                color = badgeTextColor,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
        }
    }
}

// True while a layout is being hosted (its index set when its download was asked for).
private fun isActiveLayoutChanged(activeLayoutIndexInHosting: Int, layoutInfo: LayoutInfo): Boolean {
    // Both conditions must hold. For example, index 2 with a Synced layout gives true, index 2
    // with a Downloading layout gives false, and index -1 gives false whatever the state.
    return activeLayoutIndexInHosting >= 0 && layoutInfo.state == LayoutInfo.LayoutState.Synced
}
