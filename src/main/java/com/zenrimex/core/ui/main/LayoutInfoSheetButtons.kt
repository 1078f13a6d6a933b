/*
 * Builds the action buttons of a layout's info sheet and the click handlers of its open actions,
 * plus a helper that fills the layout list with sample layouts. Each private button wraps
 * FilledTonalButton with a full-width modifier and the caller's shape and colors, and plays the
 * click sound first. It then starts LayoutActivity or LoginActivity, hands work to the view
 * model's layoutWorker, or writes to a state object passed in by the caller. The internal
 * *SheetAction functions pair each button with its Row of content, so the caller sees every result
 * through the MutableIntState and MutableState objects it supplies. Most actions write -1 to
 * actionState, while DownloadButton copies its current value into selectedLayoutIndex before
 * raising the confirm flag.
 */
package com.zenrimex.core.ui.main

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.core.content.FileProvider
import androidx.core.content.edit
import com.zenrimex.controls.LayoutInfo
import com.zenrimex.controls.LayoutParser
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Ids of the sample layouts built by seedPreviewLayouts, one for each LayoutState it shows.
 */
private const val DEMO_LAYOUT_LOCAL = "preview_local"

private const val DEMO_LAYOUT_CLOUD = "preview_cloud"

private const val DEMO_LAYOUT_SYNCED = "preview_synced"

private const val DEMO_LAYOUT_DOWNLOADING = "preview_downloading"


/**
 * Uploads only for a logged-in user and opens LoginActivity otherwise; actionState is set to -1
 * before the login check, so it is written on both paths.
 */
@Composable
private fun UploadButton(
    context: Context,
    viewModel: LayoutsScreenViewModel,
    layoutInfo: LayoutInfo,
    scope: CoroutineScope,
    snackBarHostState: SnackbarHostState,
    shape: RoundedCornerShape,
    colors: ButtonColors,
    actionState: MutableIntState,
    content: @Composable () -> Unit
) {
    FilledTonalButton(
        onClick = {
            playDefaultClickSound(context)
            actionState.intValue = -1
            if (MoApplication.user.isLoggedIn()) {
                viewModel.layoutWorker.upload(context, layoutInfo) {
                    // upload reports back through a plain callback with a String, so the
                    // suspending showSnackbar runs in a coroutine launched on the caller's scope
                    // instead of being called directly.
                    scope.launch {
                        showUploadResult(snackBarHostState, it)
                    }
                }
            } else {
                context.startActivity(Intent(context, LoginActivity::class.java))
            }
        },
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        colors = colors
    ) {
        content()
    }
}

/**
 * showSnackbar suspends until the snackbar is dismissed or times out, which is why this runs
 * inside scope.launch and not on the click path.
 */
private suspend fun showUploadResult(
    snackBarHostState: SnackbarHostState,
    result: String
) {
    snackBarHostState.showSnackbar(message = result)
}

/**
 * With an onEditClick callback the edit is handed to the caller; without one, LayoutActivity is
 * opened in build mode on the layout's cached folder.
 */
@Composable
private fun EditButton(
    context: Context,
    onEditClick: ((LayoutInfo) -> Unit)?,
    layoutInfo: LayoutInfo,
    shape: RoundedCornerShape,
    colors: ButtonColors,
    actionState: MutableIntState,
    content: @Composable () -> Unit
) {
    FilledTonalButton(
        onClick = {
            playDefaultClickSound(context)
            if (onEditClick != null) {
                // Here -1 is written before the callback runs, while the other branch writes it
                // only after startActivity returns.
                actionState.intValue = -1
                onEditClick(layoutInfo)
            } else {
                context.startActivity(Intent(context, LayoutActivity::class.java).apply {
                    putExtra("isBuildMode", true)
                    putExtra("orientation", layoutInfo.orientation)
                    // The cache path is the layout folder path with the layout's sha1 appended by
                    // plain string concatenation, with no separator added; every open action here
                    // builds it the same way, so LayoutActivity always receives one key format.
                    putExtra("layout_cache_path", LayoutParser.getLayoutFolderPath(context) + layoutInfo.sha1)
                })
                actionState.intValue = -1
            }
        },
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        colors = colors
    ) {
        content()
    }
}

/**
 * Does not download anything itself: it records which layout was chosen and raises the confirm
 * flag, leaving the download to whatever reacts to showDownloadConfirm.
 */
@Composable
private fun DownloadButton(
    context: Context,
    shape: RoundedCornerShape,
    colors: ButtonColors,
    actionState: MutableIntState,
    selectedLayoutIndex: MutableIntState,
    showDownloadConfirm: MutableState<Boolean>,
    content: @Composable () -> Unit
) {
    FilledTonalButton(
        onClick = {
            playDefaultClickSound(context)
            if (MoApplication.user.isLoggedIn()) {
                // Copying the index out keeps the choice even if actionState changes later; for
                // example, a sheet opened on index 2 leaves selectedLayoutIndex at 2 when the
                // confirm flag turns true.
                selectedLayoutIndex.intValue = actionState.intValue
                showDownloadConfirm.value = true
            } else {
                context.startActivity(Intent(context, LoginActivity::class.java))
            }
        },
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        colors = colors
    ) {
        content()
    }
}

