/*
 * Shows a bottom sheet that draws the remote machine's monitors as a scaled-down map and lets the
 * user switch, add or remove virtual monitors. The monitor rectangles are merged into one bounding
 * box, which is fitted into a measured preview area with its aspect ratio kept. Each monitor is
 * then drawn as an offset box and highlighted when its index matches currentMonitorIndex. Taps
 * become three-byte messages passed to sendToMBusChannel on MoApplication.peerConnectionClient;
 * add and remove call the caller's callback first, and nothing happens while the client is null.
 * The sheet keeps no monitor state of its own beyond the measured area size, so the highlight and
 * the list change only when the caller passes new values.
 */
package com.zenrimex.core.ui.main.rd

import android.graphics.Rect
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.ui.main.DesktopViewModel
import com.zenrimex.core.ui.theme.DragHandleStyle
import com.zenrimex.core.ui.theme.PCRemoteAndroidPreviewTheme
import com.zenrimex.core.ui.theme.TechBottomSheet
import com.zenrimex.core.ui.theme.TechBottomSheetStyle
import com.zenrimex.network.PeerConnectionClient

/**
 * Action byte placed last in the RTC_RQ_DEVICE / RTC_RQ_DEVICES_DISPLAY message that the add
 * button below sends.
 */
const val DISPLAY_ACTION_ADD: Byte = 0

/**
 * Action byte sent by a virtual monitor's close button; that message carries only this action and
 * no monitor index.
 */
const val DISPLAY_ACTION_REMOVE: Byte = 1

const val DISPLAY_ACTION_REMOVE_DRIVER: Byte = 2


/**
 * currentMonitorIndex is compared with each MonitorMeta.index, not with a list position, and is
 * shown one-based in the footer. onDismissRequest goes straight to TechBottomSheet. onMonitorAdd
 * and onMonitorRemove run only when a peer connection client exists, just before the matching
 * message is sent.
 */
