/*
 * Defines a DSU sensor component that stores an initial on/off flag and a frame given as fractions
 * of its parent, writes both to XML, and provides two Compose screens for it. At run time
 * MCDSUSensorView places a labelled switch inside the frame, and the switch turns the motion
 * sensor listeners of MCDSUSensorViewModel on or off. In the editor, MCDSUSensorBuildView keeps
 * the listeners on while it is shown and lets the user edit the initial flag. Both screens
 * register listeners in a DisposableEffect and call disableSensor on dispose, so sensor input
 * stops when either view leaves the composition.
 */
package com.zenrimex.core.ui.components

import android.content.Context
import android.view.MotionEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import org.xmlpull.v1.XmlSerializer
import android.util.Log
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenrimex.core.R
import com.zenrimex.core.ui.main.TextSwitchView
import com.zenrimex.core.ui.main.playDefaultClickSound
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme
import com.zenrimex.core.ui.theme.techGlassPanel
import kotlin.math.roundToInt

class MCDSUSensor : MComponent() {
    /**
     * Backed by Compose state, so views that read it recompose when the editor switch changes it.
     * It sets only the run-time switch's starting position and whether listeners start on. The
     * run-time switch never writes back to it.
     */
    var isInitialEnable: Boolean by mutableStateOf(false)

    /**
     * Equal only to another MCDSUSensor with the same flag for which the base class comparison
     * also holds.
     */
    override fun equals(other: Any?): Boolean {
        val sameClass = other is MCDSUSensor && other.isInitialEnable == isInitialEnable
        return sameClass && super.equals(other)
    }

    /**
     * Hashes the flag alone, so equal sensors always share a hash, while sensors that differ only
     * in base fields collide.
     */
    override fun hashCode(): Int {
        return isInitialEnable.hashCode()
    }

    /**
     * Writes one dsuSensor element holding an isInitialEnable child with text 1 or 0, then a shape
     * child whose attributes are the four frame fractions; savePath is not used.
     */
    override fun serialize(savePath: File, xmlSerializer: XmlSerializer) {
        xmlSerializer.run {
            startTag("", "dsuSensor")
            startTag("", "isInitialEnable")
            if (isInitialEnable) {
                text("1")
            } else {
                text("0")
            }
            endTag("", "isInitialEnable")
            // A frame at 0.1, 0.2 with width 0.3 and height 0.15 is written as left="0.1"
            // top="0.2" width="0.3" height="0.15".
            startTag("", "shape")
            attribute("", "left", mx.toString())
            attribute("", "top", my.toString())
            attribute("", "width", mWidth.toString())
            attribute("", "height", mHeight.toString())
            endTag("", "shape")
            endTag("", "dsuSensor")
        }
    }

    override fun onMotionEvent(context: Context, event: MotionEvent) {

    }
}

/**
 * Draws the sensor's switch at its frame inside a parent of parentSizePixel pixels, and drives the
 * view model's listeners from that switch.
 */
@Composable
fun MCDSUSensorView(
    parentSizePixel: IntSize,
    mcSensor: MCDSUSensor,
    lifecycleOwner: LifecycleOwner = LocalLifecycleOwner.current,
    viewModel: MCDSUSensorViewModel = viewModel(factory = MCDSUSensorViewModelFactory(mcSensor))
)
{
    // Seeded once from isInitialEnable; later toggles live only here and are not written back to
    // the component.
    val state = remember {
        mutableStateOf(mcSensor.isInitialEnable)
    }



    val context = LocalContext.current
    // Keyed on lifecycleOwner, so this runs again only when that owner changes. Listeners start if
    // the sensor is set to begin enabled, and are removed when the effect leaves.
    DisposableEffect(lifecycleOwner) {
        Log.e("ds", "DisposableEffect")
        if (mcSensor.isInitialEnable)
            viewModel.enableSensor(context)
        onDispose {
            viewModel.disableSensor(context)
        }
    }

    val parentWidth = parentSizePixel.width.toFloat()
    val parentHeight = parentSizePixel.height.toFloat()
    // Fractions are scaled to pixels; for example, mx 0.25 in a 1200 px wide parent places the box
    // 300 px from the left.
    val offsetX = mcSensor.mx * parentWidth
    val offsetY = mcSensor.my * parentHeight
    val switchWidth = mcSensor.mWidth * parentWidth
    val switchHeight = mcSensor.mHeight * parentHeight
    // The switch side is the smaller frame side, so a 240 by 90 px frame yields a 90 px switch
    // that fits both ways.
    val switchSize = if (switchWidth >= switchHeight) switchHeight else switchWidth

    val density = LocalDensity.current
    // Pixel sizes and offsets are converted to dp through the current density, because size and
    // offset here take dp.
    Box(
        modifier = Modifier
            .size(
                width = with(density) { switchWidth.toDp() },
                height = with(density) { switchHeight.toDp() }
            )
            .offset(
                x = with(density) { offsetX.toDp() },
                y = with(density) { offsetY.toDp() }
            )
            .techGlassPanel(18.dp, 0.2f, 0.18f),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                "DSU",
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
            // The change handler flips the remembered state instead of using the value passed in.
            // It then registers or unregisters the listeners to match the new state.
            Switch(
                modifier = Modifier
                    .size(
                        with(density) {
                            switchSize.toDp()
                        }
                    ),
                checked = state.value,
                onCheckedChange = {
                    state.value = !state.value
                    if (state.value) viewModel.enableSensor(context) else viewModel.disableSensor(context)
                },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = MaterialTheme.colorScheme.onPrimary,
                    checkedTrackColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.65f),
                    uncheckedThumbColor = MaterialTheme.colorScheme.onSurface,
                    uncheckedTrackColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f),
                    uncheckedBorderColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)
                )
            )
        }
    }
}

