/*
 * Holds fixed composable lambdas for the file explorer: the themed full-screen entry point, dialog
 * button and title labels, toolbar and context-menu icons and labels, a banner bar and two preview
 * screens. Each property is created once with the object, so every caller that passes it as a
 * content slot hands Compose the same lambda instance on each recomposition. The entry lambdas
 * nest: themedFileExplorerScreen applies the theme around fileExplorerScreenOnSurface, which puts
 * fileExplorerScreen on a full-size Surface. Label and icon lambdas read string and drawable
 * resources only when they run, so they follow the current locale and configuration.
 */
package com.zenrimex.core.ui.mycomputer

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.zenrimex.core.BannerAdView
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.ui.main.FileExplorerScreen
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme

// Shared composable lambdas used by the file explorer screens.
object `ComposableSingletons$FileExplorerActivityKt` {

    /**
     * Innermost layer of the entry chain; calls FileExplorerScreen with no arguments, unlike the
     * two preview lambdas at the end.
     */
    internal val fileExplorerScreen: @Composable () -> Unit = {
        FileExplorerScreen()
    }


    /**
     * Reads fileExplorerScreen only when this lambda runs, so the order in which the object's
     * properties are declared does not affect the result.
     */
    internal val fileExplorerScreenOnSurface: @Composable () -> Unit = {
        Surface(
            modifier = Modifier.fillMaxSize(),
            content = fileExplorerScreen,
        )
    }


    /**
     * Outermost layer: theme, then a Surface that fills all available space, then the screen.
     */
    internal val themedFileExplorerScreen: @Composable () -> Unit = {
        PCRemoteAndroidTheme(content = fileExplorerScreenOnSurface)
    }


    /**
     * The RowScope receiver lets this lambda fill slots whose content runs inside a Row, such as
     * button content; the title lambdas below have no receiver.
     */
    internal val deleteOkText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.button_ok))
    }


    internal val deleteCancelText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.cancel))
    }


    /**
     * Shows the delete string here; the context-menu entry further down uses a different string
     * resource.
     */
    internal val deleteTitleText: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.delete))
    }


    /**
     * Shows the same button_ok string as deleteOkText but is a separate instance.
     */
    internal val renameOkText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.button_ok))
    }


    internal val renameCancelText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.cancel))
    }


    internal val renameTitleText: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.mc_rename))
    }


    /**
     * The subscribe dialog pairs this label with subscribeCancelText and subscribeTitleText,
     * following the same three-part pattern as the delete and rename dialogs.
     */
    internal val subscribeNowText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.subscribe_now))
    }


    internal val subscribeCancelText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.cancel))
    }


    internal val subscribeTitleText: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.subscribe))
    }


    /**
     * Uses the more string as its description, the same text the MoreVert icons below use.
     */
    internal val menuIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Menu,
            contentDescription = stringResource(id = R.string.more),
        )
    }


    /**
     * The description is a literal string rather than a resource, so it does not change with the
     * locale.
     */
    internal val listIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.List,
            contentDescription = "Switch to list",
        )
    }


    /**
     * Draws from a drawable resource through painterResource instead of a built-in vector icon.
     */
    internal val gridIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.baseline_apps_24),
            contentDescription = "Switch to grid",
        )
    }


    internal val uploadIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.baseline_file_upload_24),
            contentDescription = stringResource(id = R.string.upload),
        )
    }


    internal val transferListIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.baseline_import_export_24),
            contentDescription = stringResource(id = R.string.transfer_list),
        )
    }


    internal val refreshIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = stringResource(id = R.string.mc_title_refresh),
        )
    }


    internal val exitIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ExitToApp,
            contentDescription = stringResource(id = R.string.exit),
        )
    }


    /**
     * The AnimatedVisibilityScope receiver matches the content slot of AnimatedVisibility, which
     * is the only place this file passes it.
     */
    internal val bannerAd: @Composable AnimatedVisibilityScope.() -> Unit = {
        BannerAdView()
    }


    /**
     * Elvis binds tighter than &&, so this reads as (authenticated ?: false) && not premium; with
     * no connected host the left side is false and the banner stays hidden, and an authenticated
     * host with a premium user also gives false. Changes in visible animate the banner in or out.
     */
    internal val bannerBottomBar: @Composable () -> Unit = {
        AnimatedVisibility(
            visible = MoApplication.connectedHost?.isAuthenticated()
                ?: false && !MoApplication.user.isPremium,
            content = bannerAd,
        )
    }


    internal val createShortcutText: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.create_shortcut))
    }


    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it;
     * the text lambda next to it carries the label.
     */
    internal val createShortcutIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Favorite,
            contentDescription = null,
        )
    }


    internal val openOnPcText: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.open_on_pc))
    }


    internal val openOnPcIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Share,
            contentDescription = null,
        )
    }


    /**
     * Download, delete, rename and properties each come as a text lambda followed by an icon
     * lambda, all of whose icons pass a null description.
     */
    internal val downloadText: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.mc_contextmenu_dld))
    }


    internal val downloadIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.baseline_download_24),
            contentDescription = null,
        )
    }


    internal val deleteMenuText: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.mc_contextmenu_del))
    }


    internal val deleteMenuIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = null,
        )
    }


    internal val renameMenuText: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.mc_contextmenu_rename))
    }


    internal val renameMenuIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_mode_edit_black_24px),
            contentDescription = null,
        )
    }


    internal val propertiesText: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.mc_contextmenu_proper))
    }


    internal val propertiesIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Info,
            contentDescription = null,
        )
    }


    internal val moreIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.MoreVert,
            contentDescription = stringResource(id = R.string.more),
        )
    }


    /**
     * Same icon and description as moreIcon, held as a separate instance.
     */
    internal val otherMoreIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.MoreVert,
            contentDescription = stringResource(id = R.string.more),
        )
    }


    /**
     * Passes the result of getPreviewFileExplorerViewModel into FileExplorerScreen rather than
     * using its no-argument form.
     */
    internal val fileExplorerScreenPreview: @Composable () -> Unit = {
        FileExplorerScreen(getPreviewFileExplorerViewModel())
    }


    /**
     * Same screen as above, fed instead by getPreviewFoldersFilesViewModel.
     */
    internal val foldersFilesPreview: @Composable () -> Unit = {
        FileExplorerScreen(getPreviewFoldersFilesViewModel())
    }
}
