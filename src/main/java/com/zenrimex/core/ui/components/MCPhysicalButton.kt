/*
 * Maps a physical key or axis direction to press inputs, release inputs and a script, writes the
 * mapping as XML, and provides panels to capture and manage mappings. The setup view lists the
 * MCPhysicalButton entries of a shared component list. It opens the build view either on a copy of
 * one entry or on one reused new button that is reset before each add. While composed, the build
 * view keeps a broadcast receiver registered that overwrites the shown button's trigger. Save
 * passes that button to a callback that stores a copy, replacing an entry with the same trigger
 * instead of duplicating it.
 */
package com.zenrimex.core.ui.components

import android.content.Context
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenrimex.devices.Input
import java.io.File
import org.xmlpull.v1.XmlSerializer
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.zenrimex.core.R
import com.zenrimex.core.ui.main.playDefaultClickSound
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme
import com.zenrimex.core.ui.theme.SciFiPanel
import com.zenrimex.core.ui.theme.SciFiPanelBrushes
import com.zenrimex.core.ui.theme.rememberSciFiPanelBrushes
import com.zenrimex.core.ui.theme.techEmbeddedPanelColor

/**
 * Every mapped value is Compose state, so panels that show a button recompose when a capture or an
 * edit changes it in place.
 */
class MCPhysicalButton : MComponent() {

    /**
     * Used as the trigger only while motionAxis is -1. The add flow resets it to this same
     * volume-down default.
     */
    var keyCode by mutableIntStateOf(KeyEvent.KEYCODE_VOLUME_DOWN)
    /**
     * -1 selects a key trigger. Any other value is passed to MotionEvent.axisToString as an axis
     * id, and keyCode is then ignored when comparing triggers.
     */
    var motionAxis by mutableIntStateOf(-1)
    /**
     * Only the sign matters. Labels show + for values above 0 and - otherwise, so 0 is labelled -.
     * hasSameTrigger also treats 0 as matching nothing.
     */
    var motionAxisTriggerValue by mutableFloatStateOf(0f)
    /**
     * Kept as the MutableState object rather than a delegate, so the state itself can be handed to
     * KeyStrokesView and edited through it.
     */
    var script = mutableStateOf("")
    /**
     * Observable lists, so edits made through KeyStrokesView recompose readers. serialize writes
     * this list before upInputs.
     */
    var downInputs = mutableStateListOf<Input>()
    var upInputs = mutableStateListOf<Input>()

    /**
     * Compares only the six mapping values. The input lists go through isInputListEqual, and
     * fields inherited from MComponent take no part.
     */
    override fun equals(other: Any?): Boolean {
        val o = other as? MCPhysicalButton ?: return false

        return isInputListEqual(o.downInputs, downInputs)
                && isInputListEqual(o.upInputs, upInputs)
                && o.script.value == script.value
                && o.keyCode == keyCode
                && o.motionAxis == motionAxis
                && o.motionAxisTriggerValue == motionAxisTriggerValue
    }

    override fun hashCode(): Int {
        // Mixes the same six values with the usual 31 multiplier, so buttons with equal mappings
        // but different MComponent fields hash alike.
        var result = keyCode
        result = 31 * result + motionAxis
        result = 31 * result + script.value.hashCode()
        // The state list is copied with toList so the hash comes from its elements in order.
        result = 31 * result + downInputs.toList().hashCode()
        result = 31 * result + upInputs.toList().hashCode()
        result = 31 * result + motionAxisTriggerValue.hashCode()
        return result
    }

    override fun onMotionEvent(context: Context, event: MotionEvent) {

    }

    /**
     * Writes one physicalButton element. Its three trigger values go in as text children, for
     * example keyCode 25 as "25" and trigger value 0 as "0.0". Then each input writes itself
     * inside a downInputs or an upInputs wrapper, and an empty list still produces its empty
     * wrapper. Every tag uses the empty namespace.
     */
    override fun serialize(savePath: File, xmlSerializer: XmlSerializer) {
        xmlSerializer.startTag("", "physicalButton")
        xmlSerializer.startTag("", "keyCode")
        xmlSerializer.text(keyCode.toString())
        xmlSerializer.endTag("", "keyCode")
        xmlSerializer.startTag("", "motionAxis")
        xmlSerializer.text(motionAxis.toString())
        xmlSerializer.endTag("", "motionAxis")
        xmlSerializer.startTag("", "motionAxisTriggerValue")
        xmlSerializer.text(motionAxisTriggerValue.toString())
        xmlSerializer.endTag("", "motionAxisTriggerValue")
        xmlSerializer.startTag("", "downInputs")
        for (input in downInputs) {
            input.serialize(xmlSerializer)
        }
        xmlSerializer.endTag("", "downInputs")
        xmlSerializer.startTag("", "upInputs")
        for (input in upInputs) {
            input.serialize(xmlSerializer)
        }
        xmlSerializer.endTag("", "upInputs")
        xmlSerializer.endTag("", "physicalButton")
    }


}

