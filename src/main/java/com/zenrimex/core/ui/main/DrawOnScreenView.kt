/*
 * Draws a floating toolbar over a drawing surface and a draggable settings panel, both working on
 * the DrawOnScreen object they are given. The toolbar reads isEraserMode to pick which of the pen
 * and eraser buttons gets a highlight, writes that flag when either is tapped, and sends clear
 * requests through a confirmation dialog to clearScreen. The settings panel copies the pen, eraser
 * and board values into local state when it opens. It edits only those copies, and writes all five
 * back at once through setProfile when OK is pressed, so closing or cancelling discards every
 * change.
 */
package com.zenrimex.core.ui.main

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.godaddy.android.colorpicker.ClassicColorPicker
import com.godaddy.android.colorpicker.HsvColor
import com.godaddy.android.colorpicker.toColorInt
import com.zenrimex.core.R
import kotlin.math.roundToInt

/**
 * Shows the toolbar, plus the clear dialog and the settings panel when their flags are set; the
 * caller's modifier styles only the toolbar column, while the outer row always fills the screen.
 * onClickClose is invoked as soon as the close button is tapped, and this view does nothing else
 * for that button.
 */
@Composable
fun DrawOnScreenView(
    modifier: Modifier = Modifier,
    onClickClose: () -> Unit,
    drawOnScreen: DrawOnScreen
) {
    // The context is read once per composition and reused for the content descriptions, the labels
    // built with getString and the click sound in the panel header.
    val context = LocalContext.current

    // Opens the settings panel; the panel's header close button and its Cancel and OK buttons set
    // it back to false.
    var showPanel by remember { mutableStateOf(false) }
    // Opens the clear confirmation; every button in the dialog and any dismiss request set it back
    // to false.
    var showDialog by remember { mutableStateOf(false) }

    // Confirming runs clearScreen before hiding the dialog, while Cancel or a dismiss outside the
    // buttons only hides it and leaves the drawing as it was.
    if (showDialog) {
        AlertDialog(
            onDismissRequest = {
                showDialog = false
            },
            confirmButton = {
                TextButton(onClick = {
                    drawOnScreen.clearScreen()
                    showDialog = false
                }) {
                    Text(stringResource(R.string.confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    showDialog = false
                }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = {
                Text(stringResource(R.string.clear_drawing_dialog_title))
            },
            text = {
                Text(stringResource(R.string.clear_drawing_dialog_message))
            }
        )
    }

    Row(modifier = Modifier.fillMaxSize()) {
        // Rounded clipping comes before the background, so the translucent surface color (alpha
        // 0.4) is painted only inside the rounded corners.
        Column(
            modifier = modifier
                .clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.4f)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start

        ) {
            IconButton(onClick = {
                onClickClose()
            }) {
                Icon(
                    Icons.Filled.Close, context.getString(R.string.button),
                    Modifier.size(20.dp)
                )
            }

            // Both branches set isEraserMode to false, so tapping the pen button always selects
            // pen mode; the only difference is the primaryContainer background that marks pen mode
            // as active.
            if (!drawOnScreen.isEraserMode) {
                IconButton(
                    onClick = { drawOnScreen.isEraserMode = false },
                    modifier = Modifier.background(MaterialTheme.colorScheme.primaryContainer)
                ) {
                    Icon(
                        painterResource(R.drawable.ic_mode_edit_black_24px),
                        context.getString(R.string.button),
                        Modifier.size(20.dp)
                    )
                }
            } else {
                IconButton(onClick = { drawOnScreen.isEraserMode = false }) {
                    Icon(
                        painterResource(R.drawable.ic_mode_edit_black_24px),
                        context.getString(R.string.button),
                        Modifier.size(20.dp)
                    )
                }
            }

            // This mirrors the pen button: both branches set isEraserMode to true, and the
            // highlight shows only while eraser mode is on.
            if (drawOnScreen.isEraserMode) {
                IconButton(
                    onClick = { drawOnScreen.isEraserMode = true },
                    modifier = Modifier.background(MaterialTheme.colorScheme.primaryContainer)
                ) {
                    Icon(
                        painterResource(R.drawable.eraser),
                        context.getString(R.string.button),
                        Modifier.size(20.dp)
                    )
                }
            } else {
                IconButton(onClick = { drawOnScreen.isEraserMode = true }) {
                    Icon(
                        painterResource(R.drawable.eraser),
                        context.getString(R.string.button),
                        Modifier.size(20.dp)
                    )
                }
            }

            // The delete button never clears anything directly; it only opens the confirmation
            // dialog above.
            IconButton(onClick = {
                showDialog = true
            }) {
                Icon(
                    Icons.Filled.Delete, context.getString(R.string.button),
                    Modifier.size(20.dp)
                )
            }
            // Opening the panel brings its block into composition, so every remember inside it
            // starts again from the current DrawOnScreen values.
            IconButton(onClick = { showPanel = true }) {
                Icon(
                    painterResource(R.drawable.ic_settings_filled_24px),
                    context.getString(R.string.button),
                    Modifier.size(20.dp)
                )
            }
        }
    }

    // The states remembered below belong to this conditional block and are dropped whenever
    // showPanel turns false. Reopening the panel therefore puts it back at offset (100, 0),
    // returns to the first tab and reloads the values from drawOnScreen instead of keeping earlier
    // unsaved edits.
    if (showPanel) {
        // Pixel offsets that the drag handler changes; they are floats, so small drag deltas add
        // up before being rounded for layout.
        var offsetX by remember { mutableFloatStateOf(100f) }
        var offsetY by remember { mutableFloatStateOf(0f) }

        // Working copies of the five profile values. The sliders, pickers and checkbox change only
        // these copies until OK passes them to setProfile.
        var penSizeState by remember { mutableIntStateOf(drawOnScreen.penSize) }
        var penColorState by remember { mutableIntStateOf(drawOnScreen.penColor) }
        var eraserSizeState by remember { mutableIntStateOf(drawOnScreen.eraserSize) }
        var eraseBackground by remember { mutableStateOf(drawOnScreen.eraseBackground) }
        var boardColor by remember { mutableIntStateOf(drawOnScreen.boardBackgroundColor) }

        // The panel has a fixed width of 300 dp. Its position comes from the offset lambda, which
        // reads offsetX and offsetY during layout, so dragging moves the card without rebuilding
        // its contents.
        Card(
            modifier = Modifier
                .width(300.dp)
                .offset {
                    IntOffset(offsetX.roundToInt(), offsetY.roundToInt())
                }
                // the settings panel can be dragged around the screen
                .pointerInput(Unit) {
                    // The Unit key keeps a single gesture coroutine running for as long as the
                    // card is shown. Each drag event is consumed and its delta added to the
                    // offsets; for example, starting at (100, 0), a drag of (-30.4, 12.6) gives
                    // (69.6, 12.6), which is placed at IntOffset(70, 13).
                    detectDragGestures { change, dragAmount ->
                        change.consume()
                        offsetX += dragAmount.x
                        offsetY += dragAmount.y
                    }

                },
            elevation = CardDefaults.cardElevation(defaultElevation = 12.dp),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(stringResource(R.string.button))
                Spacer(Modifier.weight(1f))
                // The header close plays the default click sound before hiding the panel; like
                // Cancel, it drops the unsaved edits.
                IconButton(
                    onClick = {
                        playDefaultClickSound(context)
                        showPanel = false
                    },
                ) {
                    Icon(Icons.Filled.Close, context.getString(R.string.button))
                }
            }
            HorizontalDivider()
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(
                        rememberScrollState()
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start

            ) {
                // The navigation rail on the left chooses which editor the column on the right
                // shows.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Tab indexes: 0 is the pen, 1 is the eraser, 2 is the board background.
                    var selectedTab by remember { mutableIntStateOf(0) }
                    val tabs = listOf(
                        stringResource(R.string.pen),
                        stringResource(R.string.eraser),
                        stringResource(R.string.background_color)
                    )

                    // This list is read by the same index as tabs, so each label and its icon must
                    // stay in the same position in both lists.
                    val tabIcons = listOf(
                        R.drawable.ic_mode_edit_black_24px,
                        R.drawable.eraser,
                        R.drawable.editor_background
                    )

                    NavigationRail {
                        tabs.forEachIndexed { index, label ->
                            NavigationRailItem(
                                selected = selectedTab == index,
                                onClick = { selectedTab = index },
                                icon = {
                                    Icon(
                                        painter = painterResource(tabIcons[index]),
                                        contentDescription = label,
                                        modifier = Modifier.size(20.dp)
                                    )
                                },
                                label = { Text(label) }
                            )
                        }
                    }
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The when has no else branch, so a selectedTab outside 0 to 2 would leave
                        // the editor area empty; the rail only ever sets 0, 1 or 2.
                        when (selectedTab) {
                            0 -> {
                                Text(
                                    text = stringResource(R.string.color),
                                    modifier = Modifier.padding(12.dp),
                                    style = MaterialTheme.typography.titleMedium
                                )
                                // The stored ARGB int is turned into a Color and then into HSV to
                                // start the picker. Each change is converted back with toColorInt
                                // into penColorState and also written to the error log under the
                                // tag "ds".
                                ClassicColorPicker(
                                    Modifier
                                        .fillMaxWidth()
                                        .height(160.dp)
                                        .padding(12.dp),
                                    HsvColor.from(Color(penColorState)),
                                    false,
                                    onColorChanged = {
                                        penColorState = it.toColorInt()
                                        Log.e("ds", "pen " + it.toColorInt())
                                    }
                                )
                                HorizontalDivider(modifier = Modifier.padding(12.dp))
                                Text(
                                    text = stringResource(R.string.size),
                                    modifier = Modifier.padding(12.dp),
                                    style = MaterialTheme.typography.titleMedium
                                )
                                Text(
                                    text = penSizeState.toString(),
                                    modifier = Modifier.padding(3.dp),
                                    style = MaterialTheme.typography.bodyLarge
                                )
                                // The slider works in floats from 10 to 50, and each change is
                                // rounded to the int size shown above it; for example, 23.6
                                // becomes 24 and 23.4 becomes 23.
                                Slider(
                                    value = penSizeState.toFloat(),
                                    onValueChange = { v -> penSizeState = v.roundToInt() },
                                    modifier = Modifier.padding(dimensionResource(R.dimen.standard_padding)),
                                    valueRange = 10f..50f
                                )
                            }

                            1 -> {
                                Text(
                                    text = stringResource(R.string.size),
                                    modifier = Modifier.padding(12.dp),
                                    style = MaterialTheme.typography.titleMedium
                                )
                                Text(
                                    text = eraserSizeState.toString(),
                                    modifier = Modifier.padding(3.dp),
                                    style = MaterialTheme.typography.bodyLarge
                                )
                                // The eraser size uses the same 10 to 50 range and the same
                                // rounding as the pen size, but it is stored in its own state.
                                Slider(
                                    value = eraserSizeState.toFloat(),
                                    onValueChange = { v -> eraserSizeState = v.roundToInt() },
                                    modifier = Modifier.padding(dimensionResource(R.dimen.standard_padding)),
                                    valueRange = 10f..50f
                                )
                                // The toggleable modifier makes the whole 56 dp row the tap target
                                // and gives it the checkbox role for accessibility, so a tap
                                // anywhere on the row flips eraseBackground.
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .height(56.dp)
                                        .toggleable(
                                            value = eraseBackground,
                                            role = Role.Checkbox,
                                            onValueChange = {
                                                eraseBackground = it
                                            }
                                        )
                                        .padding(horizontal = 16.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // A null onCheckedChange stops the checkbox from handling
                                    // clicks itself. It only shows the state held by the row, so a
                                    // tap is never handled twice.
                                    Checkbox(checked = eraseBackground, onCheckedChange = null)
                                    Text(
                                        text = stringResource(R.string.erase_background),
                                        modifier = Modifier.padding(start = 16.dp),
                                        style = MaterialTheme.typography.bodyLarge
                                    )
                                }
                            }

                            2 -> {
                                Text(
                                    text = stringResource(R.string.color),
                                    modifier = Modifier.padding(12.dp),
                                    style = MaterialTheme.typography.titleMedium
                                )
                                // Same round trip as the pen picker: boardColor is shown as HSV,
                                // and each change is stored back as an ARGB int and logged under
                                // the tag "ds".
                                ClassicColorPicker(
                                    Modifier
                                        .fillMaxWidth()
                                        .height(160.dp)
                                        .padding(12.dp),
                                    HsvColor.from(Color(boardColor)),
                                    false,
                                    onColorChanged = {
                                        Log.e("ds", "background " + it.toColorInt())
                                        boardColor = it.toColorInt()
                                    }
                                )
                            }
                        }
                    }
                }

                HorizontalDivider()
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // Cancel only hides the panel, so the local copies are thrown away and
                    // drawOnScreen keeps its previous values.
                    TextButton(
                        onClick = {
                            showPanel = false
                        }
                    ) {
                        Text(context.getString(R.string.cancel))
                    }
                    // OK hides the panel and then sends all five working values to setProfile in
                    // the order pen size, pen color, eraser size, erase-background flag and board
                    // color. Every value is sent, including the ones that were never changed.
                    TextButton(
                        onClick = {
                            showPanel = false
                            drawOnScreen.setProfile(
                                penSizeState,
                                penColorState,
                                eraserSizeState,
                                eraseBackground,
                                boardColor
                            )
                        }
                    ) {
                        Text(context.getString(R.string.ok))
                    }
                }
            }
        }
    }
}

