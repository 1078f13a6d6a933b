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
     * Each val holds one lambda instance, created when the object first initializes and kept for
     * the life of the process, so callers pass the same instance on every recomposition.
     */
    internal val `lambda$80975086`: @Composable () -> Unit = {
        FileExplorerScreen()
    }


    /**
     * fillMaxSize makes the surface background cover the whole window rather than only the area
     * the screen content happens to occupy.
     */
    internal val `lambda$633942761`: @Composable () -> Unit = {
        Surface(
            modifier = Modifier.fillMaxSize(),
            content = `lambda$80975086`,
        )
    }


    /**
     * This is the outermost layer, so the theme wraps both the Surface and the screen and both
     * pick up its colours and typography.
     */
    internal val `lambda$_539879061`: @Composable () -> Unit = {
        PCRemoteAndroidTheme(content = `lambda$633942761`)
    }


    /**
     * The RowScope receiver matches slots that take row content, such as button labels, so it
     * cannot be swapped for one of the plain () -> Unit text lambdas.
     */
    internal val `lambda$423768493`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.button_ok))
    }


    internal val `lambda$_890061393`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.cancel))
    }


    internal val `lambda$_1473345484`: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.delete))
    }


    internal val `lambda$_1024976732`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.button_ok))
    }


    internal val `lambda$_895112154`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.cancel))
    }


    internal val `lambda$1209592171`: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.mc_rename))
    }


    internal val `lambda$548645629`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.subscribe_now))
    }


    internal val `lambda$_1175962693`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.cancel))
    }


    internal val `lambda$_404690666`: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.subscribe))
    }


    internal val `lambda$1442767797`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Menu,
            contentDescription = stringResource(id = R.string.more),
        )
    }


    internal val `lambda$_1844162429`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.List,
            contentDescription = "Switch to list",
        )
    }


    internal val `lambda$_295692020`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.baseline_apps_24),
            contentDescription = "Switch to grid",
        )
    }


    internal val `lambda$_594743448`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.baseline_file_upload_24),
            contentDescription = stringResource(id = R.string.upload),
        )
    }


    internal val `lambda$1384530783`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.baseline_import_export_24),
            contentDescription = stringResource(id = R.string.transfer_list),
        )
    }


    internal val `lambda$1230757728`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = stringResource(id = R.string.mc_title_refresh),
        )
    }


    internal val `lambda$1076984673`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ExitToApp,
            contentDescription = stringResource(id = R.string.exit),
        )
    }


    /**
     * The AnimatedVisibilityScope receiver lets this lambda be passed directly as the
     * AnimatedVisibility content below.
     */
    internal val `lambda$1690490741`: @Composable AnimatedVisibilityScope.() -> Unit = {
        BannerAdView()
    }


    /**
     * The elvis operator binds tighter than &&, so this reads as (isAuthenticated ?: false) &&
     * !isPremium. With no connected host the banner stays hidden, and premium users never see it.
     */
    internal val `lambda$_2104847027`: @Composable () -> Unit = {
        AnimatedVisibility(
            visible = MoApplication.connectedHost?.isAuthenticated()
                ?: false && !MoApplication.user.isPremium,
            content = `lambda$1690490741`,
        )
    }


    internal val `lambda$_1606147018`: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.create_shortcut))
    }


    /**
     * A null contentDescription marks the icon as decorative for accessibility services, so the
     * text lambda paired with it must carry the meaning.
     */
    internal val `lambda$515405305`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Favorite,
            contentDescription = null,
        )
    }


    internal val `lambda$1477516717`: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.open_on_pc))
    }


    internal val `lambda$179833520`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Share,
            contentDescription = null,
        )
    }


    internal val `lambda$341079980`: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.mc_contextmenu_dld))
    }


    internal val `lambda$_822523409`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.baseline_download_24),
            contentDescription = null,
        )
    }


    internal val `lambda$_1626361647`: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.mc_contextmenu_del))
    }


    internal val `lambda$1665592020`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = null,
        )
    }


    internal val `lambda$_1341619832`: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.mc_contextmenu_rename))
    }


    internal val `lambda$1129924299`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_mode_edit_black_24px),
            contentDescription = null,
        )
    }


    internal val `lambda$_869720146`: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.mc_contextmenu_proper))
    }


    internal val `lambda$2127563953`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Info,
            contentDescription = null,
        )
    }


    internal val `lambda$_1233529535`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.MoreVert,
            contentDescription = stringResource(id = R.string.more),
        )
    }


    internal val `lambda$264613470`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.MoreVert,
            contentDescription = stringResource(id = R.string.more),
        )
    }


    /**
     * This one passes a preview view model, so the screen renders with sample state instead of the
     * default it gets in the lambda above.
     */
    internal val `lambda$_1978433265`: @Composable () -> Unit = {
        FileExplorerScreen(getPreviewFileExplorerViewModel())
    }


    /**
     * This is the same as the previous preview but backed by the folders and files preview model.
     */
    internal val `lambda$_1044912415`: @Composable () -> Unit = {
        FileExplorerScreen(getPreviewFoldersFilesViewModel())
    }
}
