/*
 * Renders the data cable screen: a storage card, a power control that starts or stops the FTP
 * service held by DataCableViewModel, and then either the running address or a hint. Every value
 * shown is read from the view model or from MoApplication while composing, and user actions flow
 * back as dialog flag writes, refreshStorageStatus, switchFTPService and onSnackBarShown. Three
 * warning dialogs are driven by boolean flags on the view model, and snackbar messages posted
 * there are shown one at a time and then cleared. The private panels below take plain values and
 * callbacks, so they hold no state of their own apart from animated colors.
 */
package com.zenrimex.core.ui.main

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberTopAppBarState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.BannerAdView
import com.zenrimex.core.getActivity
import com.zenrimex.core.ui.projector.showConnectToPCSnackBar
import com.zenrimex.core.ui.theme.PCRemoteAndroidPreviewTheme
import com.zenrimex.core.ui.theme.techControlCanvasBackground
import com.zenrimex.core.ui.theme.techGlassPanel
import kotlin.math.roundToInt

/**
 * Top-level screen; onNavBack is wired to the app bar arrow. Dialogs are declared before the
 * Scaffold, so any that are flagged sit above the layout, and more than one can be open at once if
 * several flags are true.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DataCableScreen(viewModel: DataCableViewModel, onNavBack: () -> Unit) {
    // Used both to start activities and, through getActivity, to reach the hosting activity that
    // switchFTPService needs.
    val nContext = LocalContext.current
    // Remembered so the same host survives recomposition; both the view-model message effect and
    // showConnectToPCSnackBar post into it, and it queues their snackbars.
    val snackBarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Read here to key the effect below: a new non-null message restarts the effect and cancels
    // any snackbar still being awaited for the old one.
    val snackBarMessage = viewModel.snackBarMessage
    // Posting the same text again while the old message is still set leaves the key unchanged, so
    // no second snackbar appears until the view model clears it.
    LaunchedEffect(snackBarMessage) {
        viewModel.snackBarMessage?.let {
            // showSnackbar suspends until the snackbar is dismissed or times out, so the message
            // is only cleared after it has been on screen.
            snackBarHostState.showSnackbar(
                message = it
            )
            // Skipped if the effect is cancelled during showSnackbar, for example when the message
            // changes first; the cancelled message is then never acknowledged.
            viewModel.onSnackBarShown()
        }
    }

    // dialogs
    if (viewModel.showAndroidQIssueDialog) {
        // Both dismissing and pressing OK clear the flag; OK also opens a web page through an
        // ACTION_VIEW intent. The link inside the HTML body is converted by fromHtml into a link
        // annotation, so it can be tapped as well.
        AlertDialog(
            onDismissRequest = { viewModel.showAndroidQIssueDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.showAndroidQIssueDialog = false
                    nContext.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/#download"))
                    )
                }) { Text("OK") }
            },
            title = { Text("Warning") },
            text = { Text(AnnotatedString.fromHtml("Older version of Android have issues when transferring large amount of files. To resolve the problem, please consider <a href=\"https://www.vendor.example/#download\">install wireless projector from Google Play</a>")) }
        )
    }
    // Same pattern as the dialog above, plus a Cancel button that only clears the flag without
    // opening anything.
    if (viewModel.showPlayStoreIssueDialog) {
        AlertDialog(
            onDismissRequest = { viewModel.showPlayStoreIssueDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.showPlayStoreIssueDialog = false
                    nContext.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/#download"))
                    )
                }) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.showPlayStoreIssueDialog = false }) { Text("Cancel") }
            },
            title = { Text("Warning") },
            text = { Text(AnnotatedString.fromHtml("You may need to install <a href=\"https://www.vendor.example/#download\">wireless projector</a> to access some storage devices that Google Play does not allow otherwise")) }
        )
    }
    // Shown when storage access is missing; OK sends the user to a different grant path depending
    // on the Android version, and Cancel only closes the dialog.
    if (viewModel.showRequirePermissionDialog) {
        AlertDialog(
            onDismissRequest = { viewModel.showRequirePermissionDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.showRequirePermissionDialog = false
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // From Android 11 (API 30, VERSION_CODES.R) all-files access is granted on
                        // a system settings page rather than by a runtime prompt; this intent
                        // carries no package data, so it opens the general settings list instead
                        // of this app's own entry.
                        val intent = Intent()
                        intent.action = Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
                        nContext.startActivity(intent)
                    } else {
                        // Below API 30 the runtime permission is requested through a launcher the
                        // view model holds; when the launcher is null the tap only closes the
                        // dialog.
                        viewModel.writeStoragePermissionResultLauncher?.launch(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                    }
                }) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.showRequirePermissionDialog = false }) { Text("Cancel") }
            },
            title = { Text("Warning") },
            text = { Text("Need storage permission to take screenshot") }
        )
    }

    // Refresh the storage info once when the screen enters composition.
    LaunchedEffect(Unit) { viewModel.refreshStorageStatus(nContext) }

    // Pinned behavior keeps the bar on screen; scrolling only switches it to the 92% opaque
    // background color. It receives scroll events through the nestedScroll modifier on the
    // Scaffold, which the vertically scrolling Box feeds.
    val scrollBehavior = TopAppBarDefaults.pinnedScrollBehavior(rememberTopAppBarState())

    // ---- Layout ------------------------------------------------------------
    Surface(modifier = Modifier.fillMaxSize()) {
        // Draws the canvas background behind the Scaffold, whose container color is transparent so
        // this background shows through.
        Column(modifier = Modifier.fillMaxSize().techControlCanvasBackground(false)) {
            // Transparent app bar and container rely on the background drawn by the enclosing
            // Column.
            Scaffold(
                modifier = Modifier
                    .fillMaxSize()
                    .nestedScroll(scrollBehavior.nestedScrollConnection),
                topBar = {
                    TopAppBar(
                        title = { Text("Data Cable") },
                        modifier = Modifier.statusBarsPadding(),
                        navigationIcon = {
                            IconButton(onClick = onNavBack) {
                                // Back arrow that mirrors in right-to-left layouts.
                                Icon(Icons.AutoMirrored.Default.ArrowBack, contentDescription = "Back")
                            }
                        },
                        colors = TopAppBarDefaults.topAppBarColors(
                            containerColor = Color.Transparent,
                            scrolledContainerColor = MaterialTheme.colorScheme.background.copy(alpha = 0.92f)
                        ),
                        scrollBehavior = scrollBehavior
                    )
                },
                bottomBar = {
                    AnimatedVisibility(
                        visible = MoApplication.connectedHost?.isAuthenticated() == true && !MoApplication.user.isPremium
                    ) { BannerAdView() }
                },
                snackbarHost = { SnackbarHost(snackBarHostState) },
                containerColor = Color.Transparent,
            ) { innerPadding ->
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth()
                        .padding(innerPadding)
                        .verticalScroll(rememberScrollState())
                ) {
                    // Padding is applied before widthIn, so the 560 dp cap limits the content
                    // width and TopCenter centers it. Example: a 400 dp wide screen gives 400 − 40
                    // = 360 dp of content; an 800 dp screen gives 560 dp with 120 dp on each side.
                    val panelModifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(horizontal = 20.dp, vertical = 16.dp)
                        .widthIn(max = 560.dp)
                        .fillMaxWidth()

                    // Cards are stacked in a fixed order: storage, optional connect prompt, power
                    // control, then either the running panel or the hint.
                    Column(
                        modifier = panelModifier,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Storage status card at the top.
                        StoragePanel(
                            storageUsed = viewModel.storageUsed,
                            storageTotal = viewModel.storageTotal,
                            statusMessage = viewModel.storageStatus,
                            progress = viewModel.curStorageSize
                        )

                        // Spacing between cards is 18 dp, matching the gap after the connect
                        // prompt.
                        Spacer(Modifier.height(18.dp))

                        // Checked on each recomposition; the prompt opens HostScanActivity, and
                        // its trailing spacer is inside the branch so no gap remains once
                        // connected.
                        if (!MoApplication.isConnectedToServer()) {
                            ConnectionRequiredCard(
                                modifier = Modifier.fillMaxWidth(),
                                title = stringResource(R.string.connect_to_pc),
                                onAction = {
                                    val intent = Intent(nContext, HostScanActivity::class.java)
                                    nContext.startActivity(intent)
                                }
                            )
                            // Kept inside the branch so it disappears along with the prompt.
                            Spacer(Modifier.height(18.dp))
                        }

                        // Tapping while disconnected shows a snackbar instead of touching the
                        // service; otherwise the view model toggles the service using the current
                        // activity.
                        PowerControl(
                            isRunning = viewModel.isRunning,
                            onToggle = {
                                if (!MoApplication.isConnectedToServer()) {
                                    // Reuses this screen's host state and scope, so this snackbar
                                    // queues with the ones posted by the view model.
                                    showConnectToPCSnackBar(nContext, snackBarHostState, scope)
                                } else {
                                    // nContext.getActivity() can be null when this context does not
                                    // lead to an activity; the tap is then ignored without
                                    // feedback.
                                    nContext.getActivity()?.let { viewModel.switchFTPService(it) }
                                }
                            }
                        )

                        // Separates the power control from whichever of the running or hint panels
                        // is visible.
                        Spacer(Modifier.height(18.dp))

                        // The two AnimatedVisibility blocks have opposite conditions, so once
                        // settled exactly one is shown; during a change both can be on screen
                        // while one expands and the other shrinks.
                        AnimatedVisibility(visible = viewModel.isRunning) {
                            // Shows the address produced by the view model, and the button
                            // forwards an open-URL command through DataCableActivity.
                            RunningPanel(
                                ftpAddress = viewModel.ftpAddress,
                                onOpenOnPC = { DataCableActivity.sendOpenURLCommand() }
                            )
                        }

                        // Shown whenever the service is stopped, including before it has ever been
                        // started.
                        AnimatedVisibility(visible = !viewModel.isRunning) {
                            HintPanel()
                        }

                        // Bottom gap so the last panel does not touch the banner bar.
                        Spacer(Modifier.height(28.dp))
                    }
                }
            }
        }
    }
}

// ---- Building blocks ----------------------------------------------------------

@Composable
private fun StatusDot(color: Color) {
    // Filled 10 dp circle with no content; the color passed in is used as is, without animation.
    Surface(
        modifier = Modifier.size(10.dp),
        shape = CircleShape,
        color = color,
        shadowElevation = 2.dp
    ) {}
}

/**
 * Takes the used and total text preformatted and shows them without parsing, so they can differ
 * from the bar, which follows progress alone. A NaN progress passes coerceIn unchanged and would
 * make roundToInt throw, so callers must supply a number.
 */