/**
 * Create a copy of a physical button, so that changing the new instance doesn't affect the
 * old one
 */
private fun MCPhysicalButton.copyMapping(): MCPhysicalButton {
    // MComponent fields are not copied, so the copy keeps the values a freshly constructed button
    // has.
    val copy = MCPhysicalButton()
    copy.keyCode = keyCode
    copy.motionAxis = motionAxis
    copy.motionAxisTriggerValue = motionAxisTriggerValue
    copy.script.value = script.value
    // The new list holds the same Input objects as the source, so only the lists themselves are
    // independent.
    copy.downInputs.addAll(downInputs)
    copy.upInputs.addAll(upInputs)
    return copy
}

/**
 * Decides whether two buttons react to the same physical event. Storing both would make them
 * compete for it.
 */
private fun MCPhysicalButton.hasSameTrigger(other: MCPhysicalButton): Boolean {
    // A key trigger never matches an axis trigger, and two different axes never match.
    if (motionAxis != other.motionAxis) {
        return false
    }

    return if (motionAxis == -1) {
        // Both are key triggers, so only the key codes decide.
        keyCode == other.keyCode
    } else {
        // Same axis, same direction. For example, 0.8 and 0.3 give 0.24, a match. 0.8 and -0.5
        // give -0.4, no match. If either value is 0 the product is 0, which is not above 0, so a 0
        // trigger matches nothing, not even another 0.
        motionAxisTriggerValue * other.motionAxisTriggerValue > 0f
    }
}

/**
 * Stores a copy of the button, at the position of the first entry with the same trigger or else at
 * the end.
 */
private fun SnapshotStateList<MComponent>.upsertPhysicalButton(mcPhysicalButton: MCPhysicalButton) {
    // The copy keeps the list from holding the reused add-flow button. Later adds reset and change
    // that button, which would otherwise alter entries already saved.
    val incoming = mcPhysicalButton.copyMapping()
    // Only the first match is replaced. A duplicate already further down the list stays there.
    val existingIndex =
        indexOfFirst { component ->
            component is MCPhysicalButton && component.hasSameTrigger(incoming)
        }

    if (existingIndex == -1) {
        add(incoming)
    } else {
        this[existingIndex] = incoming
    }
}

/**
 * Shows the trigger of mcPhysicalButton and editors for its actions. The trigger is captured from
 * broadcasts while this is composed. Cancel only calls onClickClose, and Save only calls
 * onPhysicalButton with the shown instance, so closing after a save is up to the caller.
 */
