/*
 * Supplies small stateless composables for a layouts screen: text labels, bare icons,
 * icon-and-label rows, and icon-spacer-text contents for buttons. Text is always looked up through
 * stringResource and images through painterResource or a Material icon vector, so strings follow
 * the current locale and colors follow MaterialTheme at the call site. Functions with a RowScope
 * receiver never touch the receiver; it only limits them to a Row-based content slot such as a
 * Button's content lambda. None take parameters, so each call emits the same nodes.
 */
package com.zenrimex.core.ui.main

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.zenrimex.core.R

/**
 * Emits only a Text of new_landscape_layout, so its style and color come from the surrounding
 * LocalTextStyle and content color.
 */
@Composable
fun NewLandscapeLayoutLabel() {
    Text(stringResource(R.string.new_landscape_layout))
}

/**
 * contentDescription is null, so accessibility services skip the icon and a nearby label must
 * carry its meaning.
 */
@Composable
fun LandscapeLockIcon() {
    Icon(
        painter = painterResource(R.drawable.baseline_screen_lock_landscape_24),
        contentDescription = null,
    )
}

@Composable
fun NewPortraitLayoutLabel() {
    Text(stringResource(R.string.new_portrait_layout))
}

@Composable
fun PortraitLockIcon() {
    // Calls the same material3 Icon as the import above, with the painter passed positionally.
    androidx.compose.material3.Icon(
        painterResource(R.drawable.baseline_screen_lock_portrait_24),
        contentDescription = null
    )
}

@Composable
fun InstallLayoutLabel() {
    Text(stringResource(R.string.install_layout))
}

@Composable
fun FileUploadIcon() {
    Icon(
        painter = painterResource(R.drawable.baseline_file_upload_24),
        contentDescription = null,
    )
}

/**
 * Builds a compact accented label: a 16dp icon, a 6dp gap, then text, both tinted with
 * colorScheme.primary so they read as one unit. CenterVertically centers the icon against the
 * labelLarge text line instead of top-aligning it. The 14dp by 8dp padding is applied to the Row
 * itself, so it adds to whatever space the caller reserves.
 */
@Composable
fun LandscapeLayoutRow() {
    androidx.compose.foundation.layout.Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        androidx.compose.material3.Icon(
            painter = painterResource(R.drawable.baseline_screen_lock_landscape_24),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(6.dp))
        androidx.compose.material3.Text(
            text = stringResource(R.string.new_landscape_layout),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge
        )
    }
}

/**
 * Same structure and measurements as LandscapeLayoutRow, differing only in the portrait lock
 * drawable and the new_portrait_layout string.
 */
@Composable
fun PortraitLayoutRow() {
    androidx.compose.foundation.layout.Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        androidx.compose.material3.Icon(
            painter = painterResource(R.drawable.baseline_screen_lock_portrait_24),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(6.dp))
        androidx.compose.material3.Text(
            text = stringResource(R.string.new_portrait_layout),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge
        )
    }
}

/**
 * The RowScope receiver is unused in the body, but callers must still be inside a Row content
 * lambda, such as a Button slot.
 */
@Composable
fun androidx.compose.foundation.layout.RowScope.CancelButtonLabel1() {
    Text(stringResource(R.string.cancel))
}

@Composable
fun androidx.compose.foundation.layout.RowScope.OkButtonLabel1() {
    Text(stringResource(R.string.button_ok))
}

/**
 * Has no receiver, so it fits any composable slot, for example a dialog's text slot.
 */
@Composable
fun MsgErrorText1() {
    androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(R.string.msg_error))
}

@Composable
fun androidx.compose.foundation.layout.RowScope.CancelButtonLabel2() {
    Text(stringResource(R.string.cancel))
}

@Composable
fun androidx.compose.foundation.layout.RowScope.SubscribeButtonLabel() {
    Text(stringResource(R.string.subscribe))
}

@Composable
fun MsgErrorText2() {
    Text(text = stringResource(R.string.msg_error))
}

@Composable
fun androidx.compose.foundation.layout.RowScope.OkButtonLabel2() {
    Text(stringResource(R.string.button_ok))
}

@Composable
fun DownloadLabel() {
    Text(stringResource(R.string.download))
}

@Composable
fun androidx.compose.foundation.layout.RowScope.OkButtonLabel5() {
    Text(stringResource(R.string.button_ok))
}

@Composable
fun androidx.compose.foundation.layout.RowScope.CancelButtonLabel5() {
    Text(stringResource(R.string.cancel))
}

@Composable
fun DeleteLabel() {
    Text(stringResource(R.string.delete))
}

/**
 * Plain Text of delete_layout_confirm with the default style.
 */
@Composable
fun DeleteLayoutConfirmText() {
    Text(text = stringResource(R.string.delete_layout_confirm))
}

@Composable
fun androidx.compose.foundation.layout.RowScope.OkButtonLabel6() {
    Text(stringResource(R.string.button_ok))
}

@Composable
fun androidx.compose.foundation.layout.RowScope.CancelButtonLabel6() {
    Text(stringResource(R.string.cancel))
}

/**
 * Icon, an 8dp Spacer, then Text are placed in order within the caller's Row, and the Row's
 * arrangement decides spacing outside this group. The icon carries a fixed contentDescription
 * string, while the visible text comes from resources.
 */
@Composable
fun androidx.compose.foundation.layout.RowScope.UploadButtonContent() {
    Icon(
        painterResource(R.drawable.outline_cloud_upload_24),
        contentDescription = "upload"
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(stringResource(R.string.upload))
}

@Composable
fun androidx.compose.foundation.layout.RowScope.EditButtonContent() {
    // Uses the Material Edit vector rather than a drawable resource, with the same 8dp gap.
    Icon(Icons.Default.Edit, contentDescription = "edit")
    Spacer(modifier = Modifier.width(8.dp))
    Text(stringResource(R.string.edit))
}

@Composable
fun androidx.compose.foundation.layout.RowScope.DownloadButtonContent() {
    Icon(
        painterResource(R.drawable.outline_cloud_download_24),
        contentDescription = "download"
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(stringResource(R.string.download))
}

/**
 * The contentDescription "remove" differs from the visible text, which comes from the delete
 * string.
 */
@Composable
fun androidx.compose.foundation.layout.RowScope.DeleteButtonContent() {
    Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = "remove"
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(stringResource(R.string.delete))
}

@Composable
fun androidx.compose.foundation.layout.RowScope.ShareButtonContent() {
    Icon(
        imageVector = Icons.Default.Share,
        contentDescription = "share"
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(stringResource(R.string.share_short))
}

/**
 * The gap here is 6dp, narrower than the 8dp used by the other button contents.
 */
@Composable
fun androidx.compose.foundation.layout.RowScope.OpenButtonContent() {
    Icon(
        imageVector = Icons.Default.PlayArrow,
        contentDescription = "open"
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text(stringResource(R.string.mc_contextmenu_open))
}

/**
 * Text only, so any icon or spacing must come from the caller's Row.
 */
@Composable
fun androidx.compose.foundation.layout.RowScope.OpenDirectlyNextLabel() {
    Text(stringResource(R.string.open_directly_next))
}
