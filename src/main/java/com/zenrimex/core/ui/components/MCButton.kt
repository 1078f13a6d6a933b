/*
 * Models an on-screen touch button and the Compose screens that show and edit it. MCButton holds
 * the button's inputs, script, icon and mode settings in Compose state, turns touch events into
 * input sends or script runs, and writes itself to XML. MCButtonView draws the button at a
 * fraction of its parent's size and opens the confirmation dialog. MCButtonBuildView edits the
 * same state objects, so changes show at once. On touch, confirmation comes first, then repeat,
 * hold, script and plain sending; the editor keeps hold and repeat exclusive by writing the
 * sentinel values the touch handler tests.
 */
package com.zenrimex.core.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.view.MotionEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenrimex.controls.LayoutParser
import com.zenrimex.core.ui.main.playDefaultClickSound
import com.zenrimex.devices.Input
import com.zenrimex.utilities.MFile
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlSerializer
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SmartButton
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.zenrimex.core.R
import com.zenrimex.core.ui.main.TextSwitchView
import com.zenrimex.core.ui.theme.SciFiPanel
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme
import com.zenrimex.core.ui.theme.rememberSciFiPanelBrushes

/**
 * Every setting lives in Compose state, so MCButtonView and MCButtonBuildView recompose whenever
 * the touch handler or the editor changes it.
 */
class MCButton() : MComponent() {
    /**
     * Kept as a bare MutableState rather than a delegate, so the same state object can be handed
     * to KeyStrokesView. A non-blank value makes plain and repeat presses run it instead of
     * sending downInputs; hold mode ignores it.
     */
    var script = mutableStateOf("")
    /**
     * downInputs are sent on press and upInputs on release; state lists, so edits in
     * KeyStrokesView redraw the editor.
     */
    var downInputs = mutableStateListOf<Input>()
    var upInputs = mutableStateListOf<Input>()
    var text by mutableStateOf("")
    var iconBitmap by mutableStateOf<Bitmap?>(null)
    var isNeedConfirm by mutableStateOf(false)

    /**
     * Milliseconds a press must last before the key latches down. Any value of 0 or below turns
     * hold mode off, and -1 is what the editor writes when its switch is off.
     */
    private val holdTriggerDurationState = mutableLongStateOf(-1L)
    /**
     * Delayed job that sets isHoldActive; it is cancelled when the release comes before the delay
     * ends.
     */
    private var holdActiveJob: Job? = null

    var holdTriggerDuration: Long
        get() = holdTriggerDurationState.longValue
        set(value) {
            holdTriggerDurationState.longValue = value
        }

    /**
     * True once a hold has latched. It is not written by serialize and lives only in this object.
     */
    private var isHoldActive by mutableStateOf(false)
    /**
     * Set on release when isNeedConfirm is on; MCButtonView shows its dialog while this is true.
     */
    var showSendConfirmDialog by mutableStateOf(false)

    /**
     * 0 means repeat mode is off, -1 repeats without end, and a positive n runs n rounds per
     * press.
     */
    private val repeatTimesState = mutableIntStateOf(0)
    var repeatTimes: Int
        get() = repeatTimesState.intValue
        set(value) {
            repeatTimesState.intValue = value
        }

    /**
     * Pause in milliseconds after each repeat round; the editor only stores positive values here.
     */
    private val repeatTimeIntervalState = mutableLongStateOf(1000L)
    var repeatTimeInterval: Long
        get() = repeatTimeIntervalState.longValue
        set(value) {
            repeatTimeIntervalState.longValue = value
        }
    /**
     * The running repeat loop. It is public so MCButtonView can cancel it when the view leaves
     * composition; a second press also stops it.
     */
    var repeatJob: Job? = null

    /**
     * Drives the pressed look in MCButtonView; the repeat loop flips it every round, so the button
     * blinks while repeating.
     */
    var isDown by mutableStateOf(false)