/**
 * Editor panel for the sensor: a draggable card with a close button, the initial state switch and
 * the shared frame editor.
 */
@Composable
fun MCDSUSensorBuildView(
    mcDSUSensor: MCDSUSensor,
    onClickClose: () -> Unit,
    onClickRemove: () -> Unit,
    lifecycleOwner: LifecycleOwner = LocalLifecycleOwner.current,
    sensorDSUViewModel: MCDSUSensorViewModel = viewModel(factory = MCDSUSensorViewModelFactory(mcDSUSensor))
) {

    // Drag offset of the card in pixels, starting at its laid-out position and kept for as long as
    // this composable stays composed.
    val offsetX = remember { mutableFloatStateOf(0f) }
    val offsetY = remember { mutableFloatStateOf(0f) }
    val context = LocalContext.current
    // Listeners run for as long as the editor is shown, whatever the initial flag says, and are
    // removed on dispose.
    DisposableEffect(lifecycleOwner) {
        sensorDSUViewModel.enableSensor(context)
        onDispose {
            sensorDSUViewModel.disableSensor(context)
        }
    }

    Card(modifier = Modifier
        .width(300.dp)
        .offset { IntOffset(offsetX.floatValue.roundToInt(), offsetY.floatValue.roundToInt()) }
        .pointerInput(Unit) {
            // Each drag delta is consumed and added to the offsets, so the card follows the
            // finger; dragging 40 px right and 10 px up adds 40 to offsetX and -10 to offsetY.
            detectDragGestures { change, dragAmount ->
                change.consume()
                offsetX.floatValue += dragAmount.x
                offsetY.floatValue += dragAmount.y
            }
        },
        elevation = CardDefaults.cardElevation(
            defaultElevation = 12.dp,
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(stringResource(R.string.dsu_sensor))
            Spacer(Modifier.weight(1f))
            IconButton(
                onClick = {
                    playDefaultClickSound(context)
                    onClickClose()
                }
            ) {
                MCIcons.Close.image()
            }
        }

        HorizontalDivider()
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The label joins the initial state text with on or off from the current flag. The
            // switch writes straight to the component, and the component's state backing makes the
            // label update.
            TextSwitchView(
                stringResource(R.string.initial_state) +
                        (
                                if (mcDSUSensor.isInitialEnable)
                                    stringResource(R.string.on)
                                else stringResource(R.string.off)
                                ),
                value = mcDSUSensor.isInitialEnable,
            ) { mcDSUSensor.isInitialEnable = it }

            HorizontalDivider()

            // The remove callback is wrapped in a fresh lambda before it is handed to the frame
            // editor.
            MComponentFrameBuildView(mcDSUSensor, onClickRemove = { onClickRemove() })
        }


    }

}

/**
 * Preview with a fresh sensor and no-op callbacks.
 */
@Preview
@Composable
fun MCDSUSensorBuildPreview() {
    PCRemoteAndroidTheme {
        Box(modifier = Modifier.fillMaxSize()) {
            MCDSUSensorBuildView(MCDSUSensor(), {}, {})
        }
    }
}
