/*
 * Builds the bottom-sheet body for one layout, choosing its controls from the layout's LayoutInfo
 * state. It shows a row of upload, edit or download actions, then a row of delete and share
 * actions, then an open button and an optional open-directly hint. Each row collects composable
 * lambdas into a list, so the row adapts to however many actions apply. Clicks go to the sheet
 * action composables and handlers, together with the actionState, cloud and delete states that the
 * caller owns.
 */
package com.zenrimex.core.ui.main

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.preference.PreferenceManager
import com.zenrimex.controls.LayoutInfo
import com.zenrimex.core.R
import kotlinx.coroutines.CoroutineScope

// Content of the layout info sheet: action rows, the open button and the "open directly" hint.
@Composable
internal fun layoutInfoSheet(
    info: LayoutInfo,
    context: Context,
    fromEditor: Boolean,
    onSelect: (Any?) -> Unit,
    model: LayoutsScreenViewModel,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    actionState: MutableIntState,
    onEdit: (Any?) -> Unit,
    cloudIntState: MutableIntState,
    cloudState: MutableState<Boolean>,
    deleteState: MutableState<Boolean>,
    columnScope: ColumnScope,
) {
    // One shape and one set of translucent tonal colors are shared by most actions so the sheet
    // looks uniform.
    val shape = RoundedCornerShape(12.dp)
    val colors = ButtonDefaults.filledTonalButtonColors(
        containerColor = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.55f),
        contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
    )
    // These error colors are used only by the delete action.
    val errorColors = ButtonDefaults.filledTonalButtonColors(
        containerColor = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onErrorContainer,
    )

    // Actions are gathered as lambdas first so the Row can wrap each in an equal-weight Box. A
    // Local layout yields upload and edit (two actions), other non-Cloud states yield edit only,
    // and a Cloud layout yields download only.
    val actions = mutableListOf<@Composable () -> Unit>()
    if (info.state == LayoutInfo.LayoutState.Local) {
        actions.add { UploadSheetAction(context, model, info, scope, snackbarHostState, shape, colors, actionState) }
    }
    // Cloud layouts get the download action instead of the edit action, so this row always
    // holds one or two equal-width actions.
    if (info.state != LayoutInfo.LayoutState.Cloud) {
        actions.add { EditSheetAction(context, onEdit, info, shape, colors, actionState) }
    } else {
        actions.add { DownloadSheetAction(context, shape, colors, actionState, cloudIntState, cloudState) }
    }
    if (actions.isNotEmpty()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Each action takes an equal share of the row width
            actions.forEach { action ->
                Box(modifier = Modifier.weight(1f)) {
                    action()
                }
            }
        }
    }

    // Delete is offered for every state except BuildIn. Share appears only when getPackageFile
    // returns a non-null file, so this row holds zero, one or two actions.
    val dangerActions = mutableListOf<@Composable () -> Unit>()
    if (info.state != LayoutInfo.LayoutState.BuildIn) {
        dangerActions.add { DeleteSheetAction(context, shape, errorColors, deleteState) }
    }
    info.getPackageFile(context)?.let { packageFile ->
        dangerActions.add { ShareSheetAction(context, packageFile, shape, colors, actionState) }
    }
    // When neither action applies, for example a BuildIn layout with no package file, the whole
    // row is skipped and no empty padding is drawn.
    if (dangerActions.isNotEmpty()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            dangerActions.forEach { action ->
                Box(modifier = Modifier.weight(1f)) {
                    action()
                }
            }
        }
    }

    Spacer(modifier = Modifier.height(6.dp))

    // The open button and the direct-open hint are both hidden for Cloud layouts, which leaves
    // download as the only forward action in the sheet.
    if (info.state != LayoutInfo.LayoutState.Cloud) {
        Button(
            onClick = { onSheetOpenClick(context, fromEditor, onSelect, info, actionState) },
            modifier = Modifier.fillMaxWidth(),
            shape = shape,
        ) {
            Text(stringResource(R.string.open_layout))
        }
    }

    // The hint appears only outside the editor, only while openLayoutDirectly is false (or unset,
    // since the default is false), and only for non-Cloud layouts. The preferences object is
    // passed to onSheetOpenDirectlyClick, so that handler has access to the flag.
    val preferences = PreferenceManager.getDefaultSharedPreferences(context)
    if (!fromEditor && !preferences.getBoolean("openLayoutDirectly", false)
        && info.state != LayoutInfo.LayoutState.Cloud
    ) {
        Spacer(modifier = Modifier.height(8.dp))
        Row {
            TextButton(onClick = { onSheetOpenDirectlyClick(context, preferences, info, actionState) }) {
                Text(stringResource(R.string.open_layout_directly))
            }
        }
    }
}
