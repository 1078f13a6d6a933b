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

class MCButton() : MComponent() {
    var script = mutableStateOf("")
    var downInputs = mutableStateListOf<Input>()
    var upInputs = mutableStateListOf<Input>()
    var text by mutableStateOf("")
    var iconBitmap by mutableStateOf<Bitmap?>(null)
    var isNeedConfirm by mutableStateOf(false)

    private val holdTriggerDurationState = mutableLongStateOf(-1L)
    private var holdActiveJob: Job? = null

    var holdTriggerDuration: Long
        get() = holdTriggerDurationState.longValue
        set(value) {
            holdTriggerDurationState.longValue = value
        }

    private var isHoldActive by mutableStateOf(false)
    var showSendConfirmDialog by mutableStateOf(false)

    private val repeatTimesState = mutableIntStateOf(0)
    var repeatTimes: Int
        get() = repeatTimesState.intValue
        set(value) {
            repeatTimesState.intValue = value
        }

    private val repeatTimeIntervalState = mutableLongStateOf(1000L)
    var repeatTimeInterval: Long
        get() = repeatTimeIntervalState.longValue
        set(value) {
            repeatTimeIntervalState.longValue = value
        }
    private var repeatJob: Job? = null

    var isDown by mutableStateOf(false)

    override fun onMotionEvent(context: Context, event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                playDefaultClickSound(context)
                if (!isNeedConfirm) {
                    isDown = true

                    if (repeatTimes != 0) {
                        keyVibrate()

                        // A touch while a repeat run is still active stops it instead of starting
                        // another, so the button toggles repeating on and off.
                        val job = repeatJob
                        if (job != null && job.isActive) {
                            job.cancel()
                            isDown = false
                            return
                        }

                        // Each round presses downInputs, waits 50 ms, releases upInputs, then
                        // waits repeatTimeInterval. For example, repeatTimes 3 with the default
                        // 1000 ms gives three presses about 1.05 s apart, ending roughly 3.15 s
                        // after the touch.
                        repeatJob = CoroutineScope(Dispatchers.Default).launch {
                            // hasScript is read once, so editing the script mid-run does not
                            // switch between script and input mode.
                            val hasScript = script.value.isNotBlank()
                            var count = 0
                            // repeatTimes == -1 repeats until the job is cancelled
                            while (count < repeatTimes || repeatTimes == -1) {
                                withContext(Dispatchers.Main) {
                                    // Flipping isDown each round makes the button blink while
                                    // repeating; state is written on Main.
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
                            withContext(Dispatchers.Main) {
                                isDown = false
                            }
                        }
                        return
                    }

                    // Hold mode latches: downInputs go out now, and once the finger has stayed
                    // down holdTriggerDuration ms, isHoldActive is set and ACTION_UP no longer
                    // releases the keys.
                    if (holdTriggerDuration > 0) {
                        // A touch on a latched button only clears the latch; the release is sent
                        // by the ACTION_UP of this same touch.
                        if (isHoldActive) {
                            isHoldActive = false
                            keyVibrate()
                            return
                        } else {
                            keyVibrate()
                            sendInput(downInputs)
                            holdActiveJob = CoroutineScope(Dispatchers.Default).launch {
                                delay(holdTriggerDuration)
                                isHoldActive = true
                                keyVibrate()
                            }
                            return
                        }
                    }

                    // With a script, the touch runs only the script; ACTION_UP sends no upInputs
                    // in this case.
                    if (!script.value.isBlank()) {
                        keyVibrate()
                        CoroutineScope(Dispatchers.Default).launch {
                            runScript(script.value)
                        }
                        return
                    }
                    keyVibrate()
                    sendInput(downInputs)
                }
            }

            MotionEvent.ACTION_UP -> {
                // In confirm mode ACTION_DOWN only plays the click sound; nothing is sent until
                // the dialog is answered.
                if (isNeedConfirm) {
                    showSendConfirmDialog = true
                    isDown = false
                    return
                }

                // In repeat mode ACTION_UP does nothing, because the repeat job owns isDown and
                // the inputs.
                if (repeatTimes == 0) {
                    // holdTriggerDuration of zero or less, including the default -1, disables hold
                    // mode.
                    if (holdTriggerDuration <= 0) {
                        if (script.value.isBlank()) {
                            sendInput(upInputs)
                        }
                        isDown = false
                        return
                    }

                    // Releasing before the hold time elapses sends upInputs and cancels the
                    // pending latch.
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
     * Compares the button settings plus whatever MComponent.equals checks. isDown and hold or
     * repeat state are not part of equality.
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

    override fun serialize(savePath: File, xmlSerializer: XmlSerializer) {
        with(xmlSerializer) {
            startTag("", "button")

            startTag("", "name")
            text(text)
            endTag("", "name")

            // The up and down backgrounds and upIcon are always written empty.
            startTag("", "background")
            startTag("", "up")
            text("")
            endTag("", "up")
            startTag("", "down")
            text("")
            endTag("", "down")

            endTag("", "background")

            // Each save writes the bitmap under a new random file name; an empty downIcon means no
            // icon.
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

            startTag("", "shape")
            attribute("", "left", mx.toString())

            attribute("", "top", my.toString())
            attribute("", "width", mWidth.toString())
            attribute("", "height", mHeight.toString())
            endTag("", "shape")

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

    override fun hashCode(): Int {
        var result = script.hashCode()
        result = 31 * result + downInputs.hashCode()
        result = 31 * result + upInputs.hashCode()
        result = 31 * result + text.hashCode()
        result = 31 * result + (iconBitmap?.hashCode() ?: 0)
        result = 31 * result + isNeedConfirm.hashCode()
        result = 31 * result + holdTriggerDuration.hashCode()
        result = 31 * result + repeatTimes
        result = 31 * result + repeatTimeInterval.hashCode()
        return result
    }
}
