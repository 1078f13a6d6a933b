/*
 * Builds the projector screen: a top bar with back, QR-scan and disconnect actions, a gradient
 * background with a glow, an optional connection-required card, a row of tabs and a content area
 * that switches between screen, picture and video projection. Its inputs are two view models and
 * the connection flags read from MoApplication on every recomposition. Local state (disconnect
 * dialog, scanned host, selected tab, entrance flag) is kept with remember. A scanned QR result is
 * parsed into a RemoteVHost that opens the connect dialog, and confirming a disconnect runs
 * cleanup and then opens the host scan activity. Sections fade and rise in with delays staggered
 * by their position.
 */
package com.zenrimex.core.ui.projector

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.data.model.BluetoothHost
import com.zenrimex.core.data.model.RemoteVHost
import com.zenrimex.core.ui.main.ConnectionRequiredCard
import com.zenrimex.core.ui.main.HostScanActivity
import com.zenrimex.core.ui.main.QRCodeScanActivity
import com.zenrimex.core.ui.main.ConnectToVhostDialog
import com.zenrimex.core.ui.theme.PCRemoteAndroidPreviewTheme
import com.zenrimex.core.ui.theme.SciFiPanel
import com.zenrimex.core.ui.theme.rememberSciFiPanelBrushes
import com.zenrimex.core.ui.theme.LocalAppDarkTheme
import com.zenrimex.utilities.MFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * Root composable of the projector tab. Whether the user is connected to a virtual host changes
 * the whole layout: it hides the back arrow, disables QR scanning, shows Disconnect and limits the
 * tabs to Screen only.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProjectorScreen(
    screenProjectorViewModel: ScreenProjectorScreenViewModel,
    projectorViewModel: ProjectorScreenViewModel,
    onNavBack: () -> Unit,
) {
    // Remembered so it survives recomposition. It is passed down to ScreenProjectorScreen and
    // MediaBrowserScreen, so their messages appear in this Scaffold's snackbar host.
    val snackBarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current

    // Keyed on the message value, so each new message restarts the effect. showSnackbar suspends
    // until the snackbar is dismissed or times out, and only then is onSnackBarShown called. If
    // the message changes while one is showing, the effect is cancelled and onSnackBarShown is
    // skipped for the old message.
    LaunchedEffect(projectorViewModel.snackBarMessage) {
        projectorViewModel.snackBarMessage?.let {
            snackBarHostState.showSnackbar(message = it)
            projectorViewModel.onSnackBarShown()
        }
    }

    // The dialog's visibility lives in the view model, and every path out of it sets the flag back
    // to false.
    if (projectorViewModel.showPermissionDialog) {
        AlertDialog(
            onDismissRequest = { projectorViewModel.showPermissionDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // On API 33 (TIRAMISU) and later, images and video are requested together
                        // through the multi-permission launcher. The launchers are nullable, so if
                        // one was never set the request is skipped but the dialog still closes.
                        projectorViewModel.imageVideoPermissionResultLauncher?.launch(
                            arrayOf(
                                Manifest.permission.READ_MEDIA_IMAGES,
                                Manifest.permission.READ_MEDIA_VIDEO
                            )
                        )
                    } else {
                        // Before API 33, a single READ_EXTERNAL_STORAGE request covers both media
                        // types.
                        projectorViewModel.readStoragePermissionResultLauncher?.launch(
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        )
                    }
                    projectorViewModel.showPermissionDialog = false
                }) {
                    Text("OK")
                }
            },
            title = {
                Text("Permission")
            },
            text = {
                Text("Permission")
            })
    }

    var showDisconnectDialog by remember { mutableStateOf(false) }
    // Wired into the Scaffold through nestedScroll, so the top bar switches to
    // scrolledContainerColor once the content scrolls under it.
    val scrollBehavior = TopAppBarDefaults.pinnedScrollBehavior()

    if (showDisconnectDialog) {
        DisconnectVHostConfirmDialog(onClose = { showDisconnectDialog = false })
    }

    // A non-null host means the connect dialog is showing. Both closing and a successful
    // connection reset it to null, which removes the dialog. The !! is needed because a delegated
    // var cannot be smart-cast.
    var host by remember { mutableStateOf<RemoteVHost?>(null) }
    if (host != null) {
        ConnectToVhostDialog(
            remoteVHost = host!!,
            onClickClose = { host = null },
            onConnected = { host = null },
        )
    }

    // Only RESULT_OK with a "result" string extra is handled. That string must be JSON with
    // "host_id" and "sync_server". For example, {"host_id":"h1","sync_server":"s1"} yields a
    // RemoteVHost with id "h1". A missing key makes getString throw JSONException, which is
    // caught, so host stays unchanged and no dialog opens.
    val qrCodeScanNav =
        rememberLauncherForActivityResult(contract = ActivityResultContracts.StartActivityForResult()) { activityResult ->
            if (activityResult.resultCode == Activity.RESULT_OK) {
                activityResult.data?.let { intentData ->
                    val dataStr = intentData.getStringExtra("result");
                    dataStr?.let {
                        try {
                            val dataJson = JSONObject(dataStr)
                            val vHost = RemoteVHost().apply {
                                id = dataJson.getString("host_id")
                                syncServer = dataJson.getString("sync_server")
                            }
                            // Setting host triggers a recomposition that shows
                            // ConnectToVhostDialog above.
                            host = vHost
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }

    // The container is transparent so the gradient Box drawn in the content shows through behind
    // the top bar as well.
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            CenterAlignedTopAppBar(title = { Text("Projector") }, navigationIcon = {
                if (!MoApplication.isConnectedToVhost) {
                    // The back arrow appears only while not connected to a virtual host, so the
                    // user cannot leave this screen during that session except by disconnecting.
                    IconButton(onClick = { onNavBack() }) {
                        Icon(
                            painter = painterResource(id = R.drawable.baseline_arrow_back_24),
                            contentDescription = null,
                        )
                    }
                }
            }, actions = {
                IconButton(
                    enabled = !MoApplication.isConnectedToVhost,
                    onClick = {
                        qrCodeScanNav.launch(Intent(context, QRCodeScanActivity::class.java))
                    }) {
                    Icon(
                        painter = painterResource(id = R.drawable.baseline_qr_code_scanner_24),
                        contentDescription = null,
                    )
                }
                if (MoApplication.isConnectedToVhost) {
                    // Shown only while connected. It opens the confirmation dialog rather than
                    // disconnecting at once.
                    TextButton(onClick = { showDisconnectDialog = true }) {
                        Text("Disconnect")
                    }
                }
            }, colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color.Transparent,
                scrolledContainerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.85f)
            ), scrollBehavior = scrollBehavior)
        },
        snackbarHost = { SnackbarHost(snackBarHostState) },
        containerColor = Color.Transparent,
    ) { scaffoldPadding ->
        val isDarkTheme = LocalAppDarkTheme.current
        // Three vertical stops. The middle stop is the theme primary at 8% (dark) or 6% (light)
        // alpha, composited over a fixed base so the result is opaque and follows the theme
        // colour.
        val gradientColors = if (isDarkTheme) {
            listOf(
                Color(0xFF070A12),
                MaterialTheme.colorScheme.primary.copy(alpha = 0.08f).compositeOver(Color(0xFF0A1022)),
                Color(0xFF05070D)
            )
        } else {
            listOf(
                Color(0xFFF7FAFF),
                MaterialTheme.colorScheme.primary.copy(alpha = 0.06f).compositeOver(Color(0xFFEEF3FF)),
                Color(0xFFE9EFFC)
            )
        }
        val backgroundGradient = Brush.verticalGradient(gradientColors)

        // Starts false and is flipped to true once after the first composition. That moves every
        // entrance animation from its hidden value to its target. Because of the Unit key it runs
        // once each time this content enters composition.
        var entered by remember { mutableStateOf(false) }
        LaunchedEffect(Unit) { entered = true }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(backgroundGradient)
                .drawWithCache {
                    // Soft radial glow near the top-left corner
                    val glowColor = Color(if (isDarkTheme) 0xFF4FD2FF else 0xFF0077FF)
                    // drawWithCache rebuilds the brush only when the size changes. The centre sits
                    // at 15% of the width and 10% of the height, and the radius is 70% of the
                    // smaller side. For example, a 1000x600 area gives centre (150, 60) and radius
                    // 420. The glow is applied before padding, so it covers the area under the top
                    // bar too.
                    val glowBrush = Brush.radialGradient(
                        colors = listOf(
                            glowColor.copy(alpha = if (isDarkTheme) 0.06f else 0.04f),
                            Color.Transparent
                        ),
                        center = Offset(size.width * 0.15f, size.height * 0.1f),
                        radius = size.minDimension * 0.7f,
                    )
                    // Drawn behind the content, on top of the background gradient.
                    onDrawBehind {
                        drawRect(glowBrush)
                    }
                }
                .padding(scaffoldPadding),
        ) {
            // A connected host counts only if it is authenticated; otherwise the screen treats it
            // as not connected.
            val connectedHostUi =
                MoApplication.connectedHost?.takeIf { it.isAuthenticated }
            // Bluetooth hosts are connected but cannot use this feature, so they get the
            // restriction variant of the card.
            val showBluetoothRestrictionUi =
                connectedHostUi != null && connectedHostUi is BluetoothHost
            // The card shows when there is no authenticated host and no virtual-host session, or
            // when the host is Bluetooth. A virtual-host session with no authenticated host hides
            // it.
            val showCaptureConnectExplainer =
                (connectedHostUi == null && !MoApplication.isConnectedToVhost) ||
                    showBluetoothRestrictionUi

            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                if (showCaptureConnectExplainer) {
                    // Always takes entrance index 0. Both variants offer the same action, opening
                    // HostScanActivity to pick a host. The Bluetooth variant omits the detail
                    // text.
                    ConnectionRequiredCard(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp)
                            .then(projectorEntranceModifier(index = 0, entered = entered)),
                        title = if (showBluetoothRestrictionUi)
                            stringResource(R.string.fucntion_not_support_bth)
                        else
                            stringResource(R.string.not_connected_to_host),
                        detail = if (showBluetoothRestrictionUi)
                            null
                        else
                            stringResource(R.string.vcamera_not_connected),
                        onAction = {
                            context.startActivity(Intent(context, HostScanActivity::class.java))
                        },
                    )
                }

                // Index into allTypes, not a ProjectorTypes value, so the when below depends on
                // the list order Screen, Picture, Video.
                var selectedType by remember { mutableIntStateOf(0) }
                // During a virtual-host session only the Screen tab exists.
                val allTypes = if (MoApplication.isConnectedToVhost) {
                    listOf(ProjectorTypes.Screen)
                } else {
                    listOf(ProjectorTypes.Screen, ProjectorTypes.Picture, ProjectorTypes.Video)
                }

                // Its entrance index moves up by one when the card is present, so the stagger
                // continues after the card.
                ProjectorTabsCard(
                    selectedIndex = selectedType,
                    types = allTypes,
                    onTabSelected = { selectedType = it },
                    modifier = Modifier
                        .padding(horizontal = 20.dp)
                        .then(
                            projectorEntranceModifier(
                                index = if (showCaptureConnectExplainer) 1 else 0,
                                entered = entered
                            )
                        ),
                )

                // This 1dp divider uses the same entrance index as the tabs, so the two animate
                // together.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp)
                        .height(1.dp)
                        .then(
                            projectorEntranceModifier(
                                index = if (showCaptureConnectExplainer) 1 else 0,
                                entered = entered
                            )
                        )
                        .background(
                            Brush.horizontalGradient(
                                listOf(
                                    Color.Transparent,
                                    MaterialTheme.colorScheme.primary.copy(alpha = 0.25f),
                                    MaterialTheme.colorScheme.tertiary.copy(alpha = 0.15f),
                                    Color.Transparent
                                )
                            )
                        )
                )

                // Clamps the selection back to Screen when a virtual-host session leaves only one
                // tab. Writing state during composition causes an immediate extra recomposition
                // with index 0.
                if (selectedType != 0 && MoApplication.isConnectedToVhost) {
                    selectedType = 0
                }
                // Comes one step after the tabs. With the card it is 2, which delays the content
                // by 140 ms; without it, 1 (70 ms).
                val heroEntranceIndex = if (showCaptureConnectExplainer) 2 else 1

                Box(
                    modifier = projectorEntranceModifier(index = heroEntranceIndex, entered = entered),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Maps the tab index to content: 0 is screen casting, 1 is pictures and 2 is
                    // video.
                    when (selectedType) {
                        0 -> {
                            ScreenProjectorScreen(snackBarHostState, screenProjectorViewModel)
                        }

                        1 -> {
                            // Checked on every recomposition. With all-files access the full
                            // browser is shown with true for pictures; without it, the system
                            // picker screen is used instead.
                            val hasAllFiles = MFile.hasPermission(context, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                            if (hasAllFiles) {
                                MediaBrowserScreen(true, snackBarHostState)
                            } else {
                                MediaPickerScreen()
                            }
                        }

                        2 -> {
                            // Video browsing also requires all-files access, and the browser gets
                            // false to select video mode.
                            val hasAllFiles = MFile.hasPermission(context, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                            if (hasAllFiles) {
                                MediaBrowserScreen(false, snackBarHostState)
                            } else {
                                // Without all-files access, video falls back to an explanatory
                                // panel with a button that opens an external web page via
                                // ACTION_VIEW.
                                val panelBrushes = rememberSciFiPanelBrushes()
                                SciFiPanel(
                                    modifier = Modifier.fillMaxHeight(),
                                    shape = RoundedCornerShape(20.dp),
                                    backgroundBrush = panelBrushes.background,
                                    borderBrush = panelBrushes.border,
                                    contentPadding = PaddingValues(24.dp),
                                ) {
                                    Column(
                                        modifier = Modifier.fillMaxSize(),
                                        verticalArrangement = Arrangement.Center,
                                        horizontalAlignment = Alignment.CenterHorizontally,
                                    ) {
                                        Icon(
                                            painter = painterResource(id = R.drawable.baseline_videocam_24),
                                            contentDescription = null,
                                            modifier = Modifier.size(48.dp),
                                            tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.7f),
                                        )
                                        Spacer(modifier = Modifier.size(16.dp))
                                        Text(
                                            text = stringResource(R.string.android_play_store_issue_video_projector),
                                            modifier = Modifier.fillMaxWidth(),
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.bodyMedium,
                                            textAlign = TextAlign.Center,
                                        )
                                        Spacer(modifier = Modifier.size(20.dp))
                                        Button(onClick = {
                                            context.startActivity(
                                                Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse("https://vendor.example/#download")
                                                )
                                            )
                                        }) {
                                            Text("Download")
                                        }
                                    }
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
 * Draws one equal-width tab per entry in types. The parent owns the selection: each click only
 * reports its index through onTabSelected, and the highlight follows selectedIndex on the next
 * recomposition. Each tab shows only an icon, and the type's title is used as its content
 * description.
 */
@Composable
private fun ProjectorTabsCard(
    selectedIndex: Int,
    types: List<ProjectorTypes>,
    onTabSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val brushes = rememberSciFiPanelBrushes()
    val panelShape = RoundedCornerShape(20.dp)
    SciFiPanel(
        modifier = modifier.fillMaxWidth(),
        shape = panelShape,
        backgroundBrush = brushes.background,
        borderBrush = brushes.border,
        contentPadding = PaddingValues(6.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            types.forEachIndexed { index, projectorType ->
                val isSelected = selectedIndex == index
                // Fades the selected tab's highlight in and the others out over 250 ms. The label
                // includes the index so each tab's animation is distinct in tooling.
                val tabAlpha by animateFloatAsState(
                    targetValue = if (isSelected) 1f else 0f,
                    animationSpec = tween(250),
                    label = "tabAlpha$index",
                )
                val tabShape = RoundedCornerShape(14.dp)
                // At full alpha the background is primary at 22% and tertiary at 10%. At 0 both
                // are fully transparent, so unselected tabs show only the panel behind them.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(tabShape)
                        .background(
                            Brush.linearGradient(
                                listOf(
                                    MaterialTheme.colorScheme.primary.copy(alpha = tabAlpha * 0.22f),
                                    MaterialTheme.colorScheme.tertiary.copy(alpha = tabAlpha * 0.1f),
                                )
                            )
                        )
                        .clickable { onTabSelected(index) }
                        .padding(vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        painter = painterResource(id = projectorType.icon),
                        contentDescription = stringResource(id = projectorType.title),
                        modifier = Modifier.size(20.dp),
                        tint = if (isSelected)
                            MaterialTheme.colorScheme.primary
                        else
                            MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/**
 * Confirming launches a coroutine on the main dispatcher from a scope tied to this dialog, which
 * runs disconnectVHostCleanUp and then opens HostScanActivity. onClose runs right after the launch
 * call without waiting for that coroutine. Cancel and dismiss only close the dialog.
 */
@Composable
fun DisconnectVHostConfirmDialog(
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    AlertDialog(
        onDismissRequest = { onClose() },
        confirmButton = {
            TextButton(onClick = {
                scope.launch(Dispatchers.Main) {
                    disconnectVHostCleanUp(context)
                    context.startActivity(Intent(context, HostScanActivity::class.java))
                }
                onClose()
            }) {
                Text("OK")
            }
        },
        dismissButton = {
            TextButton(onClick = { onClose() }) {
                Text("Cancel")
            }
        },
        title = {
            Text("Disconnect")
        },
        text = {
            Text("Disconnect?")
        })
}

/** Fade + rise entrance animation for projector sections. */
@Composable
private fun projectorEntranceModifier(index: Int, entered: Boolean): Modifier {
    // Each section waits index * 70 ms, then animates for 450 ms. For example, index 2 starts at
    // 140 ms and settles at 590 ms. Alpha goes from 0 to 1 while the offset below drops from 18dp
    // to 0.
    val animAlpha by animateFloatAsState(
        targetValue = if (entered) 1f else 0f,
        animationSpec = tween(450, delayMillis = index * 70, easing = FastOutSlowInEasing),
        label = "projectorAlpha$index",
    )
    val animOffset by animateDpAsState(
        targetValue = if (entered) 0.dp else 18.dp,
        animationSpec = tween(450, delayMillis = index * 70, easing = FastOutSlowInEasing),
        label = "projectorOffset$index",
    )
    // Converts the dp offset to pixels for translationY. At density 2.0, 18dp is 36 px.
    val density = LocalDensity.current
    // The animated values are read inside the graphicsLayer block, so each frame updates only the
    // layer properties. Layout is not affected, and space for the section stays reserved while it
    // is hidden.
    return Modifier.graphicsLayer {
        alpha = animAlpha
        translationY = with(density) { animOffset.toPx() }
    }
}

/**
 * Light preview on a tablet device profile, using freshly built view models and a no-op back
 * handler.
 */
@Composable
@Preview(device = Devices.NEXUS_10)
fun ProjectorScreenPreview() {
    PCRemoteAndroidPreviewTheme {
        ProjectorScreen(ScreenProjectorScreenViewModel(), ProjectorScreenViewModel()) {}
    }
}

/**
 * Same as the light preview, with the system UI mode forced to night.
 */
@Composable
@Preview(device = Devices.NEXUS_10, uiMode = Configuration.UI_MODE_NIGHT_YES)
fun ProjectorScreenDarkPreview() {
    PCRemoteAndroidPreviewTheme {
        ProjectorScreen(ScreenProjectorScreenViewModel(), ProjectorScreenViewModel()) {}
    }
}
