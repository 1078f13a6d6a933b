/*
 * Renders a modal bottom sheet for managing controller settings, using a LayoutsScreenViewModel
 * and the app's default SharedPreferences. The vibration switch is stored directly in preferences.
 * Every other control is per controller type: a tab row selects index 0, 1 or 2, and that index is
 * passed to the view model's getters and setters for auto-unplug, forced player slot and
 * controller count. The add and remove buttons do not change the count themselves; they pass the
 * change to the view model's confirm dialog as a callback. SettingsPanel and PanelLabel give the
 * sections a shared framed look.
 */
package com.zenrimex.core.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.preference.PreferenceManager
import com.zenrimex.core.R
import com.zenrimex.core.ui.theme.DragHandleStyle
import com.zenrimex.core.ui.theme.PCRemoteAndroidPreviewTheme
import com.zenrimex.core.ui.theme.TechBottomSheet
import com.zenrimex.core.ui.theme.TechBottomSheetStyle

/**
 * Frames a group of settings in a rounded, bordered surface with a faint surfaceVariant fill. The
 * caller's ColumnScope content is placed in a padded Column with 10dp between children, so callers
 * can add rows without spacers.
 */
@Composable
private fun SettingsPanel(
    borderColor: Color,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.34f),
        border = BorderStroke(1.dp, borderColor),
        tonalElevation = 0.dp
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = { content() }
        )
    }
}

/**
 * Small caption text in onSurfaceVariant at 85% opacity with wider letter spacing, used for
 * section headings inside a panel.
 */
@Composable
private fun PanelLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier,
        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.85f),
        style = MaterialTheme.typography.labelSmall,
        letterSpacing = 0.7.sp
    )
}