/**
 * Only raises confirmDelete; it neither touches actionState nor deletes anything itself.
 */
@Composable
private fun DeleteButton(
    context: Context,
    shape: RoundedCornerShape,
    colors: ButtonColors,
    confirmDelete: MutableState<Boolean>,
    content: @Composable () -> Unit
) {
    FilledTonalButton(
        onClick = {
            playDefaultClickSound(context)
            confirmDelete.value = true
        },
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        colors = colors
    ) {
        content()
    }
}

/**
 * Shares the given file through the system chooser as a content URI rather than as a file path.
 */
@Composable
private fun ShareButton(
    context: Context,
    file: File,
    shape: RoundedCornerShape,
    colors: ButtonColors,
    actionState: MutableIntState,
    content: @Composable () -> Unit
) {
    FilledTonalButton(
        onClick = {
            playDefaultClickSound(context)
            actionState.intValue = -1
            val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "application/octet-stream"
            // getUriForFile needs this authority to match a FileProvider declared for the package
            // and needs the file to lie in one of its configured paths; otherwise it throws
            // IllegalArgumentException.
            val contentUri = FileProvider.getUriForFile(
            context, context.applicationInfo.packageName + ".fileProvider", file)
            putExtra(Intent.EXTRA_STREAM, contentUri)
            }
            context.startActivity(
            Intent.createChooser(shareIntent, context.resources.getString(R.string.share_short))
            )
        },
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        colors = colors
    ) {
        content()
    }
}

/**
 * In build mode the tap goes to onInfoButtonClick; otherwise LayoutActivity is opened without the
 * isBuildMode extra, unlike in EditButton.
 */
@Composable
private fun VerticalInfoButton(
    context: Context,
    isBuildMode: Boolean,
    onInfoButtonClick: (LayoutInfo) -> Unit,
    layoutInfo: LayoutInfo,
    shape: RoundedCornerShape,
    colors: ButtonColors,
    actionState: MutableIntState,
    content: @Composable () -> Unit
) {
    FilledTonalButton(
        onClick = {
            playDefaultClickSound(context)
            actionState.intValue = -1
            if (isBuildMode) {
                onInfoButtonClick(layoutInfo)
            } else {
                context.startActivity(Intent(context, LayoutActivity::class.java).apply {
                    putExtra("orientation", layoutInfo.orientation)
                    putExtra("layout_cache_path", LayoutParser.getLayoutFolderPath(context) + layoutInfo.sha1)
                })
            }
        },
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        colors = colors
    ) {
        content()
    }
}

/**
 * preferences must be non-null, because the !! throws NullPointerException right after the click
 * sound, before actionState is reset or anything is opened.
 */
@Composable
private fun OpenAlwaysButton(
    context: Context,
    preferences: SharedPreferences?,
    layoutInfo: LayoutInfo,
    shape: RoundedCornerShape,
    colors: ButtonColors,
    actionState: MutableIntState,
    content: @Composable () -> Unit
) {
    FilledTonalButton(
        onClick = {
            playDefaultClickSound(context)
            preferences!!.edit {
                putBoolean("openLayoutDirectly", true)
            }
            actionState.intValue = -1
            context.startActivity(
            Intent(context, LayoutActivity::class.java).apply {
            putExtra("orientation", layoutInfo.orientation)
            putExtra("layout_cache_path", LayoutParser.getLayoutFolderPath(context) + layoutInfo.sha1)
            }
            )
        },
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        colors = colors
    ) {
        content()
    }
}

// Replaces the layout list with sample entries, one per layout state.
@Composable
internal fun seedPreviewLayouts(viewModel: LayoutsScreenViewModel) {
    // Because the key is Unit, the effect runs once when this composable enters composition and
    // not on recomposition, so the list is reseeded only when it enters again.
    LaunchedEffect(Unit) {
        // Every sample passes null as the second constructor argument and sets its fields in
        // apply; across the four states both orientations appear twice.
        val localLayout = LayoutInfo(DEMO_LAYOUT_LOCAL, null).apply {
            name = "Stealth Deck"
            description = "Minimal HUD controls"
            author = "Demo Studio"
            email = "demo@studio.example"
            orientation = "landscape"
            state = LayoutInfo.LayoutState.Local
        }
        val cloudLayout = LayoutInfo(DEMO_LAYOUT_CLOUD, null).apply {
            name = "Neon Console"
            description = "Cloud layout demo"
            author = "Demo Studio"
            email = "demo@studio.example"
            orientation = "portrait"
            state = LayoutInfo.LayoutState.Cloud
        }
        val syncedLayout = LayoutInfo(DEMO_LAYOUT_SYNCED, null).apply {
            name = "Orbit Pad"
            description = "Synced layout demo"
            author = "Demo Studio"
            email = "demo@studio.example"
            orientation = "landscape"
            state = LayoutInfo.LayoutState.Synced
        }
        val downloadingLayout = LayoutInfo(DEMO_LAYOUT_DOWNLOADING, null).apply {
            name = "Ion Grid"
            description = "Downloading demo"
            author = "Demo Studio"
            email = "demo@studio.example"
            orientation = "portrait"
            state = LayoutInfo.LayoutState.Downloading
        }
        // Clearing first keeps the list to exactly these four entries, so a second run does not
        // duplicate them.
        viewModel.layoutWorker.layoutList.clear()
        viewModel.layoutWorker.layoutList.addAll(
            listOf(localLayout, cloudLayout, syncedLayout, downloadingLayout)
        )
    }
}