@Composable
fun MCPhysicalButtonBuildView(
    mcPhysicalButton: MCPhysicalButton,
    onClickClose: () -> Unit,
    onPhysicalButton: (newPhysicalButton: MCPhysicalButton) -> Unit,
) {
    val context = LocalContext.current
    val sciFiBrushes = rememberSciFiPanelBrushes()

    // The receiver below is created once, so capturing the parameter directly would freeze it at
    // the first button passed in.
    val currentButton by rememberUpdatedState(mcPhysicalButton)

    // Remembered without keys, so one receiver object exists for the whole composition. onDispose
    // can then unregister exactly the instance that was registered.
    val broadcastReceiver = remember {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // read through the updated state so the registered receiver always edits the current button
                val button = currentButton
                // A null intent changes nothing.
                intent ?: return
                // A missing motionAxis extra reads as -1 and so records a key trigger.
                val motionAxis = intent.getIntExtra("motionAxis", -1)
                // The received trigger is written straight into the shown button. When editing,
                // that button is a copy of the list entry.
                button.motionAxis = motionAxis
                // Each write goes to Compose state, so inputName and hasAxis are recomputed and
                // the label animates to the new value.
                if (motionAxis == -1) {
                    // Falls back to the current key code when the extra is missing. The old
                    // motionAxisTriggerValue is left untouched.
                    button.keyCode = intent.getIntExtra("keyCode", button.keyCode)
                } else {
                    // A missing value reads as 0, which hasSameTrigger never treats as matching.
                    // keyCode keeps its old value.
                    button.motionAxisTriggerValue = intent.getFloatExtra("motionAxisTriggerValue", 0f)
                }
            }
        }
    }

    // Keyed on Unit, so registration happens once when the panel enters the composition and is
    // undone when it leaves, not on every recomposition.
    DisposableEffect(Unit) {
        val intentFilter = IntentFilter("com.zenrimex.input.event")
        Log.e("ds", "registerReceiver")
        // RECEIVER_NOT_EXPORTED exists from API 33 and limits delivery to broadcasts sent by this
        // app. Older releases use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(
                broadcastReceiver,
                intentFilter,
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            context.registerReceiver(
                broadcastReceiver,
                intentFilter
            )
        }
        onDispose {
            Log.e("ds", "onDispose")
            // Leaving the receiver registered would keep it alive and keep overwriting a button no
            // longer shown.
            context.unregisterReceiver(broadcastReceiver)
        }
    }

    // Axis triggers read as the axis name plus a direction, for example "AXIS_X +" for value 0.7
    // and "AXIS_X -" for -0.7 or 0. Keys read as the key-code name.
    val inputName = if (mcPhysicalButton.motionAxis != -1) {
        if (mcPhysicalButton.motionAxisTriggerValue > 0) {
            "${MotionEvent.axisToString(mcPhysicalButton.motionAxis)} +"
        } else {
            "${MotionEvent.axisToString(mcPhysicalButton.motionAxis)} -"
        }
    } else {
        KeyEvent.keyCodeToString(mcPhysicalButton.keyCode)
    }

    // Chooses both the type chip text and the capture hint below.
    val hasAxis = mcPhysicalButton.motionAxis != -1
    MCBuildPanel(
        title = stringResource(R.string.physical_button),
        subtitle = stringResource(R.string.physical_button_build_subtitle),
        icon = Icons.Default.Edit,
        width = 360.dp,
        onClickClose = onClickClose
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            SciFiPanel(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                backgroundBrush = sciFiBrushes.background,
                borderBrush = sciFiBrushes.border,
                contentPadding = PaddingValues(12.dp)
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    androidx.compose.material3.Text(
                        text = stringResource(R.string.physical_button_trigger),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleSmall
                    )
                    androidx.compose.material3.Text(
                        text = stringResource(R.string.press_to_setup_physical),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        color = techEmbeddedPanelColor(alpha = 0.34f),
                        tonalElevation = 2.dp
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 14.dp, vertical = 12.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Surface(
                                    shape = RoundedCornerShape(10.dp),
                                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
                                ) {
                                    androidx.compose.material3.Text(
                                        text = if (hasAxis) {
                                            stringResource(R.string.physical_button_type_axis)
                                        } else {
                                            stringResource(R.string.physical_button_type_key)
                                        },
                                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                                        color = MaterialTheme.colorScheme.primary,
                                        style = MaterialTheme.typography.labelMedium
                                    )
                                }
                                // Animates between old and new label text whenever a capture
                                // changes inputName.
                                AnimatedContent(targetState = inputName, label = "input_value") { value ->
                                    androidx.compose.material3.Text(
                                        text = value,
                                        color = MaterialTheme.colorScheme.onSurface,
                                        style = MaterialTheme.typography.titleLarge
                                    )
                                }
                            }

                            androidx.compose.material3.Text(
                                text = if (hasAxis) {
                                    stringResource(R.string.physical_button_capture_axis_hint)
                                } else {
                                    stringResource(R.string.physical_button_capture_key_hint)
                                },
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }

            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                androidx.compose.material3.Text(
                    text = stringResource(R.string.physical_button_actions),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleSmall
                )

                // Edits here change the shown button's own lists and script in place.
                KeyStrokesView(
                    mcPhysicalButton.downInputs,
                    mcPhysicalButton.upInputs,
                    mcPhysicalButton.script
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
                verticalAlignment = Alignment.Top
            ) {
                // Values already captured or edited stay in the shown button. When editing, that
                // button is a copy, so the list is untouched. When adding, the reused button is
                // reset on the next add.
                TextButton(
                    onClick = onClickClose,
                    content = {
                        androidx.compose.material3.Text(
                            text = stringResource(R.string.cancel)
                        )
                    }
                )
                // Keyed on the button so Save passes the instance now shown. The receiver changes
                // that instance, and the save handler copies it.
                val onEventPhysicalButton = remember(onPhysicalButton, mcPhysicalButton) {
                    { onPhysicalButton(mcPhysicalButton) }
                }
                // Saving does not close the panel here. The setup view's callback hides it.
                Button(
                    onClick = onEventPhysicalButton,
                    content = {
                        androidx.compose.material3.Text(
                            text = stringResource(R.string.save)
                        )
                    }
                )
            }
        }
    }
}

