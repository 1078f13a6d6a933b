/*
 * Holds ready-made composable lambdas as fixed values of one object, so callers pass the same
 * instance into dialog, menu, icon and text-field slots instead of writing inline lambdas. Most
 * labels come from string resources through stringResource, while the text-field labels and
 * placeholders are fixed English literals. The preview values build sample Shortcut objects and
 * render UtilitiesContent, ShortcutView and ShortcutEditDialog with do-nothing callbacks. Each
 * OnSurface variant reuses its preview lambda inside a Surface, which gives it a themed background
 * and content color.
 */
package com.zenrimex.core.ui.main

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.zenrimex.core.R
import com.zenrimex.utilitytools.Shortcut

/**
 * Each val is initialized once with the object, so every read returns the same lambda instance.
 */
@Suppress("FunctionName")
internal object ComposableSingletonsUtilitiesViewKt {
  /**
   * The RowScope receiver lets these fit slots typed RowScope.() -> Unit, such as Material3 button
   * content.
   */
  internal val deleteDialogOkText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.button_ok))
  }

  internal val deleteDialogCancelText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.cancel))
  }

  internal val deleteDialogTitleText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.delete))
  }

  /**
   * Padding comes before fillMaxSize, so the icon fills its box less 3dp on every side; the
   * onSurface tint recolors the drawable whatever its own colors.
   */
  internal val launchIcon: @Composable BoxScope.() -> Unit = {
    val painter = painterResource(R.drawable.ic_launch_white_24px)
    Icon(
      painter = painter,
      contentDescription = null,
      modifier = Modifier
        .padding(3.dp)
        .fillMaxSize(),
      tint = MaterialTheme.colorScheme.onSurface
    )
  }

  internal val editMenuText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.edit))
  }

  internal val editMenuIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Edit, contentDescription = null)
  }

  /**
   * This menu label reads mc_contextmenu_del, not the delete resource used for the dialog title.
   */
  internal val deleteMenuText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.mc_contextmenu_del))
  }

  internal val deleteMenuIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Delete, contentDescription = null)
  }

  /**
   * remember keeps one SnackbarHostState across recompositions; the three messages are literals,
   * not resources.
   */
  internal val utilitiesContentPreview: @Composable () -> Unit = {
    val snackState = remember { SnackbarHostState() }
    UtilitiesContent(
      snackState,
      utilitiesNotSupportedOverBluetoothMessage = "Not supported over Bluetooth",
      projectionInProgressMessage = "Projector is running",
      dataCableInProgressMessage = "Stop DataCable first"
    )
  }

  internal val utilitiesContentPreviewOnSurface: @Composable () -> Unit = {
    Surface(content = utilitiesContentPreview)
  }

  /**
   * A FILE-type sample at index 0; both callbacks do nothing, so taps have no effect.
   */
  internal val shortcutViewPreview: @Composable () -> Unit = {
    val shortcut = Shortcut("C:/Windows/System32/calc.exe").apply {
      name = "Calculator"
      iconPath = ""
      type = Shortcut.Type.FILE
    }
    ShortcutView(
      index = 0,
      shortcut = shortcut,
      onSettings = {},
      onDelete = {},
    )
  }

  internal val shortcutViewPreviewOnSurface: @Composable () -> Unit = {
    Surface(content = shortcutViewPreview)
  }

  /**
   * A FOLDER-type sample; commit, remove and dismiss are all no-ops.
   */
  internal val shortcutEditDialogPreview: @Composable () -> Unit = {
    val shortcut = Shortcut("C:/Users/Me/Pictures").apply {
      name = "Pictures"
      iconPath = ""
      type = Shortcut.Type.FOLDER
    }
    ShortcutEditDialog(
      shortcut,
      onCommit = {},
      onRemove = {},
      onDismissRequest = {},
    )
  }

  internal val shortcutEditDialogPreviewOnSurface: @Composable () -> Unit = {
    Surface(content = shortcutEditDialogPreview)
  }

  /**
   * Same resources as the delete dialog's buttons, kept as separate values.
   */
  internal val editDialogOkText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.button_ok))
  }

  internal val editDialogDeleteText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.delete))
  }

  internal val editDialogCancelText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.cancel))
  }

  internal val editDialogTitleText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.edit))
  }

  /**
   * Literal text, so these labels do not change with the app's locale.
   */
  internal val nameLabelText: @Composable () -> Unit = {
    Text("Name")
  }

  internal val namePlaceholderText: @Composable () -> Unit = {
    Text("Leave empty to use the file name")
  }

  internal val iconPathLabelText: @Composable () -> Unit = {
    Text("Icon path")
  }

  internal val iconPathPlaceholderText: @Composable () -> Unit = {
    Text("Optional")
  }
}