@Composable
private fun StoragePanel(
    storageUsed: String,
    storageTotal: String,
    statusMessage: String,
    progress: Float
) {
    val colorScheme = MaterialTheme.colorScheme
    // Clamped so the label never leaves 0–100: 0.474 gives 47, 1.3 gives 100, −0.2 gives 0.
    val clampedProgress = progress.coerceIn(0f, 1f)
    // roundToInt rounds to the nearest whole number, so 0.476 shows as 48% rather than 47%.
    val percentLabel = (clampedProgress * 100f).roundToInt()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .techGlassPanel(cornerRadius = 20.dp)
            .padding(18.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Header row: icon + title + status message + percent chip.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Icon in a 12% primary-tinted circle; the null content description makes
            // accessibility services skip it as decorative.
            Surface(
                shape = CircleShape,
                color = colorScheme.primary.copy(alpha = 0.12f)
            ) {
                Icon(
                    imageVector = Icons.Filled.Public,
                    contentDescription = null,
                    modifier = Modifier.padding(10.dp),
                    tint = colorScheme.primary
                )
            }
            // Gap between the icon and the title column.
            Spacer(Modifier.size(12.dp))
            // weight(1f) takes all width left after the icon and chip, which pushes the percent
            // chip to the right edge.
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text(
                    text = stringResource(R.string.storagedevice),
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold)
                )
                // A blank message (empty or only whitespace) drops both the text and its spacer,
                // so no empty gap is left under the title.
                if (statusMessage.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = statusMessage,
                        style = MaterialTheme.typography.bodySmall,
                        color = colorScheme.onSurfaceVariant
                    )
                }
            }
            // Percent chip; it uses the clamped, rounded value computed above.
            Surface(
                color = colorScheme.secondaryContainer.copy(alpha = 0.75f),
                contentColor = colorScheme.onSecondaryContainer,
                shape = MaterialTheme.shapes.large
            ) {
                Text(
                    text = "$percentLabel%",
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
                )
            }
        }

        // Gap between the header row and the used and total labels.
        Spacer(Modifier.height(12.dp))

        // Used / Total labels.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Used value on the left, total on the right, held apart by SpaceBetween; each dot
            // matches the color of its part of the bar below.
            Column(horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    StatusDot(colorScheme.primary)
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = stringResource(R.string.storage_used_label),
                        style = MaterialTheme.typography.labelSmall,
                        color = colorScheme.onSurfaceVariant
                    )
                }
                Spacer(Modifier.height(2.dp))
                Text(
                    text = storageUsed,
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold)
                )
            }
            // End alignment keeps the total value flush with the right edge even when it is
            // shorter than its label.
            Column(horizontalAlignment = Alignment.End) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    StatusDot(colorScheme.outlineVariant)
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = stringResource(R.string.storage_total_label),
                        style = MaterialTheme.typography.labelSmall,
                        color = colorScheme.onSurfaceVariant
                    )
                }
                Spacer(Modifier.height(2.dp))
                Text(
                    text = storageTotal,
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold)
                )
            }
        }

        // The bar below clamps progress again inside its lambda and uses a butt stroke cap, so the
        // clip to the extraLarge shape rounds the ends of the 10 dp track.
        Spacer(Modifier.height(12.dp))

        // Progress bar with rounded track & primary fill.
        LinearProgressIndicator(
            progress = { progress.coerceIn(0f, 1f) },
            color = colorScheme.primary,
            trackColor = colorScheme.outlineVariant.copy(alpha = 0.6f),
            strokeCap = StrokeCap.Butt,
            modifier = Modifier
                .fillMaxWidth()
                .height(10.dp)
                .clip(MaterialTheme.shapes.extraLarge)
        )
    }
}