    /**
     * Only ACTION_DOWN and ACTION_UP are handled, so other actions such as ACTION_MOVE or
     * ACTION_CANCEL change nothing. Order of checks on press: confirmation, repeat, hold, script,
     * plain.
     */
    override fun onMotionEvent(context: Context, event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The click sound plays on every press, even when confirmation defers the send to
                // the dialog.
                playDefaultClickSound(context)
                // With confirmation on, a press only makes the sound; nothing is sent before the
                // dialog's OK.
                if (!isNeedConfirm) {
                    isDown = true

                    // Repeat is checked before hold and script, so it wins if both repeatTimes and
                    // holdTriggerDuration are set.
                    if (repeatTimes != 0) {
                        keyVibrate()

                        // A press during an active run stops that run, so one press starts a
                        // repeat and the next press ends it.
                        val job = repeatJob
                        if (job != null && job.isActive) {
                            job.cancel()
                            isDown = false
                            return
                        }

                        // The loop runs on Dispatchers.Default, and only the isDown writes are
                        // switched to Main. hasScript is read once, so editing the script during a
                        // run changes the script text of later rounds but not whether a script or
                        // the input lists are used.
                        repeatJob = CoroutineScope(Dispatchers.Default).launch {
                            val hasScript = script.value.isNotBlank()
                            // Example: with repeatTimes 3, an interval of 1000 and no script,
                            // isDown is true before the loop and then goes false, true, false over
                            // rounds 0 to 2. Each round sends downInputs, waits 50 ms, sends
                            // upInputs and waits 1000 ms, about 3.15 s in all. repeatTimes is read
                            // again at every check, so an edit during the run moves the end.
                            var count = 0
                            // repeatTimes == -1 repeats until the job is cancelled
                            while (count < repeatTimes || repeatTimes == -1) {
                                withContext(Dispatchers.Main) {
                                    isDown = !isDown
                                }

                                if (hasScript) {
                                    runScript(script.value)
                                } else {
                                    sendInput(downInputs)
                                    delay(50)
                                    sendInput(upInputs)
                                }
                                Log.e("ds", "repeat $count")
                                delay(repeatTimeInterval)
                                count++
                            }
                            // Reached only when the loop ends normally. A cancelled run skips it,
                            // which is why the second press and the view's dispose clear isDown
                            // themselves.
                            withContext(Dispatchers.Main) {
                                isDown = false
                            }
                        }
                        return
                    }

                    // Hold mode: a short press acts like a plain key, while a press held past
                    // holdTriggerDuration leaves downInputs latched. Example with 1000: release at
                    // 400 ms sends upInputs and cancels the timer; release at 1500 ms sends
                    // nothing, and the key stays down until the next press.
                    if (holdTriggerDuration > 0) {
                        // A press after a latch only clears the flag. The ACTION_UP that follows
                        // then finds isHoldActive false and sends upInputs.
                        if (isHoldActive) {
                            isHoldActive = false
                            keyVibrate()
                            return
                        } else {
                            keyVibrate()
                            sendInput(downInputs)
                            // downInputs are already sent, so the timer only marks the latch and
                            // vibrates.
                            holdActiveJob = CoroutineScope(Dispatchers.Default).launch {
                                delay(holdTriggerDuration)
                                isHoldActive = true
                                keyVibrate()
                            }
                            return
                        }
                    }

                    // Script mode runs the script in the background and sends no downInputs; the
                    // matching release sends no upInputs either.
                    if (!script.value.isBlank()) {
                        keyVibrate()
                        CoroutineScope(Dispatchers.Default).launch {
                            runScript(script.value)
                        }
                        return
                    }
                    // Plain mode: downInputs now, upInputs on release.
                    keyVibrate()
                    sendInput(downInputs)
                }
            }

