package com.zenrimex.core.ui.main

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zenrimex.core.R
import com.zenrimex.core.ui.mycomputer.`ComposableSingletons$FileExplorerActivityKt`
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Drawer of the file explorer: the drives the root listed (model.knownFolders), then the upload of
 * a file picked on the phone into the folder shown now. Every item closes the drawer.
 */
@Composable
fun drawerSheetContent(
    model: FileExplorerScreenViewModel,
    scope: CoroutineScope,
    navigationDrawerState: DrawerState
) {
    val context = LocalContext.current
    val uploadFileLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            uri?.let { model.uploadFile(context, it) }
        }
    Text(
        text = stringResource(R.string.file_explorer),
        modifier = Modifier.padding(16.dp),
        style = MaterialTheme.typography.titleMedium
    )
    model.knownFolders.forEach { drive ->
        NavigationDrawerItem(
            label = { Text(drive.displayName ?: drive.cFileName ?: "") },
            icon = {
                Icon(
                    painter = painterResource(FileExplorerScreenViewModel.getIconFromFile(drive)),
                    contentDescription = null
                )
            },
            selected = model.currentDir == drive.cFileName,
            onClick = {
                // A drive's name is its whole path, whatever folder is shown now.
                drive.cFileName?.let {
                    model.navigateTo(it)
                    model.mBrowseHistory.add(it)
                }
                scope.launch { navigationDrawerState.close() }
            }
        )
    }
    HorizontalDivider()
    NavigationDrawerItem(
        label = { Text(stringResource(R.string.upload_file)) },
        icon = `ComposableSingletons$FileExplorerActivityKt`.uploadIcon,
        selected = false,
        onClick = {
            scope.launch { navigationDrawerState.close() }
            uploadFileLauncher.launch(arrayOf("*/*"))
        }
    )
}