// The layout info sheet's actions: each one is a button above with its RowScope content.
@Composable
internal fun UploadSheetAction(
    context: Context,
    viewModel: LayoutsScreenViewModel,
    layoutInfo: LayoutInfo,
    scope: CoroutineScope,
    snackBarHostState: SnackbarHostState,
    shape: RoundedCornerShape,
    colors: ButtonColors,
    actionState: MutableIntState
) {
    // Each wrapper forwards its arguments unchanged and gives the button a Row with the matching
    // *ButtonContent, centred vertically.
    UploadButton(context, viewModel, layoutInfo, scope, snackBarHostState, shape, colors, actionState) {
        Row(verticalAlignment = Alignment.CenterVertically) { UploadButtonContent() }
    }
}

@Composable
internal fun EditSheetAction(
    context: Context,
    onEditClick: ((LayoutInfo) -> Unit)?,
    layoutInfo: LayoutInfo,
    shape: RoundedCornerShape,
    colors: ButtonColors,
    actionState: MutableIntState
) {
    EditButton(context, onEditClick, layoutInfo, shape, colors, actionState) {
        Row(verticalAlignment = Alignment.CenterVertically) { EditButtonContent() }
    }
}

@Composable
internal fun DownloadSheetAction(
    context: Context,
    shape: RoundedCornerShape,
    colors: ButtonColors,
    actionState: MutableIntState,
    selectedLayoutIndex: MutableIntState,
    showDownloadConfirm: MutableState<Boolean>
) {
    // Both actionState and selectedLayoutIndex are passed so that DownloadButton can copy one into
    // the other.
    DownloadButton(context, shape, colors, actionState, selectedLayoutIndex, showDownloadConfirm) {
        Row(verticalAlignment = Alignment.CenterVertically) { DownloadButtonContent() }
    }
}

@Composable
internal fun DeleteSheetAction(
    context: Context,
    shape: RoundedCornerShape,
    colors: ButtonColors,
    confirmDelete: MutableState<Boolean>
) {
    // Takes no actionState, matching DeleteButton, which leaves it untouched.
    DeleteButton(context, shape, colors, confirmDelete) {
        Row(verticalAlignment = Alignment.CenterVertically) { DeleteButtonContent() }
    }
}

@Composable
internal fun ShareSheetAction(
    context: Context,
    file: File,
    shape: RoundedCornerShape,
    colors: ButtonColors,
    actionState: MutableIntState
) {
    // The file must be reachable through the app's FileProvider, or the click fails inside
    // getUriForFile.
    ShareButton(context, file, shape, colors, actionState) {
        Row(verticalAlignment = Alignment.CenterVertically) { ShareButtonContent() }
    }
}

// Click of the sheet's open button: the same as VerticalInfoButton's.
internal fun onSheetOpenClick(
    context: Context,
    isBuildMode: Boolean,
    onInfoButtonClick: (LayoutInfo) -> Unit,
    layoutInfo: LayoutInfo,
    actionState: MutableIntState
) {
    // This mirrors VerticalInfoButton's onClick outside a composable, so the sheet can use it as a
    // plain callback; both must change together if the open behaviour changes.
    playDefaultClickSound(context)
    actionState.intValue = -1
    if (isBuildMode) {
        onInfoButtonClick(layoutInfo)
    } else {
        context.startActivity(Intent(context, LayoutActivity::class.java).apply {
            putExtra("orientation", layoutInfo.orientation)
            putExtra("layout_cache_path", LayoutParser.getLayoutFolderPath(context) + layoutInfo.sha1)
        })
    }
}

// Click of the sheet's "open directly" hint: the same as OpenAlwaysButton's.
internal fun onSheetOpenDirectlyClick(
    context: Context,
    preferences: SharedPreferences?,
    layoutInfo: LayoutInfo,
    actionState: MutableIntState
) {
    playDefaultClickSound(context)
    // The non-null rule on preferences is the same as in OpenAlwaysButton; the flag is already in
    // the in-memory preferences before the activity starts, even if the launch then fails.
    preferences!!.edit {
        putBoolean("openLayoutDirectly", true)
    }
    actionState.intValue = -1
    context.startActivity(
        Intent(context, LayoutActivity::class.java).apply {
            putExtra("orientation", layoutInfo.orientation)
            putExtra("layout_cache_path", LayoutParser.getLayoutFolderPath(context) + layoutInfo.sha1)
        }
    )
}