            MotionEvent.ACTION_UP -> {
                // With confirmation on, the release opens the dialog and clears the pressed look;
                // the dialog's OK sends both lists at once.
                if (isNeedConfirm) {
                    showSendConfirmDialog = true
                    isDown = false
                    return
                }

                // Only non-repeat buttons react to release. In repeat mode the loop alone decides
                // when the button stops looking pressed.
                if (repeatTimes == 0) {
                    // With hold off, the release ends a plain press, or for a script only clears
                    // the pressed look.
                    if (holdTriggerDuration <= 0) {
                        if (script.value.isBlank()) {
                            sendInput(upInputs)
                        }
                        isDown = false
                        return
                    }

                    // With hold on but not latched, the press ended before the timer fired, so it
                    // is released like a plain key. When latched, the release is ignored and
                    // isDown stays true, keeping the button drawn as pressed.
                    if (!isHoldActive) {
                        sendInput(upInputs)
                        holdActiveJob?.cancel()
                        isDown = false
                    }
                }
            }
        }
    }

    /**
     * Compares every saved setting plus MComponent's own equality, with input lists checked by
     * isInputListEqual. The runtime fields isDown, isHoldActive, showSendConfirmDialog and both
     * jobs are left out, so a pressed button still equals an idle one with the same settings.
     */
    override fun equals(other: Any?): Boolean {
        val other_ = (other as? MCButton) ?: return false

        return other_.let {
            (isInputListEqual(it.downInputs, downInputs)
                    && isInputListEqual(it.upInputs, upInputs)
                    && it.script.value == script.value
                    && it.text == text
                    && it.iconBitmap == iconBitmap
                    && it.isNeedConfirm == isNeedConfirm
                    && it.holdTriggerDuration == holdTriggerDuration
                    && it.repeatTimes == repeatTimes
                    && it.repeatTimeInterval == repeatTimeInterval
                    && super.equals(other))
        }
    }

    /**
     * Writes one button element whose children come in a fixed order: name, background with up and
     * down, downIcon, upIcon, shape, downInputs, upInputs, script, needConfirm,
     * holdTriggerDuration, repeatTimes and repeatTimeInterval.
     */
    override fun serialize(savePath: File, xmlSerializer: XmlSerializer) {
        with(xmlSerializer) {
            startTag("", "button")

            startTag("", "name")
            text(text)
            endTag("", "name")

            // The background entries and upIcon are always written empty; only the bitmap goes
            // into downIcon.
            startTag("", "background")
            startTag("", "up")
            text("")
            endTag("", "up")
            startTag("", "down")
            text("")
            endTag("", "down")

            endTag("", "background")

            // Each call saves the bitmap into savePath under a fresh random name from
            // MFile.genRandomString and writes what trySaveDrawable returns. With no bitmap, the
            // element is written empty.
            val downIconPath =
                iconBitmap?.let {
                    val drawableFileName = MFile.genRandomString()
                    LayoutParser.trySaveDrawable(savePath, drawableFileName, it)
                } ?: ""

            startTag("", "downIcon")
            text(downIconPath)
            endTag("", "downIcon")
            startTag("", "upIcon")
            text("")
            endTag("", "upIcon")

            // Position and size are written as the fractions mx, my, mWidth and mHeight that
            // MCButtonView multiplies by the parent size, not as pixels.
            startTag("", "shape")
            attribute("", "left", mx.toString())

            attribute("", "top", my.toString())
            attribute("", "width", mWidth.toString())
            attribute("", "height", mHeight.toString())
            endTag("", "shape")

            // Each Input writes its own child elements; an empty list gives an empty wrapper.
            startTag("", "downInputs")
            downInputs.forEach {
                it.serialize(xmlSerializer)
            }
            endTag("", "downInputs")

            startTag("", "upInputs")

            upInputs.forEach {
                it.serialize(xmlSerializer)
            }
            endTag("", "upInputs")

            startTag("", "script")
            text(script.value)
            endTag("", "script")

            startTag("", "needConfirm")
            // Flags and numbers go out as plain text, so the -1 and 0 sentinels for hold and
            // repeat are written exactly as stored.
            text(if (isNeedConfirm) "true" else "false")
            endTag("", "needConfirm")

            startTag("", "holdTriggerDuration")
            text(holdTriggerDuration.toString())
            endTag("", "holdTriggerDuration")

            startTag("", "repeatTimes")
            text(repeatTimes.toString())
            endTag("", "repeatTimes")

            startTag("", "repeatTimeInterval")
            text(repeatTimeInterval.toString())
            endTag("", "repeatTimeInterval")

            endTag("", "button")
        }
    }

    /**
     * Mixes the same settings as equals with the usual 31 multiplier. Each state list is copied
     * with toList, so its part is the hash of a plain List of the current items.
     */
    override fun hashCode(): Int {
        var result = script.value.hashCode()
        result = 31 * result + downInputs.toList().hashCode()
        result = 31 * result + upInputs.toList().hashCode()
        result = 31 * result + text.hashCode()
        result = 31 * result + (iconBitmap?.hashCode() ?: 0)
        result = 31 * result + isNeedConfirm.hashCode()
        result = 31 * result + holdTriggerDuration.hashCode()
        result = 31 * result + repeatTimes
        result = 31 * result + repeatTimeInterval.hashCode()
        return result
    }
}