/**
 * Lists every MCPhysicalButton in mComponentList with edit and delete actions and an add action. A
 * second panel is composed with the build view while showSubDialog is true.
 */
@Composable
fun MCPhysicalButtonsSetupView(
    mComponentList: SnapshotStateList<MComponent>,
    onClickClose: () -> Unit,
) {
    val context = LocalContext.current
    val sciFiBrushes = rememberSciFiPanelBrushes()
    // While this is true, closing the panel, deleting rows and adding are all blocked, so the list
    // cannot change under an open build view.
    var showSubDialog by remember { mutableStateOf(false) }
    // -1 means a new button is being built instead of an existing one in the list being edited
    var editIndex by remember { mutableIntStateOf(-1) }
    // One instance is reused for every add. It is reset before each add and is only ever stored as
    // a copy.
    val newMcPhysicalButton = remember { MCPhysicalButton() }

    MCBuildPanel(
        title = stringResource(R.string.physical_buttons_setup),
        subtitle = stringResource(R.string.physical_buttons_setup_subtitle),
        icon = Icons.Default.Edit,
        width = 360.dp,
        onClickClose = remember(context, onClickClose) {
            {
                // Closing is ignored while the build view is open, so the outer panel cannot
                // disappear while the build view is still shown.
                if (!showSubDialog) {
                    playDefaultClickSound(context)
                    onClickClose()
                }
            }
        }
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            SciFiPanel(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                backgroundBrush = sciFiBrushes.background,
                borderBrush = sciFiBrushes.border,
                contentPadding = PaddingValues(12.dp)
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    androidx.compose.material3.Text(
                        text = stringResource(R.string.physical_buttons_assigned),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleSmall
                    )

                    // The empty message appears whenever no entry is a physical button, even if
                    // the list holds other components.
                    val hasPhysicalButton = mComponentList.any { it is MCPhysicalButton }
                    if (!hasPhysicalButton) {
                        androidx.compose.material3.Text(
                            text = stringResource(R.string.physical_buttons_empty),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    } else {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // forEachIndexed over the full list gives each row its real position,
                            // which is what editIndex and removeAt need.
                            mComponentList.forEachIndexed { index, component ->
                                if (component is MCPhysicalButton) {
                                    val inputName = if (component.motionAxis != -1) {
                                        if (component.motionAxisTriggerValue > 0) {
                                            "${MotionEvent.axisToString(component.motionAxis)} +"
                                        } else {
                                            "${MotionEvent.axisToString(component.motionAxis)} -"
                                        }
                                    } else {
                                        // Falls back to the localized unknown text if
                                        // keyCodeToString yields null.
                                        KeyEvent.keyCodeToString(component.keyCode) ?: stringResource(R.string.unknown)
                                    }

                                    Surface(
                                        modifier = Modifier.fillMaxWidth(),
                                        shape = RoundedCornerShape(14.dp),
                                        color = techEmbeddedPanelColor(alpha = 0.32f),
                                        tonalElevation = 2.dp
                                    ) {
                                        Row(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(horizontal = 12.dp, vertical = 10.dp),
                                            verticalAlignment = Alignment.CenterVertically,
                                            horizontalArrangement = Arrangement.Start
                                        ) {
                                            Column(
                                                modifier = Modifier.weight(1f),
                                                verticalArrangement = Arrangement.Top,
                                                horizontalAlignment = Alignment.Start
                                            ) {
                                                androidx.compose.material3.Text(
                                                    text = inputName,
                                                    color = MaterialTheme.colorScheme.onSurface,
                                                    style = MaterialTheme.typography.bodyMedium
                                                )
                                                androidx.compose.material3.Text(
                                                    text = stringResource(R.string.physical_button_tap_edit_hint),
                                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                    style = MaterialTheme.typography.labelSmall
                                                )
                                            }

                                            // Keyed on the row index so each row's callback opens
                                            // the editor on its own entry.
                                            val onEditPhysicalButton = remember(index) {
                                                {
                                                    editIndex = index
                                                    showSubDialog = true
                                                }
                                            }
                                            IconButton(
                                                onClick = onEditPhysicalButton,
                                                content = {
                                                    Icon(
                                                        imageVector = Icons.Default.Edit,
                                                        contentDescription = stringResource(R.string.Edit)
                                                    )
                                                }
                                            )

                                            // Removal is by position and is skipped while the
                                            // build view is open. For example, deleting index 1
                                            // while index 3 is being edited would shift that entry
                                            // to 2, and Save would then overwrite the wrong slot.
                                            val onDeletePhysicalButton: () -> Unit = remember(mComponentList, index) {
                                                {
                                                    if (!showSubDialog) {
                                                        mComponentList.removeAt(index)
                                                    }
                                                }
                                            }

                                            IconButton(
                                                onClick = onDeletePhysicalButton,
                                                content = {
                                                    Icon(
                                                        imageVector = Icons.Default.Delete,
                                                        contentDescription = stringResource(R.string.delete)
                                                    )
                                                }
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
                verticalAlignment = Alignment.Top
            ) {
                // Resets the reused button to the same defaults its fields start with, so a new
                // mapping never inherits the previous add.
                val onAddPhysicalButton = remember(newMcPhysicalButton) {
                    {
                        editIndex = -1
                        newMcPhysicalButton.keyCode = KeyEvent.KEYCODE_VOLUME_DOWN
                        newMcPhysicalButton.motionAxis = -1
                        newMcPhysicalButton.motionAxisTriggerValue = 0f
                        newMcPhysicalButton.downInputs.clear()
                        newMcPhysicalButton.upInputs.clear()
                        newMcPhysicalButton.script.value = ""
                        showSubDialog = true
                    }
                }
                // Disabled while the build view is open, matching the guards on close and delete.
                FilledTonalButton(
                    onClick = onAddPhysicalButton,
                    enabled = !showSubDialog,
                    content = {
                        androidx.compose.material3.Text(
                            text = stringResource(R.string.physical_buttons_add)
                        )
                    }
                )
            }
        }
    }

    if (showSubDialog) {
        if (editIndex != -1) {
            // Editing works on a copy, so Cancel leaves the list entry unchanged. This branch
            // leaves the composition when the panel closes, so reopening the same index makes a
            // fresh copy. The cast holds because editIndex is only set from physical-button rows.
            val item = remember(editIndex) { (mComponentList[editIndex] as MCPhysicalButton).copyMapping() }
            val onClosePhysicalButton = remember {
                {
                    showSubDialog = false
                }
            }
            // editIndex is read when Save runs, not when the lambda is created, so it always
            // points at the row that opened the panel.
            val onEventPhysicalButton = remember(mComponentList) {
                { it: MCPhysicalButton ->
                    showSubDialog = false
                    // The edited entry is replaced in place by a copy, and any other entry with
                    // the same trigger is removed.
                    val edited = it.copyMapping()
                    // Stores a further copy, so the list does not share the instance the closing
                    // panel held.
                    mComponentList[editIndex] = edited
                    // The identity check keeps the entry just stored. For example, with entries at
                    // 0 and 2 both on KEYCODE_VOLUME_UP after editing index 2, the entry at 0 is
                    // removed and the edited one moves to index 0.
                    mComponentList.removeAll { c -> c !== edited && c is MCPhysicalButton && c.hasSameTrigger(edited) }
                    Unit
                }
            }
            MCPhysicalButtonBuildView(item, onClosePhysicalButton, onEventPhysicalButton)
        } else {
            val onClosePhysicalButton = remember {
                {
                    showSubDialog = false
                }
            }
            val onEventPhysicalButton = remember(mComponentList) {
                { it: MCPhysicalButton ->
                    showSubDialog = false
                    // upsertPhysicalButton copies the reused button before storing it.
                    mComponentList.upsertPhysicalButton(it)
                }
            }
            // Captures are written into the reused button itself, which the add action reset.
            MCPhysicalButtonBuildView(newMcPhysicalButton, onClosePhysicalButton, onEventPhysicalButton)
        }
    }
}

/**
 * Shows the build view with a default volume-down button and callbacks that do nothing.
 */
@Composable
@Preview
fun MCPhysicalButtonBuildPreview() {
    PCRemoteAndroidTheme {
        val mcPhysicalButt = MCPhysicalButton()
        MCPhysicalButtonBuildView(mcPhysicalButt, {}, {})
    }
}