@Composable
fun VirtualScreenManagementSheet(
    modifier: Modifier = Modifier,
    currentMonitorIndex: Int,
    monitorList: List<DesktopViewModel.MonitorMeta>,
    onMonitorAdd: () -> Unit,
    onMonitorRemove: () -> Unit,
    onDismissRequest: () -> Unit
) {
    TechBottomSheet(
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        style = TechBottomSheetStyle(dragHandleStyle = DragHandleStyle.MinimalPill)
    ) {
        // The outer column scrolls so the whole sheet stays reachable on short screens, and it
        // centres an inner column capped at 480dp wide.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(
                modifier = Modifier.widthIn(max = 480.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Thin primary-coloured accent bar drawn beside the title and subtitle.
                    Box(
                        modifier = Modifier
                            .size(width = 3.dp, height = 22.dp)
                            .clip(RoundedCornerShape(1.5.dp))
                            .background(MaterialTheme.colorScheme.primary)
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = stringResource(R.string.virtual_monitors),
                            style = MaterialTheme.typography.titleMedium
                        )
                        Text(
                            text = stringResource(R.string.virtual_monitors_subtitle),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                }

                // Last measured size of the preview area, in pixels. The 300 by 200 defaults are
                // used only for the first composition, until onGloballyPositioned reports the real
                // size and the state write recomposes the map with it.
                var areaWidth by remember {
                    mutableIntStateOf(300)
                }
                var areaHeight by remember {
                    mutableIntStateOf(200)
                }

                Surface(
                    modifier = Modifier
                        .height(220.dp)
                        .fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                    tonalElevation = 2.dp
                ) {
                    Box(
                        modifier = Modifier
                            .background(
                                brush = Brush.linearGradient(
                                    colorStops = *arrayOf(
                                        0.0f to MaterialTheme.colorScheme.surfaceVariant,
                                        0.45f to MaterialTheme.colorScheme.primary.copy(alpha = 0.08f),
                                        1.0f to MaterialTheme.colorScheme.secondary.copy(alpha = 0.08f)
                                    )
                                )
                            )
                            .border(
                                width = 1.dp,
                                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.5f),
                                shape = RoundedCornerShape(16.dp)
                            )
                            .padding(10.dp)
                            .onGloballyPositioned {
                                // This modifier follows padding in the chain, so it reports the
                                // size inside the 10dp padding, the same space the monitor boxes
                                // are offset within. Writing an equal value to an int state does
                                // not trigger another recomposition.
                                areaWidth = it.size.width
                                areaHeight = it.size.height
                            }
                    ) {
                        // An empty list shows a hint instead of the map, so the bounds math below
                        // never runs without monitors.
                        if (monitorList.isEmpty()) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .align(Alignment.Center),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text(
                                    text = stringResource(R.string.no_virtual_monitors),
                                    style = MaterialTheme.typography.titleSmall
                                )
                                Text(
                                    text = stringResource(R.string.add_screen_to_extend),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelMedium
                                )
                            }
                        } else {
                            // Despite their names, maxX and maxY end up as the smallest left and
                            // top, and maxWidth and maxHeight as the largest right and bottom.
                            // Because all four start at 0, the origin is always inside the bounds,
                            // so monitors lying only at positive coordinates leave blank space to
                            // their left or top. With the preview rectangles this gives maxX -500,
                            // maxY 0, maxWidth 1500 and maxHeight 1000, a 2000 by 1000 span.
                            var maxWidth = 0
                            var maxHeight = 0
                            var maxX = 0
                            var maxY = 0

                            monitorList.forEach { m ->
                                if (m.rc.left < maxX) {
                                    maxX = m.rc.left
                                }
                                if (m.rc.top < maxY) {
                                    maxY = m.rc.top
                                }
                                if (m.rc.right > maxWidth) {
                                    maxWidth = m.rc.right
                                }
                                if (m.rc.bottom > maxHeight) {
                                    maxHeight = m.rc.bottom
                                }
                            }
                            // Fit the combined monitor bounds into the area, keeping the aspect ratio and centering it
                            var adjustedAreaWidth = areaWidth - 16
                            var adjustedAreaHeight = areaHeight - 16
                            var startOffsetX: Int
                            var startOffsetY: Int
                            // Compares the span's width-to-height ratio with the area's ratio. A
                            // relatively narrower span keeps the full height, shrinks the width
                            // and is centred horizontally. Otherwise it keeps the full width,
                            // shrinks the height and is centred vertically. The preview span's
                            // ratio of 2.0 is not below 284 / 184 ≈ 1.54, so it takes the else
                            // branch.
                            if (
                                (maxWidth - maxX).toDouble() / (maxHeight - maxY).toDouble()
                                < adjustedAreaWidth.toDouble() / adjustedAreaHeight.toDouble()
                            ) {
                                adjustedAreaWidth =
                                    (
                                            adjustedAreaHeight
                                                .toDouble() *
                                                    ((maxWidth - maxX)
                                                        .toDouble() /
                                                            (maxHeight - maxY).toDouble())
                                            ).toInt()

                                // Centring uses the full area width, so the left and right margins
                                // match; the top margin stays at the fixed 8 pixels.
                                startOffsetX = (areaWidth - adjustedAreaWidth) / 2
                                startOffsetY = 16 / 2
                            } else {
                                // With the preview data, 284 × (1000 / 2000) = 142. That gives
                                // startOffsetY = (200 − 142) / 2 = 29 and startOffsetX = 8.
                                adjustedAreaHeight =
                                    (adjustedAreaWidth
                                        .toDouble() *
                                            ((maxHeight - maxY)
                                                .toDouble() /
                                                    (maxWidth - maxX)
                                                .toDouble())
                                            ).toInt()

                                startOffsetY = ((areaHeight - adjustedAreaHeight) / 2)
                                startOffsetX = 16 / 2
                            }

                            // Each rectangle is mapped linearly from the bounds into the fitted
                            // area. Left and right use the width scale and top and bottom use the
                            // height scale, so every monitor keeps its proportions and relative
                            // position. For the preview's first monitor (0, 0, 1200, 800): left =
                            // 8 + 500 / 2000 × 284 = 79, top = 29, right = 8 + 1700 / 2000 × 284 =
                            // 249.4, bottom = 29 + 800 / 1000 × 142 = 142.6.
                            monitorList.forEach { m ->
                                val left =
                                    startOffsetX + (m.rc.left - maxX).toDouble() /
                                            (maxWidth - maxX).toDouble() *
                                            adjustedAreaWidth
                                val top =
                                    startOffsetY + (m.rc.top - maxY).toDouble() /
                                            (maxHeight - maxY).toDouble() *
                                            adjustedAreaHeight
                                val right =
                                    startOffsetX + (m.rc.right - maxX).toDouble() /
                                            (maxWidth - maxX).toDouble() *
                                            adjustedAreaWidth
                                val bottom =
                                    startOffsetY + (m.rc.bottom - maxY).toDouble() /
                                            (maxHeight - maxY).toDouble() *
                                            adjustedAreaHeight
                                // Matching is by MonitorMeta.index, so the highlight follows the
                                // monitor's own index whatever its place in the list.
                                val isCurrentMonitor = m.index == currentMonitorIndex
                                // The animation states are created inside the loop, one pair per
                                // monitor in list order. The fill and border therefore fade to the
                                // new colours when the highlighted index changes.
                                val containerColor by animateColorAsState(
                                    if (isCurrentMonitor) MaterialTheme.colorScheme.primary
                                    else MaterialTheme.colorScheme.surface.copy(alpha = 0.35f),
                                    label = "monitorFill"
                                )
                                val borderColor by animateColorAsState(
                                    if (isCurrentMonitor) MaterialTheme.colorScheme.primary
                                    else MaterialTheme.colorScheme.outline.copy(alpha = 0.8f),
                                    label = "monitorBorder"
                                )
                                // The computed positions are pixels. They are converted to dp with
                                // the current density so each box lands on the same pixels
                                // measured for the area. Inside a Box, later children draw over
                                // earlier ones, so overlapping monitors are covered by those later
                                // in the list.
                                Box(
                                    modifier = Modifier
                                        .offset(
                                            with(LocalDensity.current) { left.toFloat().toDp() },
                                            with(LocalDensity.current) { top.toFloat().toDp() }
                                        )
                                        .width(with(LocalDensity.current) { (right - left).toFloat().toDp() })
                                        .height(with(LocalDensity.current) { (bottom - top).toFloat().toDp() })
                                        .clip(RoundedCornerShape(8.dp))
                                        .border(1.dp, borderColor, RoundedCornerShape(8.dp))
                                        .background(containerColor)
                                        .clickable {
                                            // Switch the remote view to the tapped monitor
                                            if (currentMonitorIndex != m.index) {
                                                // Sends RTC_RQ_DESKTOP_SCREEN,
                                                // RTC_RQ_DESKTOP_SCREEN_SWITCH_MONITOR and the
                                                // monitor index, and only when a client exists. The
                                                // highlight does not move here; it moves only once
                                                // the caller passes a new currentMonitorIndex.
                                                val proxy = MoApplication.peerConnectionClient
                                                proxy?.sendToMBusChannel(byteArrayOf(PeerConnectionClient.RTC_RQ_DESKTOP_SCREEN, PeerConnectionClient.RTC_RQ_DESKTOP_SCREEN_SWITCH_MONITOR, m.index.toByte()))
                                            }
                                        }
                                ) {
                                    // Only monitors flagged isVirtualMonitor get a close button,
                                    // in their top-right corner.
                                    if (m.isVirtualMonitor) {
                                        IconButton(
                                            onClick = {
                                                val proxy = MoApplication.peerConnectionClient
                                                if (proxy != null) {
                                                    // The callback runs before the message is sent, and
                                                    // neither happens without a client. The message does
                                                    // not include the index of the monitor whose button
                                                    // was tapped.
                                                    onMonitorRemove()
                                                    proxy.sendToMBusChannel(
                                                        byteArrayOf(PeerConnectionClient.RTC_RQ_DEVICE, PeerConnectionClient.RTC_RQ_DEVICES_DISPLAY, DISPLAY_ACTION_REMOVE)
                                                    )
                                                }
                                            },
                                            modifier = Modifier
                                                .align(Alignment.TopEnd)
                                                .padding(2.dp)
                                                .size(20.dp),
                                            content = {
                                                Icon(
                                                    imageVector = Icons.Filled.Close,
                                                    contentDescription = null,
                                                    tint = MaterialTheme.colorScheme.inverseSurface
                                                )
                                            },
                                        )
                                    }

                                    // Labels are one-based, so index 0 reads as 1, matching the
                                    // active-monitor text in the footer.
                                    Text(
                                        text = (m.index + 1).toString(),
                                        modifier = Modifier.align(Alignment.Center),
                                        style = MaterialTheme.typography.titleSmall,
                                        color = if (isCurrentMonitor) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
                                    )
                                }
                            }
                        }
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Shows currentMonitorIndex one-based and monitorList.size, which counts
                    // virtual and non-virtual entries alike.
                    Text(
                        text = stringResource(R.string.active_monitor, currentMonitorIndex + 1),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelLarge
                    )
                    // The weighted spacer takes all the free width, pushing the total count to the
                    // row's right end.
                    Spacer(modifier = Modifier.weight(1f))
                    Text(
                        text = stringResource(R.string.total_monitors, monitorList.size),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelLarge
                    )
                }

                // Follows the same guard and order as the remove button: with a client present,
                // onMonitorAdd runs first, then the ADD action is sent.
                FilledTonalButton(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        val proxy = MoApplication.peerConnectionClient
                        if (proxy != null) {
                            onMonitorAdd()
                            proxy.sendToMBusChannel(
                                byteArrayOf(PeerConnectionClient.RTC_RQ_DEVICE, PeerConnectionClient.RTC_RQ_DEVICES_DISPLAY, DISPLAY_ACTION_ADD)
                            )
                        }
                    }
                ) {
                    Icon(
                        imageVector = Icons.Filled.Add,
                        null,
                        modifier = Modifier.padding(end = 8.dp)
                    )
                    Text(text = stringResource(R.string.add_virtual_monitor))
                }
            }
        }
    }
}

