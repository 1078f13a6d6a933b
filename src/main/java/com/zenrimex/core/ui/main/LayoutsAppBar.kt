package com.zenrimex.core.ui.main

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenrimex.core.R

/**
 * Top bar of the Layouts tab: controller management (the settings sheet of LayoutsScreen) and
 * the menu to build a new layout or open a layout file. viewModel() is the LayoutsScreen's own.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LayoutsAppBar(viewModel: LayoutsScreenViewModel = viewModel()) {
    val context = LocalContext.current
    val isMenuExpanded = remember { mutableStateOf(false) }
    // A picked file goes to LayoutActivity as a view intent, which imports it.
    val openLayoutFileLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val uri = result.data?.data ?: return@rememberLauncherForActivityResult
            context.startActivity(
                Intent(Intent.ACTION_VIEW, uri, context, LayoutActivity::class.java)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        }

    TopAppBar(
        title = { Text(stringResource(R.string.layouts)) },
        actions = {
            IconButton(onClick = {
                playDefaultClickSound(context)
                viewModel.showSettings = true
            }) {
                Icon(
                    painter = painterResource(R.drawable.gamepad),
                    contentDescription = stringResource(R.string.controller_manage)
                )
            }
            IconButton(onClick = {
                playDefaultClickSound(context)
                isMenuExpanded.value = true
            }) {
                Icon(imageVector = Icons.Default.MoreVert, contentDescription = null)
            }
            DropdownMenu(
                expanded = isMenuExpanded.value,
                onDismissRequest = { isMenuExpanded.value = false }
            ) {
                LayoutsAppBarDropdownContent(context, openLayoutFileLauncher, isMenuExpanded)
            }
        }
    )
}