/**
 * The default dismiss handler sets viewModel.showSettings to false. A caller that passes its own
 * onDismissRequest replaces that reset.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ControllerSettingsBottomSheet(
    viewModel: LayoutsScreenViewModel,
    modifier: Modifier = Modifier,
    onDismissRequest: () -> Unit = {
        viewModel.showSettings = false
    }
) {
    // skipPartiallyExpanded makes the sheet open straight to full height with no half-expanded
    // stop, which suits the scrolling Column below.
    val bottomSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val context = LocalContext.current
    // These colours are read once, outside the sheet content, and shared by the panels, tab row,
    // text field and menu so their borders and tints match.
    val borderColor = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.65f)
    val primaryColor = MaterialTheme.colorScheme.primary
    val tabContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.18f)

    TechBottomSheet(
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        sheetState = bottomSheetState,
        style = TechBottomSheetStyle(
            showHeaderGlow = false,
            dragHandleStyle = DragHandleStyle.Material
        )
    ) {
        val settings = PreferenceManager.getDefaultSharedPreferences(context)

        // remember means the preference is read only on first composition. After that, this state
        // drives the switch, and the switch callback keeps it and the stored value in step. A
        // missing key defaults to enabled.
        var vibrateEnable by remember {
            mutableStateOf(settings.getBoolean("enable_controller_vibration", true))
        }

        // Index of the selected controller type, starting at 0. Every per-type view model call
        // below takes this value, so changing tabs recomposes the panel with the other type's
        // settings.
        var currentTabPosition by remember { mutableIntStateOf(0) }

        // This order fixes the meaning of the tab index: 0 is Xbox, 1 is Dinput and 2 is DSU. The
        // icon choice in the controller buttons depends on the same order.
        val controllerTypes =
            listOf(ControllerTypes.Xbox, ControllerTypes.Dinput, ControllerTypes.DSU)

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 22.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(
                modifier = Modifier
                    .padding(top = 2.dp)
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // A narrow 3dp by 22dp bar in the primary colour, drawn as an accent beside the
                // title.
                Box(
                    modifier = Modifier
                        .size(width = 3.dp, height = 22.dp)
                        .clip(RoundedCornerShape(1.5.dp))
                        .background(MaterialTheme.colorScheme.primary)
                )
                Spacer(modifier = Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = stringResource(R.string.controller_manage),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleLarge,
                        letterSpacing = 0.2.sp
                    )
                }
            }
            // The vibration setting does not depend on the controller type, so it sits in its own
            // panel outside the tab-dependent one.
            SettingsPanel(borderColor = borderColor) {
                TextSwitchView(
                    text = stringResource(R.string.enable_vibrate),
                    description = stringResource(R.string.enable_vibrate_description),
                    value = vibrateEnable,
                    height = 96.dp,
                ) {
                    // Updating the local state first redraws the switch at once; apply() then
                    // writes the preference asynchronously without blocking the UI.
                    vibrateEnable = it
                    settings.edit().putBoolean("enable_controller_vibration", it).apply()
                }
            }
            // Everything in this panel below the tab row depends on currentTabPosition.
            SettingsPanel(borderColor = borderColor) {
                PanelLabel(text = stringResource(R.string.controller_type))
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentHeight(),
                    shape = RoundedCornerShape(14.dp),
                    color = tabContainerColor,
                    border = BorderStroke(1.dp, borderColor),
                    tonalElevation = 0.dp
                ) {
                    // The empty indicator and divider remove the default underline. The selected
                    // tab is marked instead by the tinted background set on each Tab.
                    PrimaryTabRow(
                        selectedTabIndex = currentTabPosition,
                        containerColor = Color.Transparent,
                        contentColor = MaterialTheme.colorScheme.onSurface,
                        indicator = {},
                        divider = {},
                    ) {
                        controllerTypes.forEachIndexed { index, types ->
                            val selected = currentTabPosition == index
                            // A selected tab gets a primary tint at 16% alpha inside a 12dp
                            // rounded shape. Unselected tabs stay transparent and use a dimmer
                            // content colour.
                            Tab(
                                selected = selected,
                                modifier = Modifier
                                    .padding(4.dp)
                                    .background(
                                        color = if (selected) primaryColor.copy(alpha = 0.16f) else Color.Transparent,
                                        RoundedCornerShape(12.dp)
                                    ),
                                onClick = {
                                    playDefaultClickSound(context)
                                    currentTabPosition = index
                                },
                                text = {
                                    Text(
                                        text = stringResource(types.title),
                                        style = MaterialTheme.typography.labelSmall,
                                        textAlign = TextAlign.Center,
                                        maxLines = 1,
                                    )
                                },
                                selectedContentColor = MaterialTheme.colorScheme.onSurface,
                                unselectedContentColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.82f),
                                icon = {
                                    Icon(
                                        painter = painterResource(types.icon),
                                        contentDescription = stringResource(types.title),
                                        modifier = Modifier.size(22.dp)
                                    )
                                }
                            )
                        }
                    }
                }

                // Auto-unplug is read from and written to the view model for the current tab
                // index, so each controller type keeps its own value. No local state holds it
                // here.
                TextSwitchView(
                    text = stringResource(R.string.unplug_controllers),
                    value = viewModel.isControllerAutoUnplug(currentTabPosition),
                ) {
                    viewModel.setControllerAutoUnplug(currentTabPosition, it)
                }

                // Order matters here: the view model's player id is used as an index into this
                // list. An id of 0 shows the per_defined entry, and 1 to 4 show force_player_1 to
                // force_player_4. An id outside 0..4 would throw on lookup.
                val listPlayerString = listOf(
                    stringResource(R.string.per_defined),
                    stringResource(R.string.force_player_1),
                    stringResource(R.string.force_player_2),
                    stringResource(R.string.force_player_3),
                    stringResource(R.string.force_player_4)
                )
                // Whether the player dropdown is open. It is kept across recompositions and shared
                // by the anchor, the trailing icon and the menu.
                val isExpended = remember {
                    mutableStateOf(false)
                }
                // The handler ignores the Boolean it receives and flips the current state instead,
                // playing a click sound each time. remember(context) keeps one lambda instance
                // until the context changes.
                val onExpandedChange = remember(context) {
                    { expande: Boolean ->
                        playDefaultClickSound(context)
                        isExpended.value = !isExpended.value
                    }
                }
                ExposedDropdownMenuBox(
                    expanded = isExpended.value,
                    onExpandedChange = onExpandedChange
                ) {
                    // Read-only anchor that shows the current choice. PrimaryNotEditable tells the
                    // menu box that tapping this field opens the menu rather than accepting typed
                    // text.
                    OutlinedTextField(
                        modifier = Modifier
                            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true)
                            .fillMaxWidth(),
                        value = listPlayerString[viewModel.getControllerPlayerId(
                            context,
                            currentTabPosition
                        )],
                        onValueChange = { },
                        readOnly = true,
                        label = { },
                        trailingIcon = {
                            ExposedDropdownMenuDefaults.TrailingIcon(
                                expanded = isExpended.value,
                            )
                        },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = primaryColor.copy(alpha = 0.7f),
                            unfocusedBorderColor = borderColor,
                            focusedContainerColor = tabContainerColor,
                            unfocusedContainerColor = tabContainerColor,
                        )
                    )

                    // Tapping outside the open menu only closes it. The stored player id changes
                    // only when a menu item is clicked.
                    ExposedDropdownMenu(
                        shape = RoundedCornerShape(14.dp),
                        containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.9f),
                        tonalElevation = 0.dp,
                        shadowElevation = 6.dp,
                        border = BorderStroke(1.dp, borderColor),
                        expanded = isExpended.value,
                        onDismissRequest = {
                            isExpended.value = false
                        }
                    ) {
                        // Each item's position in listPlayerString is the id sent to
                        // setControllerPlayerId. For example, picking the third entry stores 2 for
                        // the current controller type, which then reads back as force_player_2.
                        listPlayerString.forEachIndexed { selectIndex, selectString ->
                            DropdownMenuItem(
                                text = { Text(text = selectString) },
                                onClick = {
                                    playDefaultClickSound(context)
                                    viewModel.setControllerPlayerId(
                                        context,
                                        currentTabPosition,
                                        selectIndex
                                    )
                                    isExpended.value = false
                                }
                            )
                        }
                    }
                }
                HorizontalDivider(
                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f)
                )
                // Read once per recomposition and used both for the count label and for the number
                // of remove buttons drawn.
                val controllerCount = viewModel.getControllerCount(currentTabPosition)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    PanelLabel(
                        text = stringResource(R.string.add_remove_controller),
                        modifier = Modifier.weight(1f)
                    )
                    // Shows the current count against a fixed maximum of 4, the same limit that
                    // hides the add button below.
                    Text(
                        text = stringResource(
                            R.string.controller_count,
                            controllerCount,
                            4
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.85f),
                        style = MaterialTheme.typography.labelSmall,
                        textAlign = TextAlign.End
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Draws one remove button per existing controller. The repeat index is unused,
                    // so every button makes the same call: it asks to remove a controller of the
                    // current type, not a particular one.
                    repeat(controllerCount) {
                        // remember, keyed on context and viewModel, keeps this lambda across tab
                        // changes. It still uses the right type because currentTabPosition is a
                        // delegated state property, read when the click happens rather than when
                        // the lambda was created.
                        val onClick = remember(context, viewModel) {
                            {
                                playDefaultClickSound(context)
                                // false marks this as a removal; the add button passes true. The
                                // removal itself is passed to the view model as a callback instead
                                // of being run here.
                                viewModel.showAddOrRemoveConfirmDialog(
                                    false,
                                    currentTabPosition
                                ) {
                                    viewModel.removeController(currentTabPosition)
                                }
                            }
                        }
                        OutlinedIconButton(
                            modifier = Modifier.size(42.dp),
                            onClick = onClick,
                        ) {
                            Box(modifier = Modifier.size(28.dp), contentAlignment = Alignment.Center) {
                                // Picks the type icon by tab index. Any index other than 0, 1 or 2
                                // leaves only the delete badge.
                                when(currentTabPosition){
                                    0 -> Icon(
                                        painter = painterResource(R.drawable.gamepad),
                                        contentDescription = stringResource(R.string.x360_controller),
                                        modifier = Modifier.size(22.dp)
                                    )

                                    1 -> Icon(
                                        painter = painterResource(R.drawable.dinput_controller),
                                        contentDescription = stringResource(R.string.dinput_controller),
                                        modifier = Modifier.size(22.dp),
                                    )

                                    2 -> Icon(
                                        painter = painterResource(R.drawable.nintendo_switch),
                                        contentDescription = "nintendo switch",
                                        modifier = Modifier.size(22.dp),
                                    )
                                }

                                val deviceInfoRecyclerViewAdapterContentDeleteContentDescription =
                                    stringResource(R.string.remove)
                                // A small error-tinted delete badge in the bottom-right corner of
                                // the 28dp box marks the button as a remove action.
                                Icon(
                                    imageVector = Icons.Default.Delete,
                                    contentDescription = deviceInfoRecyclerViewAdapterContentDeleteContentDescription,
                                    modifier = Modifier
                                        .align(Alignment.BottomEnd)
                                        .size(12.dp),
                                    tint = MaterialTheme.colorScheme.error
                                )
                            }
                        }
                    }
                    // The add button appears only below the limit. With 3 controllers the row
                    // shows three remove buttons and one add button; with 4 it shows four remove
                    // buttons and no add button.
                    if (controllerCount < 4) {
                        FilledTonalIconButton(
                            onClick = remember(context, viewModel) {
                                {
                                    playDefaultClickSound(context)
                                    // true marks an addition. As in the removal path,
                                    // addController for the current type is passed as the
                                    // callback.
                                    viewModel.showAddOrRemoveConfirmDialog(
                                        true,
                                        currentTabPosition
                                    ) {
                                        viewModel.addController(currentTabPosition)
                                    }
                                }
                            },
                            modifier = Modifier.size(42.dp),
                        ) {
                            Icon(
                                imageVector = Icons.Default.Add,
                                contentDescription = null
                            )
                        }
                    }
                }
            }
        }
    }
}

@Preview
@Composable
private fun ControllerSettingsBottomSheetPreviewLight() {
    PCRemoteAndroidPreviewTheme(darkTheme = false) {
    }
}

@Preview
@Composable
private fun ControllerSettingsBottomSheetPreviewDark() {
    PCRemoteAndroidPreviewTheme(darkTheme = true) {
    }
}