/**
 * Light-theme preview with three virtual monitors. One starts at a negative left, and another
 * overlaps both, which exercises the negative-origin bounds and the aspect-fit scaling traced
 * above.
 */
@Composable
@Preview(showBackground = true)
fun VirtualScreenManagementPreView() {
    PCRemoteAndroidPreviewTheme {
        VirtualScreenManagementSheet(
            currentMonitorIndex = 0,
            monitorList = listOf(
                DesktopViewModel.MonitorMeta(
                    index = 0,
                    isVirtualMonitor = true,
                    Rect(0, 0, 1200, 800)
                ),
                DesktopViewModel.MonitorMeta(
                    index = 1,
                    isVirtualMonitor = true,
                    Rect(-500, 0, 1500, 800)
                ),
                DesktopViewModel.MonitorMeta(
                    index = 2,
                    isVirtualMonitor = true,
                    Rect(500, 500, 1000, 1000)
                )
            ),
            onMonitorAdd = {},
            onMonitorRemove = {},
            onDismissRequest = {})
    }
}

@Composable
@Preview(showBackground = true)
fun DarkVirtualScreenManagementPreView() {
    // Same three monitors rendered with the dark variant of the preview theme.
    PCRemoteAndroidPreviewTheme(true) {
        VirtualScreenManagementSheet(
            currentMonitorIndex = 0,
            monitorList = listOf(
                DesktopViewModel.MonitorMeta(
                    index = 0,
                    isVirtualMonitor = true,
                    Rect(0, 0, 1200, 800)
                ),
                DesktopViewModel.MonitorMeta(
                    index = 1,
                    isVirtualMonitor = true,
                    Rect(-500, 0, 1500, 800)
                ),
                DesktopViewModel.MonitorMeta(
                    index = 2,
                    isVirtualMonitor = true,
                    Rect(500, 500, 1000, 1000)
                )
            ),
            onMonitorAdd = {},
            onMonitorRemove = {},
            onDismissRequest = {})
    }
}
