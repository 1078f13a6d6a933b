/*
 * Holds composable lambdas that are built once, each with a fixed key and tracking turned off, so
 * every caller reuses the same stored instance instead of rebuilding the lambda on each
 * composition. None of them captures outside state, which is what lets one shared instance serve
 * every call site. Two supply small pieces of content: an error-tinted remove icon and an
 * icon-and-label row for adding a virtual monitor. The other two render
 * VirtualScreenManagementSheet with a fixed three-monitor list and callbacks that do nothing.
 */
package com.zenrimex.core.ui.main.rd

import android.graphics.Rect
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zenrimex.core.R
import com.zenrimex.core.ui.main.DesktopViewModel.MonitorMeta

object ComposableSingletonsVirtualScreenManagementViewKt {
    /**
     * The icon takes its tint from the current MaterialTheme error color, so it follows whatever
     * color scheme is active.
     */
    internal val removeIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 789239128,
        tracked = false,
        block = @Composable {
            Icon(
                imageVector = Icons.Default.RemoveCircleOutline,
                contentDescription = stringResource(R.string.remove),
                tint = MaterialTheme.colorScheme.error,
            )
        },
    ) as Function2<Composer, Int, Unit>

    /**
     * This is a RowScope extension, so the type is Function3 with the receiver first; the same
     * string resource serves as the icon's description and as the visible label.
     */
    internal val addVirtualMonitorContent: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 953152960,
        tracked = false,
        block = @Composable fun RowScope.() {
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = stringResource(R.string.add_virtual_monitor),
            )
            // Keeps 8 dp between the icon and the label in the row.
            Spacer(modifier = Modifier.width(8.dp))
            Text(text = stringResource(R.string.add_virtual_monitor))
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val sheetPreview: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 2052233785,
        tracked = false,
        block = @Composable {
            // Sample layout: monitor 0 spans 0 to 100 on both axes, monitor 1 sits 20 units to its
            // right (120 to 220), and monitor 2 lies 20 units below both, spanning 0 to 220 wide
            // and 120 to 200 high; currentMonitorIndex 0 selects the first entry.
            val monitorMetas =
                listOf<MonitorMeta>(MonitorMeta(0, false, Rect(0, 0, 100, 100)), MonitorMeta(1, true, Rect(120, 0, 220, 100)), MonitorMeta(2, true, Rect(0, 120, 220, 200)))
            VirtualScreenManagementSheet(
                onMonitorAdd = {},
                currentMonitorIndex = 0,
                monitorList = monitorMetas,
                onMonitorRemove = {},
                onDismissRequest = {},
            )
        },
    ) as Function2<Composer, Int, Unit>

    /**
     * Renders the same sample list and no-op callbacks as sheetPreview, under its own key.
     */
    internal val otherSheetPreview: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -167824541,
        tracked = false,
        block = @Composable {
            val monitorMetas =
                listOf<MonitorMeta>(MonitorMeta(0, false, Rect(0, 0, 100, 100)), MonitorMeta(1, true, Rect(120, 0, 220, 100)), MonitorMeta(2, true, Rect(0, 120, 220, 200)))
            VirtualScreenManagementSheet(
                onMonitorAdd = {},
                currentMonitorIndex = 0,
                monitorList = monitorMetas,
                onMonitorRemove = {},
                onDismissRequest = {},
            )
        },
    ) as Function2<Composer, Int, Unit>
}
