/*
 * Builds three dropdown menu items: two start LayoutActivity in build mode for landscape or
 * portrait, and the third asks the system document picker for a file and hands the result to a
 * launcher the caller owns. Each click plays the default click sound first, then acts, then writes
 * false into the expanded state passed in by the caller.
 */
package com.zenrimex.core.ui.main

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import com.zenrimex.core.R

private fun isMenuExpanded(state: MutableState<Boolean>): Boolean = state.value
/**
 * Assigning the state's value is what lets composables that read it recompose with the new value.
 */
private fun setMenuExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Entries of the layouts app bar's dropdown menu; each one closes the menu after acting.
@Composable
fun ColumnScope.LayoutsAppBarDropdownContent(context: Context, openLayoutFileLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>, isMenuExpanded: MutableState<Boolean>) {
    DropdownMenuItem(
        { Text(stringResource(R.string.edit_landscape)) },
        remember(context) {
            {
                playDefaultClickSound(context)

                // Both edit items build the same intent and differ only in the orientation extra,
                // "landscape" here and "portrait" below.
                val intent = Intent(context, LayoutActivity::class.java).apply {
                    putExtra("isBuildMode", true)
                    putExtra("orientation", "landscape")
                }
                context.startActivity(intent)
                setMenuExpanded(isMenuExpanded, false)
            }
        },
        leadingIcon = { Icon(ImageVector.vectorResource(R.drawable.screen_landscape_black_24dp), contentDescription = null) }
    )

    DropdownMenuItem(
        { Text(stringResource(R.string.edit_portrait)) },
        remember(context) {
            {
                playDefaultClickSound(context)

                val intent = Intent(context, LayoutActivity::class.java).apply {
                    putExtra("isBuildMode", true)
                    putExtra("orientation", "portrait")
                }
                context.startActivity(intent)
                setMenuExpanded(isMenuExpanded, false)
            }
        },
        leadingIcon = { Icon(ImageVector.vectorResource(R.drawable.screen_portrait_black_24dp), contentDescription = null) }
    )
    // 打开控制配置文件
    DropdownMenuItem(
        text = { Text(stringResource(R.string.open_layout_file)) },
        onClick = remember(context, openLayoutFileLauncher) {
            {
                playDefaultClickSound(context)

                val openLayoutFileIntent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    type = "*/*"
                    addCategory(Intent.CATEGORY_OPENABLE)
                }

                try {
                    val chooserIntent =
                        Intent.createChooser(openLayoutFileIntent, context.resources.getString(R.string.select_layout_file))
                    // The picked document arrives in the callback the caller registered with
                    // openLayoutFileLauncher, not here.
                    openLayoutFileLauncher.launch(chooserIntent)
                } catch (_: ActivityNotFoundException) {
                    Toast.makeText(
                        context,
                        context.resources.getString(R.string.no_file_manager_found_hint),
                        Toast.LENGTH_SHORT
                    ).show()
                }

                // Runs after both the launch and the failure path, so the menu closes either way.
                setMenuExpanded(isMenuExpanded, false)
            }
        },
        leadingIcon = { Icon(painterResource(R.drawable.outline_folder_open_24), contentDescription = null) }
    )
}
