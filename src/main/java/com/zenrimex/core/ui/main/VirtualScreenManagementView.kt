/*
 * Shows a draggable card that draws the remote desktop's monitors as a scaled miniature and lets
 * the user switch between them or add and remove virtual ones. The bounding box of all monitor
 * rectangles is computed first, then fitted into the measured preview area with its aspect ratio
 * kept, and each rectangle is mapped into that area in pixels and converted to dp for placement.
 * Clicks become three-byte messages sent over the peer connection client's bus channel. The add
 * and remove callbacks run only when a client exists, just before the matching message is sent.
 * The drag offset and the measured container size live in remembered Compose state.
 */
package com.zenrimex.core.ui.main

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Divider
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme
import com.zenrimex.network.PeerConnectionClient
import kotlin.math.roundToInt

/**
 * Action codes sent as the third byte of an RTC_RQ_DEVICE / RTC_RQ_DEVICES_DISPLAY message. The
 * add and remove buttons below send ADD and REMOVE.
 */
const val DISPLAY_ACTION_ADD: Byte = 0
const val DISPLAY_ACTION_REMOVE: Byte = 1
const val DISPLAY_ACTION_REMOVE_DRIVER: Byte = 2

@Composable
fun VirtualScreenManagementView(
    modifier: Modifier = Modifier,
    currentMonitorIndex: Int,
    monitorList: List<DesktopViewModel.MonitorMeta>,
    context: Context = LocalContext.current,
    onMonitorAdd: () -> Unit,
    onMonitorRemove: () -> Unit,
    onClickClose: () -> Unit
) {
    // Drag offset in pixels, summed over every drag event. Being remembered, it survives
    // recomposition but returns to zero when the view leaves the composition.
    var offsetX by remember { mutableFloatStateOf(0f) }
    var offsetY by remember { mutableFloatStateOf(0f) }

    // The lambda form of offset reads the drag state during layout, so a drag moves the card
    // without recomposing its content. Keying pointerInput on Unit starts the drag detector once
    // and keeps it for the card's lifetime.
    val mod = modifier
        .width(300.dp)
        .offset { IntOffset(offsetX.roundToInt(), offsetY.roundToInt()) }
        .pointerInput(Unit) {
            detectDragGestures { change, dragAmount ->
                change.consume()
                offsetX += dragAmount.x
                offsetY += dragAmount.y
            }
        }

    Card(
        modifier = mod,
        elevation = CardDefaults.cardElevation(defaultElevation = 12.dp)
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, top = 0.dp, end = 0.dp, bottom = 0.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically)
        {
            Text(text = stringResource(id = R.string.virtual_monitors))
            Spacer(modifier = Modifier.weight(1f))
            // The click sound plays before the close callback, so it is heard even if closing
            // removes this view.
            IconButton(onClick = {
                playDefaultClickSound(context)
                onClickClose()
            }) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_outline_close_24),
                    contentDescription = "close",
                )
            }
        }
        Divider()
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // These starting sizes are in pixels and hold only until the first
            // onGloballyPositioned reports the Box's real size. That update recomposes the
            // miniature at the correct scale.
            var containerWidth by remember {
                mutableIntStateOf(300)
            }
            var containerHeight by remember {
                mutableIntStateOf(200)
            }

            Box(
                Modifier
                    .height(200.dp)
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.primaryContainer)
                    .onGloballyPositioned {
                        containerWidth = it.size.width
                        containerHeight = it.size.height
                    }) {
                // The bounds start at zero, so the desktop origin is always inside the span. For
                // example, a single monitor at 1920..3840 still gives a horizontal span of
                // 0..3840, leaving empty space on the left.
                var minLeft = 0
                var minTop = 0
                var maxRight = 0
                var maxBottom = 0
                monitorList.forEach {
                    if (it.rc.left < minLeft) {
                        minLeft = it.rc.left
                    }
                    if (it.rc.top < minTop) {
                        minTop = it.rc.top
                    }
                    if (it.rc.right > maxRight) {
                        maxRight = it.rc.right
                    }
                    if (it.rc.bottom > maxBottom) {
                        maxBottom = it.rc.bottom
                    }
                }
                // Ten pixels of margin on each side. One of the two paddings is recomputed below
                // to center the layout on the axis that has room to spare.
                var horizontalPadding = 10
                var verticalPadding = 10
                var realBoxWidth = containerWidth - horizontalPadding * 2
                var realBoxHeight = containerHeight - verticalPadding * 2
                // Fit the whole desktop layout into the container, keeping its aspect ratio and centering it
                if ((maxRight - minLeft).toDouble() / (maxBottom - minTop).toDouble() <
                    realBoxWidth.toDouble() / realBoxHeight.toDouble()
                ) {
                    // The desktop is proportionally narrower than the area, so its width is shrunk
                    // to match the full height. For example, a 1080x1920 portrait desktop in a
                    // 280x180 area gives a width of 1080/1920*180 = 101 and a horizontal padding
                    // of (300-101)/2 = 99.
                    realBoxWidth =
                        ((maxRight - minLeft).toDouble() / (maxBottom - minTop).toDouble() * realBoxHeight).toInt()
                    horizontalPadding = (containerWidth - realBoxWidth) / 2
                } else {
                    // The desktop is proportionally wider, so its height is shrunk to match the
                    // full width. For example, 1920x1080 in 280x180 gives a height of
                    // 1080/1920*280 = 157, after truncation by toInt, and a vertical padding of
                    // (200-157)/2 = 21.
                    realBoxHeight =
                        ((maxBottom - minTop).toDouble() / (maxRight - minLeft).toDouble() * realBoxWidth).toInt()
                    verticalPadding = (containerHeight - realBoxHeight) / 2
                }
                monitorList.forEach {
                    // Each edge becomes its fraction of the desktop span, times the fitted size,
                    // plus the padding, in pixels. For example, a right edge at 1920 in a 0..3840
                    // span with width 280 lands at 0.5*280+10 = 150.
                    val left =
                        ((it.rc.left - minLeft).toDouble() / (maxRight - minLeft).toDouble()) * realBoxWidth + horizontalPadding
                    val right =
                        ((it.rc.right - minLeft).toDouble() / (maxRight - minLeft).toDouble()) * realBoxWidth + horizontalPadding
                    val top =
                        ((it.rc.top - minTop).toDouble() / (maxBottom - minTop).toDouble()) * realBoxHeight + verticalPadding
                    val bottom =
                        ((it.rc.bottom - minTop).toDouble() / (maxBottom - minTop).toDouble()) * realBoxHeight + verticalPadding
                    // Offset, width and height take Dp, so the pixel values go through the current
                    // density. Offset positions each monitor relative to the preview Box's
                    // top-left corner.
                    val mod = Modifier.offset(
                        with(LocalDensity.current) { left.toFloat().toDp() },
                        with(LocalDensity.current) { top.toFloat().toDp() })
                        .width(with(LocalDensity.current) { (right - left).toFloat().toDp() })
                        .height(with(LocalDensity.current) { (bottom - top).toFloat().toDp() })
                        .clip(RoundedCornerShape(5.dp))
                        .border(
                            1.dp,
                            MaterialTheme.colorScheme.primary,
                            RoundedCornerShape(5.dp)
                        )
                        .background(
                            if (it.index == currentMonitorIndex) {
                                // The current monitor is filled with the primary color. Its label
                                // switches to onPrimary below so it stays readable.
                                MaterialTheme.colorScheme.primary
                            } else {
                                Color.Transparent
                            }
                        )
                        .clickable {
                            // Ask the peer to switch to the clicked display
                            if (currentMonitorIndex != it.index) {
                                // Clicking the monitor already shown sends nothing, and so does
                                // clicking when no client exists. The last byte is the monitor
                                // index; toByte keeps only its low 8 bits.
                                MoApplication.peerConnectionClient?.let { client ->
                                    client.sendToMBusChannel(
                                        byteArrayOf(
                                            PeerConnectionClient.RTC_RQ_DESKTOP_SCREEN,
                                            PeerConnectionClient.RTC_RQ_DESKTOP_SCREEN_SWITCH_MONITOR,
                                            it.index.toByte()
                                        )
                                    )
                                }
                            }

                        }
                    Box(modifier = mod, contentAlignment = Alignment.TopStart) {

                        // Only virtual monitors get a remove button, in their top-right corner
                        // above the centered label.
                        if (it.isVirtualMonitor) {
                            IconButton(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(0.dp)
                                    .size(18.dp),
                                onClick = {
                                    MoApplication.peerConnectionClient?.let {
                                        // The callback runs before the message and only when a
                                        // client exists. The message carries just the REMOVE
                                        // action, with no monitor index.
                                        onMonitorRemove()
                                        it.sendToMBusChannel(byteArrayOf(PeerConnectionClient.RTC_RQ_DEVICE, PeerConnectionClient.RTC_RQ_DEVICES_DISPLAY, DISPLAY_ACTION_REMOVE))
                                    }
                                }) {
                                Icon(
                                    painter = painterResource(id = R.drawable.ic_baseline_close_24),
                                    contentDescription = "remove virtual monitor",
                                )
                            }
                        }

                        // Labels are one-based, so index 0 is shown as "1".
                        Text(
                            it.index.inc().toString(),
                            modifier = Modifier.align(Alignment.Center),
                            color = if (it.index == currentMonitorIndex) {
                                MaterialTheme.colorScheme.onPrimary
                            } else {
                                MaterialTheme.colorScheme.primary
                            }
                        )
                    }
                }
            }
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top)
            {
                // Like removal, the add callback fires only when a client exists, just before the
                // ADD request is sent.
                ElevatedButton(onClick = {
                    MoApplication.peerConnectionClient?.let {
                        onMonitorAdd()
                        it.sendToMBusChannel(byteArrayOf(PeerConnectionClient.RTC_RQ_DEVICE, PeerConnectionClient.RTC_RQ_DEVICES_DISPLAY, DISPLAY_ACTION_ADD))
                    }
                }) {
                    Icon(
                        painter = painterResource(R.drawable.monitor_plus_white_png),
                        contentDescription = "add virtual monitor",
                        modifier = Modifier.size(24.dp)
                    )
                    Spacer(modifier = Modifier.size(8.dp))
                    Text(text = stringResource(id = R.string.add_virtual_monitor))
                }
            }
        }
    }
}


@Preview(device = Devices.PIXEL_C)
@Composable
fun VirtualScreenManagementPreView() {
    PCRemoteAndroidTheme {
    }
}
