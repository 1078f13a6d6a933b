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
 * Each composable lambda is kept here as a val, so it is built once and the same instance is
 * passed on every recomposition instead of a new lambda each time.
 */
@Suppress("FunctionName")
internal object ComposableSingletonsUtilitiesViewKt {
  /**
   * The RowScope receiver fits a button content slot, which lays its children out in a Row.
   */
  internal val `lambda$-1630946199`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.button_ok))
  }

  internal val `lambda$887946023`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.cancel))
  }

  internal val `lambda$-2137400446`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.delete))
  }

  /**
   * Padding comes before fillMaxSize, so the icon fills the box less 3dp on each side. A null
   * contentDescription means accessibility services do not announce it.
   */
  internal val `lambda$1953466829`: @Composable BoxScope.() -> Unit = {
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

  internal val `lambda$-1097903314`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.edit))
  }

  internal val `lambda$-1879244597`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Edit, contentDescription = null)
  }

  internal val `lambda$-1636699241`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.mc_contextmenu_del))
  }

  internal val `lambda$-886395404`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Delete, contentDescription = null)
  }

  /**
   * remember keeps one SnackbarHostState across recompositions; without it each recomposition
   * would create a fresh state and lose any snackbar being shown.
   */
  internal val `lambda$1687760691`: @Composable () -> Unit = {
    val snackState = remember { SnackbarHostState() }
    UtilitiesContent(
      snackState,
      utilitiesNotSupportedOverBluetoothMessage = "Not supported over Bluetooth",
      projectionInProgressMessage = "Projector is running",
      dataCableInProgressMessage = "Stop DataCable first"
    )
  }

  /**
   * Surface gives the wrapped content a themed background and content color.
   */
  internal val `lambda$1170496174`: @Composable () -> Unit = {
    Surface(content = `lambda$1687760691`)
  }

  /**
   * The callbacks do nothing, so edits and removals in this sample have no effect.
   */
  internal val `lambda$-133270993`: @Composable () -> Unit = {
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

  internal val `lambda$-847736022`: @Composable () -> Unit = {
    Surface(content = `lambda$-133270993`)
  }

  /**
   * A FOLDER shortcut, so the dialog can be seen with a directory path rather than a file.
   */
  internal val `lambda$1344686204`: @Composable () -> Unit = {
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

  internal val `lambda$-1825275593`: @Composable () -> Unit = {
    Surface(content = `lambda$1344686204`)
  }

  internal val `lambda$292387930`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.button_ok))
  }

  internal val `lambda$1187076467`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.delete))
  }

  internal val `lambda$-535260032`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.cancel))
  }

  internal val `lambda$-332286047`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.edit))
  }

  internal val `lambda$-1585341070`: @Composable () -> Unit = {
    Text("Name")
  }

  internal val `lambda$-1008021505`: @Composable () -> Unit = {
    Text("Leave empty to use the file name")
  }

  internal val `lambda$-1357556951`: @Composable () -> Unit = {
    Text("Icon path")
  }

  internal val `lambda$-604236170`: @Composable () -> Unit = {
    Text("Optional")
  }
}