/**
 * Draws one button inside its parent and hosts its confirmation dialog. Size and offset are
 * fractions of parentSizePixel, and forceTransparent draws the button in its idle look with a
 * clear background, whether pressed or not.
 */
@Composable
fun MCButtonView(
    parentSizePixel: IntSize,
    mcButton: MCButton,
    enabled: Boolean = true,
    forceTransparent: Boolean = false
) {
    // OK passes both lists to MComponent.sendInput in one call and does not run the script. Cancel
    // and dismiss only clear the flag.
    if (mcButton.showSendConfirmDialog) {
        val onCancel: () -> Unit =
            remember(mcButton) { { mcButton.showSendConfirmDialog = false } }
        AlertDialog(onDismissRequest = onCancel, confirmButton = {
            TextButton(onClick = {
                MComponent.sendInput(mcButton.downInputs, mcButton.upInputs)
                mcButton.showSendConfirmDialog = false
            }) { Text(stringResource(android.R.string.ok)) }
        }, dismissButton = {
            TextButton(onClick = { mcButton.showSendConfirmDialog = false }) {
                Text(stringResource(android.R.string.cancel))
            }
        }, title = {
            Text(stringResource(R.string.button))
        }, text = {
            Text(stringResource(R.string.need_confirm_before_send))
        })
    }

    // A repeat run ends with the button's view, as MCSensorView turns its sensor off
    DisposableEffect(mcButton) {
        onDispose { mcButton.repeatJob?.cancel(); mcButton.isDown = false }
    }

    // Example: a parent 1080 px wide at density 2.7 is 400 dp wide; mWidth 0.25 gives a button 100
    // dp wide, and mx 0.5 puts its left edge 200 dp in.
    val density = LocalDensity.current
    val parentWidth = with(density) { parentSizePixel.width.toDp() }
    val parentHeight = with(density) { parentSizePixel.height.toDp() }
    val width = parentWidth * mcButton.mWidth
    val height = parentHeight * mcButton.mHeight
    val xOffset = parentWidth * mcButton.mx
    val yOffset = parentHeight * mcButton.my
    // The button looks idle when it is not pressed or when forceTransparent is set. Only the
    // pressed, non-forced case gets the halo, bright border, colored overlay and white text.
    val isTransparent = !mcButton.isDown || forceTransparent
    val cornerRadius = 16.dp
    val panelBrushes = rememberSciFiPanelBrushes()
    // Remembered without keys, since it does not depend on the theme.
    val transparentBrush = remember {
        Brush.linearGradient(
            colors = listOf(
                Color.Transparent,
                Color.Transparent
            )
        )
    }
    val primary = MaterialTheme.colorScheme.primary
    // Keyed on the theme's primary color, so a theme change rebuilds the border.
    val borderBrush = remember(primary) {
        Brush.linearGradient(
            colors = listOf(
                primary.copy(alpha = 0.95f),
                Color.White.copy(alpha = 0.8f),
                primary.copy(alpha = 0.95f)
            )
        )
    }
    val showHaloEffect = !isTransparent
    val textColor = if (isTransparent) MaterialTheme.colorScheme.onSurfaceVariant else Color.White
    // size comes before offset, so offset moves the already sized box. The halo circle reaches
    // well past the box, and the layer is left unclipped.
    val containerModifier = Modifier
        .size(width, height)
        .offset(xOffset, yOffset)
        .graphicsLayer { clip = false }
    val highlightModifier = if (showHaloEffect) {
        // Glow halo and gloss drawn behind the pressed button
        Modifier
            .drawBehind {
                val centerX = size.width / 2f
                val centerY = size.height / 2f
                // Example: for a 200 by 100 px button, the halo radius is 220 px and the gloss
                // radius 70 px.
                val haloRadius = size.maxDimension * 1.1f
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            primary.copy(alpha = 0.55f),
                            primary.copy(alpha = 0.25f),
                            primary.copy(alpha = 0.08f),
                            Color.Transparent
                        ),
                        center = Offset(centerX, centerY),
                        radius = haloRadius
                    ),
                    center = Offset(centerX, centerY),
                    radius = haloRadius
                )
                val glossBrush = Brush.radialGradient(
                    colors = listOf(
                        Color.White.copy(alpha = 0.35f),
                        primary.copy(alpha = 0.3f),
                        Color.Transparent
                    ),
                    center = Offset(centerX, centerY),
                    radius = size.minDimension * 0.7f
                )
                // The gloss fills the box with the same 16 dp corners as the panel shape.
                drawRoundRect(
                    brush = glossBrush,
                    cornerRadius = CornerRadius(cornerRadius.toPx())
                )
            }
    } else {
        Modifier
    }
    Box(
        modifier = containerModifier.then(highlightModifier),
        contentAlignment = Alignment.TopStart
    ) {
        // forceTransparent swaps in the clear background. Because it also turns off the halo,
        // border and overlay fall back to the panel defaults.
        SciFiPanel(
            modifier = Modifier.fillMaxSize(),
            shape = RoundedCornerShape(cornerRadius),
            backgroundBrush = if (forceTransparent) transparentBrush else panelBrushes.background,
            borderBrush = if (showHaloEffect) borderBrush else panelBrushes.border,
            overlayColor = if (showHaloEffect) primary else null,
            overlayAlpha = if (showHaloEffect) 0.4f else 0.18f
        ) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // The icon takes the place of the text; with a bitmap, the text is only the
                // image's content description.
                val bmp = mcButton.iconBitmap
                if (bmp != null) {
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = mcButton.text,
                        modifier = Modifier.fillMaxSize(0.74f)
                    )
                } else {
                    // maxLines is 1, so a long label is cut to one line.
                    Text(
                        text = mcButton.text,
                        color = textColor,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            }
        }
    }
}

