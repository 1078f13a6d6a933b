/*
 * Builds the layout picker panel for the remote desktop toolbar, along with small helpers for its
 * dialogs. The picker column reads a layout transparency from the default shared preferences and
 * shows it on a slider. It saves the value when a drag ends and lists layouts in picker mode.
 * Choosing a layout first clears the drawer-open flag, then passes the layout to the caller. The
 * last three helpers each clear a dialog flag and then either request storage access through
 * FTPHelper or open a download page.
 */
package com.zenrimex.core.ui.main

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.zenrimex.controls.LayoutInfo
import com.zenrimex.core.R
import com.zenrimex.core.getActivity
import com.zenrimex.utilitytools.FTPHelper

/**
 * Each readFlag and writeFlag helper only gets or replaces the value of the state it is given, and
 * a write recomposes whatever reads that state.
 */
private fun readFlag1(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag4(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag5(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag7(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag8(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag10(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag11(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
private fun toolbarColumnContent(
    snackbarHostState: SnackbarHostState,
    onLayoutSelect: (layoutInfo: LayoutInfo) -> Unit,
    isLayoutsDrawerOpen: MutableState<Boolean>
) {
    Column {
        val softContext = LocalContext.current
        val pref = PreferenceManager.getDefaultSharedPreferences(softContext)
        // remember reads the stored preference only when this enters composition, and 0.5 is used
        // when nothing has been saved yet.
        var alpha by remember {
            mutableFloatStateOf(
                pref.getFloat(
                    "layout_alpha",
                    0.5f
                )
            )
        }
        Text(
            stringResource(R.string.layout_transparency),
            Modifier.padding(8.dp)
        )
        Slider(
            value = alpha,
            onValueChange = remember { { alpha = it } },
            Modifier.padding(horizontal = 8.dp),
            valueRange = 0.1f..1f,
            // Persist the transparency only once the user releases the slider
            onValueChangeFinished = remember(pref) {
                {
                    // alpha is read through its state delegate when the lambda runs, so the value
                    // at release is saved, not the one from when the lambda was remembered.
                    pref.edit {
                        putFloat("layout_alpha", alpha)
                    }
                }
            }
        )
        LayoutsScreen(
            isPickerMode = true,
            snackbarHostState,
            remember(onLayoutSelect) {
                { it ->
                    writeFlag5(isLayoutsDrawerOpen, false)
                    // The drawer flag is already false when this runs, and the onLayoutSelect key
                    // rebuilds the lambda whenever the caller passes a new callback.
                    onLayoutSelect(it)
                }
            }
        )
    }
}

/**
 * The layout overlay picker of the remote desktop toolbar: the transparency slider and the layout
 * list in picker mode. A picked layout goes to onLayoutSelected.
 */
@Composable
fun LayoutSelectionView(
    snackBarHostState: SnackbarHostState,
    onLayoutSelected: (LayoutInfo) -> Unit
) {
    // The drawer flag here is a local state that starts at true and is never exposed, so clearing
    // it on selection affects nothing outside this call.
    toolbarColumnContent(snackBarHostState, onLayoutSelected, remember { mutableStateOf(true) })
}

private fun readFlag18(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag19(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readInt23(state: MutableIntState): Int = state.intValue

private fun readFlag26(state: MutableState<Boolean>): Boolean = state.value

/**
 * This setter is internal rather than private, so other code in the module can use it.
 */
internal fun writeFlag27(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag30(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag31(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag33(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag34(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag36(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag37(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag39(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag40(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Closes the dialog and asks for storage access the legacy way, only from a RemoteDesktopActivity
private fun requestLegacyPermission(context: Context, state: MutableState<Boolean>, helper: FTPHelper) {
    writeFlag40(state, false)
    // The safe cast gives null for anything that is not a RemoteDesktopActivity, and then no
    // request is made although the dialog flag stays cleared.
    val activity = context.getActivity() as? RemoteDesktopActivity
    if (activity != null) {
        helper.requestPermissionLegacy(activity)
    }
}

// Closes the dialog and asks for storage access, only from a RemoteDesktopActivity
private fun requestStoragePermission(context: Context, state: MutableState<Boolean>, helper: FTPHelper) {
    // The flag is cleared first, so the dialog closes even when the context does not lead to a
    // RemoteDesktopActivity.
    writeFlag37(state, false)
    val activity = context.getActivity() as? RemoteDesktopActivity
    if (activity != null) {
        helper.requestPermission(activity)
    }
}

private fun openDownloadPage(context: Context, state: MutableState<Boolean>) {
    // The dialog flag is cleared before startActivity, so it is already closed if no app can
    // handle the ACTION_VIEW intent and the call throws.
    writeFlag34(state, false)
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app-vendor.example/#download")))
}
