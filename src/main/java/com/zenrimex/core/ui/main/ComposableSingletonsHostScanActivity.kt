/*
 * Holds one shared instance of each composable lambda the host scan screen passes into slots:
 * titles, icons, button labels, dialog texts and two sample renderings of HostScanScreen. Each
 * value is built once when the object is first used, so a caller that hands the same property to a
 * slot on every recomposition passes an identical lambda each time. Most texts read string
 * resources through stringResource, so the lambdas only work when invoked inside composition. The
 * last four values form pairs: a screen filled with fixed sample hosts, and a wrapper that draws
 * that screen inside a full-size Surface.
 */
package com.zenrimex.core.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenrimex.core.R
import com.zenrimex.core.data.model.ConnectState

internal object `ComposableSingletons$HostScanActivityKt` {

    /**
     * The title style copies titleLarge and changes only the weight to SemiBold, so size and
     * spacing still follow the current MaterialTheme.
     */
    internal val hostsTitleText: @Composable () -> Unit =
        {
            Text(
                text = stringResource(R.string.hosts),
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.SemiBold),
            )
        }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and the resource description is what
     * accessibility services announce for the back control.
     */
    internal val backIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.back),
            )
        }

    /**
     * An empty body for slots that require content but should show nothing.
     */
    internal val emptyContent: @Composable () -> Unit = { }

    /**
     * The RowScope receiver lets this empty body fit slots typed as row content, such as button
     * contents.
     */
    internal val emptyRowContent: @Composable RowScope.() -> Unit =
        {
        }

    internal val grantPermissionText: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.grant_permission))
        }

    /**
     * The Boolean is the target state handed in by the animated container, so each frame draws
     * from its own value rather than outer state: true shows a 16 dp spinner with a 2 dp stroke,
     * false shows the connect-by-ID label.
     */
    internal val connectByIdContent: @Composable AnimatedContentScope.(Boolean) -> Unit =
        { isConnectingByID ->
            if (isConnectingByID) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                )
            } else {
                Text(text = stringResource(R.string.connect_by_id))
            }
        }

    internal val notificationTitleText: @Composable () -> Unit =
        {
            Text(text = stringResource(R.string.notification_title))
        }

    internal val notificationContentText: @Composable () -> Unit =
        {
            Text(text = stringResource(R.string.notification_content))
        }

    /**
     * Draws the same button_ok text as bluetoothOkText below, but as a separate lambda instance.
     */
    internal val notificationOkText: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.button_ok))
        }

    internal val bluetoothTitleText: @Composable () -> Unit =
        {
            Text(text = stringResource(R.string.bluetooth))
        }

    internal val bluetoothOkText: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.button_ok))
        }

    internal val requirePasswordText: @Composable () -> Unit =
        {
            Text(text = stringResource(R.string.require_psw))
        }

    internal val sendText: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.send))
        }

    internal val disconnectText: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.disconnect))
        }

    internal val promptPasswordText: @Composable () -> Unit =
        {
            Text(text = stringResource(R.string.prompt_password))
        }

    /**
     * Same type and empty body as emptyContent, yet a distinct instance, so the two are not equal
     * by reference.
     */
    internal val otherEmptyContent: @Composable () -> Unit = { }

    /**
     * ColumnScope receiver, for slots that expect column content.
     */
    internal val emptyColumnContent: @Composable ColumnScope.() -> Unit =
        {
        }

    /**
     * The icon has a null description because the following text already names the action; the
     * layout is an 18 dp icon, a 4 dp gap, then the label.
     */
    internal val recheckButtonContent: @Composable RowScope.() -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            Spacer(modifier = Modifier.size(4.dp))
            Text(text = stringResource(R.string.recheck))
        }

    /**
     * Same 18 dp icon, 4 dp gap and label layout as recheckButtonContent, with the settings icon
     * and the go text.
     */
    internal val goButtonContent: @Composable RowScope.() -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Settings,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            Spacer(modifier = Modifier.size(4.dp))
            Text(text = stringResource(R.string.go))
        }

    /**
     * Arguments are positional, so reordering HostScanScreen's parameters would silently shift
     * these values wherever adjacent types match, as with the runs of Booleans. The sample has
     * three local hosts in Connected, Connecting and Failed, and four remote hosts in Connecting,
     * RequirePsw, Authenticated and Disconnected; every trailing callback is an empty lambda, so
     * taps do nothing.
     */
    internal val hostScanScreenPreview: @Composable () -> Unit =
        {
            HostScanScreen(
                ConnectionTypes.WiFi,
                false,
                false,
                listOf(
                    previewLocalHostForScan(
                        "Office PC",
                        "192.168.1.10",
                        ConnectState.Connected,
                    ),
                    previewLocalHostForScan(
                        "Studio",
                        "10.0.0.24",
                        ConnectState.Connecting,
                    ),
                    previewLocalHostForScan(
                        "Living Room",
                        "192.168.1.66",
                        ConnectState.Failed,
                    ),
                ),
                false,
                listOf(
                    previewRemoteHostForScan(
                        "Cloud Rig",
                        12,
                        ConnectState.Connecting,
                    ),
                    previewRemoteHostForScan(
                        "Laptop",
                        18,
                        ConnectState.RequirePsw,
                    ),
                    previewRemoteHostForScan(
                        "Workstation",
                        7,
                        ConnectState.Authenticated,
                    ),
                    previewRemoteHostForScan(
                        "Home PC",
                        600,
                        ConnectState.Disconnected,
                    ),
                ),
                true,
                false,
                true,
                emptyList(),
                false,
                false,
                "",
                null,
                false,
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
            )
        }

    /**
     * The full-size Surface supplies the theme's background and content colour behind the screen;
     * hostScanScreenPreview is only read when this lambda runs, so declaration order inside the
     * object does not matter.
     */
    internal val hostScanScreenPreviewOnSurface: @Composable () -> Unit =
        {
            Surface(
                modifier = Modifier.fillMaxSize(),
                content = hostScanScreenPreview,
            )
        }

    /**
     * Differs from hostScanScreenPreview in passing true for the second and third arguments,
     * keeping only two local hosts, and including a remote host in TargetHostNotFound, so the
     * not-found branch has data to draw.
     */
    internal val hostScanScreenNotFoundPreview: @Composable () -> Unit =
        {
            HostScanScreen(
                ConnectionTypes.WiFi,
                true,
                true,
                listOf(
                    previewLocalHostForScan(
                        "Office PC",
                        "192.168.1.10",
                        ConnectState.Connected,
                    ),
                    previewLocalHostForScan(
                        "Studio",
                        "10.0.0.24",
                        ConnectState.Connecting,
                    ),
                ),
                false,
                listOf(
                    previewRemoteHostForScan(
                        "Cloud Rig",
                        8,
                        ConnectState.Connecting,
                    ),
                    previewRemoteHostForScan(
                        "Home PC",
                        900,
                        ConnectState.Disconnected,
                    ),
                    previewRemoteHostForScan(
                        "Spare PC",
                        3600,
                        ConnectState.TargetHostNotFound,
                    ),
                ),
                true,
                false,
                true,
                emptyList(),
                false,
                false,
                "",
                null,
                false,
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
            )
        }

    /**
     * Wraps the not-found sample the same way hostScanScreenPreviewOnSurface wraps the first
     * sample.
     */
    internal val hostScanScreenNotFoundPreviewOnSurface: @Composable () -> Unit =
        {
            Surface(
                modifier = Modifier.fillMaxSize(),
                content = hostScanScreenNotFoundPreview,
            )
        }
}
