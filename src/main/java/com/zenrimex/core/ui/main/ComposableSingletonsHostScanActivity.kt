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

/**
 * Holds composable lambdas that capture nothing, so each one is created once and every caller
 * shares the same instance. Passing an identical instance on each recomposition keeps that
 * parameter equal, so Compose can skip work for it.
 */
internal object `ComposableSingletons$HostScanActivityKt` {

    /**
     * Title text that reuses the theme's titleLarge style, changing only the weight to SemiBold.
     */
    internal val `lambda$-1116835551`: @Composable () -> Unit =
        {
            Text(
                text = stringResource(R.string.hosts),
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.SemiBold),
            )
        }

    internal val `lambda$969450625`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.back),
            )
        }

    /**
     * An empty slot that renders nothing, shared by every caller that passes it.
     */
    internal val `lambda$-1231206362`: @Composable () -> Unit = { }

    internal val `lambda$-1320564394`: @Composable RowScope.() -> Unit =
        {
        }

    internal val `lambda$-831041836`: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.grant_permission))
        }

    /**
     * The Boolean is the AnimatedContent target state. When it is true, a spinner replaces the
     * connect-by-ID label. When it is false, the label comes back, animated by the enclosing
     * AnimatedContent.
     */
    internal val `lambda$-638657560`: @Composable AnimatedContentScope.(Boolean) -> Unit =
        { isConnectingByID ->
            if (isConnectingByID) {
                // A 16dp spinner with a 2dp stroke stays small enough to sit where one line of
                // label text was.
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                )
            } else {
                Text(text = stringResource(R.string.connect_by_id))
            }
        }

    internal val `lambda$454062887`: @Composable () -> Unit =
        {
            Text(text = stringResource(R.string.notification_title))
        }

    internal val `lambda$1402552616`: @Composable () -> Unit =
        {
            Text(text = stringResource(R.string.notification_content))
        }

    internal val `lambda$-458464096`: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.button_ok))
        }

    internal val `lambda$1399375824`: @Composable () -> Unit =
        {
            Text(text = stringResource(R.string.bluetooth))
        }

    internal val `lambda$634273545`: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.button_ok))
        }

    internal val `lambda$1635824552`: @Composable () -> Unit =
        {
            Text(text = stringResource(R.string.require_psw))
        }

    internal val `lambda$444270049`: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.send))
        }

    internal val `lambda$1306103651`: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.disconnect))
        }

    internal val `lambda$359196829`: @Composable () -> Unit =
        {
            Text(text = stringResource(R.string.prompt_password))
        }

    /**
     * An empty slot that renders nothing, shared by every caller that passes it.
     */
    internal val `lambda$2135961036`: @Composable () -> Unit = { }

    internal val `lambda$467118078`: @Composable ColumnScope.() -> Unit =
        {
        }

    /**
     * The icon's contentDescription is null because the adjacent text already labels the button,
     * so screen readers announce it only once. The 4dp spacer separates the 18dp icon from the
     * text.
     */
    internal val `lambda$-351533225`: @Composable RowScope.() -> Unit =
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
     * Same icon, spacer and label layout as the recheck button, with the settings icon and the go
     * label.
     */
    internal val `lambda$517044942`: @Composable RowScope.() -> Unit =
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
     * Preview content with fixed sample hosts. All arguments are positional, so they depend on
     * HostScanScreen's parameter order. If two Boolean or lambda parameters there are reordered,
     * this still compiles but binds the values to the wrong parameters. The trailing empty lambdas
     * make every callback a no-op.
     */
    internal val `lambda$-1961577736`: @Composable () -> Unit =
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
     * Surface fills the screen and paints the theme's surface colour behind the preview, because
     * HostScanScreen alone would draw on a bare canvas.
     */
    internal val `lambda$-816908579`: @Composable () -> Unit =
        {
            Surface(
                modifier = Modifier.fillMaxSize(),
                content = `lambda$-1961577736`,
            )
        }

    /**
     * Same screen as the preview above, but with the second and third Boolean arguments set to
     * true. The remote list also includes a TargetHostNotFound entry, so that state can be checked
     * visually.
     */
    internal val `lambda$-1279092338`: @Composable () -> Unit =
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
     * Same full-screen Surface wrapper, applied to the second preview.
     */
    internal val `lambda$129917683`: @Composable () -> Unit =
        {
            Surface(
                modifier = Modifier.fillMaxSize(),
                content = `lambda$-1279092338`,
            )
        }
}