/**
 * Edits the button in place. Each control writes straight into mcButton's state, so MCButtonView
 * redraws as settings change.
 */
@Composable
fun MCButtonBuildView(
    mcButton: MCButton,
    onClickClose: () -> Unit,
    onClickRemove: () -> Unit
) {
    val panelBrushes = rememberSciFiPanelBrushes()
    val sectionShape = RoundedCornerShape(16.dp)
    MCBuildPanel(
        title = stringResource(R.string.button),
        icon = Icons.Filled.SmartButton,
        width = 380.dp,
        onClickClose = onClickClose
    ) {
        // Capped at 560 dp and scrollable, so the long settings list fits inside the panel.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 560.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            SciFiPanel(
                modifier = Modifier.fillMaxWidth(),
                shape = sectionShape,
                backgroundBrush = panelBrushes.background,
                borderBrush = panelBrushes.border,
                contentPadding = PaddingValues(14.dp)
            ) {
                OutlinedTextField(
                    value = mcButton.text,
                    onValueChange = { mcButton.text = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Text") },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Text,
                    ),
                    singleLine = true
                )
            }
            MComponentIconBuildView(
                iconBitmap = mcButton.iconBitmap,
                onIconSelected = { mcButton.iconBitmap = it })

            // Receives the live lists and the script state object itself, so its edits land in
            // mcButton without callbacks.
            KeyStrokesView(
                downInputs = mcButton.downInputs,
                upInputs = mcButton.upInputs,
                script = mcButton.script
            )

            SciFiPanel(
                modifier = Modifier.fillMaxWidth(),
                shape = sectionShape,
                backgroundBrush = panelBrushes.background,
                borderBrush = panelBrushes.border,
                contentPadding = PaddingValues(14.dp)
            ) {
                // Both switch states are seeded once from the model: hold counts as on for a
                // positive duration, and repeat for any non-zero count.
                val enableHoldDown = remember { mutableStateOf(mcButton.holdTriggerDuration > 0) }
                val enableRepeatMode = remember { mutableStateOf(mcButton.repeatTimes != 0) }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .animateContentSize(),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    TextSwitchView(
                        text = stringResource(R.string.need_confirm_before_send),
                        value = mcButton.isNeedConfirm,
                        onValueChange = remember(mcButton) { { mcButton.isNeedConfirm = it } })
                    // Turning hold on also turns repeat off and writes 1000 ms, since the touch
                    // handler checks repeat first. Turning it off writes -1.
                    TextSwitchView(
                        text = stringResource(R.string.enable_keep_down),
                        value = enableHoldDown.value,
                        onValueChange = remember(mcButton) {
                            {
                                enableHoldDown.value = it
                                mcButton.holdTriggerDuration = if (it) {
                                    enableRepeatMode.value = false
                                    mcButton.repeatTimes = 0
                                    1000
                                } else {
                                    -1
                                }
                            }
                        }
                    )
                    AnimatedVisibility(
                        visible = enableHoldDown.value,
                        enter = expandVertically() + fadeIn(),
                        exit = shrinkVertically() + fadeOut()
                    ) {
                        // Text that does not parse, including an empty field, stores 0, which the
                        // touch handler treats as hold off while this field stays visible.
                        OutlinedTextField(
                            value = mcButton.holdTriggerDuration.toString(),
                            onValueChange = {
                                try {
                                    mcButton.holdTriggerDuration = it.toLong()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    mcButton.holdTriggerDuration = 0
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Hold trigger duration (ms)") },
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Number,
                            )
                        )
                    }

                    // Turning repeat on starts at -1, meaning endless, and sets hold to -1 so only
                    // one mode is active. Turning it off writes 0.
                    TextSwitchView(
                        text = stringResource(R.string.enable_repeat_mode),
                        value = enableRepeatMode.value,
                        onValueChange = remember(mcButton) {
                            {
                                enableRepeatMode.value = it
                                mcButton.repeatTimes = if (it) {
                                    enableHoldDown.value = false
                                    mcButton.holdTriggerDuration = -1
                                    -1
                                } else {
                                    0
                                }
                            }
                        }
                    )
                    AnimatedVisibility(
                        visible = enableRepeatMode.value,
                        enter = expandVertically() + fadeIn(),
                        exit = shrinkVertically() + fadeOut()
                    ) {
                        Column(
                            modifier = Modifier,
                            horizontalAlignment = Alignment.Start,
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // Text that does not parse stores 0, which turns repeat off in the
                            // touch handler although the switch stays on.
                            OutlinedTextField(
                                value = mcButton.repeatTimes.toString(),
                                onValueChange = {
                                    try {
                                        mcButton.repeatTimes = it.toInt()
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                        mcButton.repeatTimes = 0
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Repeat times") },
                                supportingText = { Text("-1: repeat until released") },
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Number,
                                )
                            )
                            // Zero and negative numbers are dropped and the last value is kept, so
                            // the loop's delay stays positive. Text that does not parse resets the
                            // interval to 1000 ms.
                            OutlinedTextField(
                                value = mcButton.repeatTimeInterval.toString(),
                                onValueChange = {
                                    try {
                                        val interval = it.toLong()
                                        if (interval > 0) {
                                            mcButton.repeatTimeInterval = interval
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                        mcButton.repeatTimeInterval = 1000
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Repeat interval (ms)") },
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Number,
                                )
                            )
                        }
                    }
                }
            }
            SciFiPanel(
                modifier = Modifier.fillMaxWidth(),
                shape = sectionShape,
                backgroundBrush = panelBrushes.background,
                borderBrush = panelBrushes.border,
                contentPadding = PaddingValues(12.dp)
            ) {
                // Frame editing and removal go to the shared component editor. remember keeps the
                // wrapper lambda the same for as long as onClickRemove is the same.
                MComponentFrameBuildView(
                    mComponent = mcButton,
                    onClickRemove = remember(onClickRemove) {
                        { onClickRemove() }
                    })
            }
        }
    }
}

/**
 * Shows the editor for a new default button: hold at -1, repeat at 0 and a 1000 ms interval.
 */
@Preview
@Composable
fun MCButtonBuildPreview() {
    PCRemoteAndroidTheme {
        MCButtonBuildView(
            mcButton = MCButton(),
            onClickClose = {},
            onClickRemove = {}
        )
    }
}

/**
 * The same editor and defaults, with the arguments given by position.
 */
@Preview
@Composable
fun MCButtonBuildViewPreview() {
    PCRemoteAndroidTheme {
        MCButtonBuildView(MCButton(), {}, {})
    }
}