/**
 * Four colors animate between their running and stopped targets whenever isRunning changes, so the
 * pill, border, ring and icon fade together instead of switching at once.
 */
@Composable
private fun PowerControl(
    isRunning: Boolean,
    onToggle: () -> Unit
) {
    val colorScheme = MaterialTheme.colorScheme
    // animateColorAsState keeps animating toward the latest target, so a quick toggle reverses
    // smoothly; the label only names the animation for tooling.
    val statusPillColor by animateColorAsState(
        targetValue = if (isRunning) colorScheme.primary.copy(alpha = 0.12f)
        else colorScheme.surfaceVariant.copy(alpha = 0.35f),
        label = "datacable_status_pill"
    )
    val statusPillBorder by animateColorAsState(
        targetValue = if (isRunning) colorScheme.primary.copy(alpha = 0.32f)
        else colorScheme.outline.copy(alpha = 0.28f),
        label = "datacable_status_pill_border"
    )
    val ringColor by animateColorAsState(
        targetValue = if (isRunning) colorScheme.primary.copy(alpha = 0.55f)
        else colorScheme.outline.copy(alpha = 0.4f),
        label = "datacable_power_ring"
    )
    val powerIconTint by animateColorAsState(
        targetValue = if (isRunning) colorScheme.primary else colorScheme.onSurface,
        label = "datacable_power_icon"
    )
    // Shared by the icon's content description and the caption under the button, so screen readers
    // announce the action that a tap will perform.
    val actionLabel = stringResource(if (isRunning) R.string.stop else R.string.start)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .techGlassPanel(cornerRadius = 18.dp)
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.ms_title_datacable),
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)
            )
            // The let block ignores colorScheme and just yields the extraLarge shape.
            Surface(
                shape = colorScheme.let { MaterialTheme.shapes.extraLarge },
                color = statusPillColor,
                contentColor = colorScheme.onSurface,
                border = BorderStroke(1.dp, statusPillBorder)
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Unlike the pill behind it, the dot color is not animated and switches
                    // immediately.
                    StatusDot(if (isRunning) colorScheme.primary else colorScheme.outline)
                    Spacer(Modifier.size(6.dp))
                    Text(
                        text = stringResource(if (isRunning) R.string.on else R.string.off),
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            }
        }

        // onClick makes the whole 92 dp circle one touch target; the toggle logic itself lives in
        // the caller.
        Surface(
            modifier = Modifier.size(92.dp),
            shape = CircleShape,
            border = BorderStroke(1.dp, ringColor),
            shadowElevation = 6.dp,
            onClick = onToggle
        ) {
            // Centers the 38 dp icon inside the 92 dp circle.
            Box(contentAlignment = Alignment.Center) {
                // The icon tint uses the animated color, so it fades together with the ring.
                Icon(
                    imageVector = Icons.Filled.PowerSettingsNew,
                    contentDescription = actionLabel,
                    modifier = Modifier.size(38.dp),
                    tint = powerIconTint
                )
            }
        }

        Spacer(Modifier.height(12.dp))
        // Caption repeats the action label under the button.
        Text(
            text = actionLabel,
            style = MaterialTheme.typography.titleMedium
        )
    }
}

/**
 * Shown only while the service runs; the button delegates to the caller and the address is shown
 * exactly as passed in.
 */
@Composable
private fun RunningPanel(
    ftpAddress: String,
    onOpenOnPC: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .techGlassPanel(cornerRadius = 18.dp)
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Hint text for the running state, centered to match the button and address below.
        Text(
            text = stringResource(R.string.datacablehint_running),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(12.dp))
        // The five zero values remove elevation in the default, pressed, focused, hovered and
        // disabled states, so the button stays flat on the glass panel.
        Button(
            onClick = onOpenOnPC,
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.secondaryContainer,
                contentColor = MaterialTheme.colorScheme.onSecondaryContainer
            ),
            elevation = ButtonDefaults.buttonElevation(0.dp, 0.dp, 0.dp, 0.dp, 0.dp),
            shape = MaterialTheme.shapes.extraLarge
        ) {
            // Decorative icon; the button's text is what accessibility reads.
            Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            // Button label comes from a string resource so it follows the device language.
            Text(stringResource(R.string.moaccess_open_on_pc))
        }
        // Gap between the button and the address.
        Spacer(Modifier.height(14.dp))

        // SelectionContainer lets the user select and copy the address; a monospace font keeps its
        // characters evenly spaced.
        SelectionContainer {
            Text(
                text = ftpAddress,
                style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Stopped-state panel holding a single centered hint string; internal rather than private, so
 * other code in this module can reuse it.
 */
@Composable
internal fun HintPanel() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .techGlassPanel(cornerRadius = 18.dp)
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Same text style as the running hint, so the swap between panels changes only the
        // content.
        Text(
            text = stringResource(R.string.datacablehint),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Light-theme sample that renders only the storage card with fixed values; 0.47 shows as 47% with
 * a nearly half-filled bar.
 */
@Composable
fun DataCableScreenPreview() {
    // Wraps the sample in the preview theme with the light color scheme.
    PCRemoteAndroidPreviewTheme(darkTheme = false) {
        // Sets the content color so text inside follows onBackground as it would on the real
        // screen.
        Surface(
            modifier = Modifier.fillMaxSize(),
            contentColor = MaterialTheme.colorScheme.onBackground
        ) {
            // Applies the system bar insets that the real screen gets from its Scaffold and app
            // bar.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .techControlCanvasBackground(false)
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .padding(16.dp)
            ) {
                // Centered in the box, unlike the real screen, which aligns panels to the top.
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Values are fixed, so the status line and chip always render with the same
                    // content.
                    StoragePanel(
                        storageUsed = "120.5 GB",
                        storageTotal = "512 GB",
                        statusMessage = "Storage mounted",
                        progress = 0.47f
                    )
                }
            }
        }
    }
}

/**
 * Same storage card sample as the light version, drawn with the dark color scheme for comparison.
 */
@Composable
fun DataCableScreenPreviewDark() {
    // darkTheme = true is the only difference from the light sample.
    PCRemoteAndroidPreviewTheme(darkTheme = true) {
        // Content color follows the dark onBackground color.
        Surface(
            modifier = Modifier.fillMaxSize(),
            contentColor = MaterialTheme.colorScheme.onBackground
        ) {
            // Same insets and padding as the light sample.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .techControlCanvasBackground(false)
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .padding(16.dp)
            ) {
                // Centered layout, matching the light sample.
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Same fixed values as the light sample, so the two renders differ only in
                    // their colors.
                    StoragePanel(
                        storageUsed = "120.5 GB",
                        storageTotal = "512 GB",
                        statusMessage = "Storage mounted",
                        progress = 0.47f
                    )
                }
            }
        }
    }
}
