/*
 * Shows a full-screen Compose screen that either edits or previews a controller layout, and turns
 * physical key and axis input into the layout's button inputs. In onCreate, an ACTION_VIEW intent
 * for an .mlo or .mwl file is checked, compared against installed and preset SHA-1 lists, parsed,
 * copied into the layout folder and registered; other launches take the layout path and
 * orientation from extras. In build mode, key and motion events are rebroadcast inside the app
 * package as ACTION_INPUT_EVENT intents. Otherwise they are matched against physicalButtons, which
 * refreshPhysicalButtons fills, and the matching down or up inputs go to MComponent.sendInput,
 * with activeAxisTriggers remembering which axis thresholds are currently crossed.
 */
package com.zenrimex.core.ui.main

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.preference.PreferenceManager
import com.zenrimex.controls.LayoutParser
import com.zenrimex.core.R
import com.zenrimex.core.ui.components.MCPhysicalButton
import com.zenrimex.core.ui.components.MComponent
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme
import com.zenrimex.layout.LayoutWorker
import com.zenrimex.utilities.MFile
import java.io.File
import kotlin.math.abs

class LayoutActivity : ComponentActivity() {
    companion object {
        /**
         * Broadcast action and extra keys for build-mode input; key broadcasts carry
         * EXTRA_KEY_CODE, axis broadcasts carry EXTRA_AXIS with the axis id and EXTRA_AXIS_VALUE
         * with its normalized value.
         */
        const val ACTION_INPUT_EVENT = "com.zenrimex.input.event"
        const val EXTRA_EVENT_TYPE = "eventType"
        const val EXTRA_KEY_CODE = "keyCode"
        const val EXTRA_AXIS = "motionAxis"
        const val EXTRA_AXIS_VALUE = "motionAxisTriggerValue"
        const val EVENT_TYPE_KEY = "key"
        const val EVENT_TYPE_AXIS = "axis"
    }

    /**
     * Set in onCreate from the "isBuildMode" extra; it selects both the composed content and
     * whether input is broadcast or mapped to buttons.
     */
    var isBuildMode = false
    
    
    /**
     * Hides status and navigation bars; a swipe brings them back only transiently.
     */
    private fun hideSystemUI() {
        WindowCompat.getInsetsController(
            window,
            window.decorView
        ).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }
    
    /**
     * Snapshot state list, so Compose code reading it recomposes when refreshPhysicalButtons
     * replaces its contents.
     */
    private val physicalButtons = mutableStateListOf<MCPhysicalButton>()
    /**
     * Axis triggers currently past their threshold, kept between motion events so that input is
     * sent only on a crossing, not on every event.
     */
    private val activeAxisTriggers = mutableSetOf<PhysicalAxisTrigger>()
    
    /**
     * Replaces the whole list with clear then addAll rather than merging, so buttons left out of
     * the new list stop responding.
     */
    fun refreshPhysicalButtons(buttons: List<MCPhysicalButton>) {
        Log.e("ds", "refreshPhysicalButtons $buttons")
        physicalButtons.clear()
        physicalButtons.addAll(buttons)
    }
    
    /**
     * Always returns true, so every generic motion event is consumed in both modes.
     */
    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        if (isBuildMode) {
            // Only the strongest axis beyond the 0.1 dead zone is broadcast; if none passes, the
            // event is consumed and nothing is sent.
            val activeAxis = extractActiveAxis(event)
            activeAxis?.let { (axis, value) ->
                val intent = Intent(ACTION_INPUT_EVENT).apply {
                    putExtra(EXTRA_EVENT_TYPE, EVENT_TYPE_AXIS)
                    putExtra(EXTRA_AXIS, axis)
                    putExtra(EXTRA_AXIS_VALUE, value)
                    // Limits delivery to receivers inside this app.
                    setPackage(applicationContext.packageName)
                }
                sendBroadcast(intent)
            }
            return true
        }
        
        for (button in physicalButtons) {
            // -1 means the button is bound to a key code, not a motion axis
            if (button.motionAxis == -1) {
                continue
            }

            // Example: a button on AXIS_Y with trigger value 0.5 and the stick pushed up to a raw
            // -0.8 gives a normalized 0.8, which is above 0.5, so it counts as pressed.
            val axisValue = getNormalizedAxisValue(event, button.motionAxis)
            // Trigger state is keyed by axis, direction and threshold, so one axis can hold a
            // positive and a negative trigger at once. For example, stick left and stick right are
            // tracked separately.
            val trigger = PhysicalAxisTrigger(
                button.motionAxis,
                button.motionAxisTriggerValue > 0,
                button.motionAxisTriggerValue.toFloat()
            )
            // Both comparisons are strict, and a trigger value of 0 takes the negative branch, so
            // it presses whenever the axis goes below 0.
            val pressed = if (button.motionAxisTriggerValue > 0) {
                axisValue > button.motionAxisTriggerValue
            } else {
                axisValue < button.motionAxisTriggerValue
            }
            val wasActive = activeAxisTriggers.contains(trigger)

            // Edge detection: only a change between pressed and released sends input, and holding
            // the axis past the threshold sends nothing more.
            when {
                pressed && !wasActive -> {
                    activeAxisTriggers.add(trigger)
                    MComponent.sendInput(button.downInputs)
                    Log.e("ds", "mPhysicalButton axis down $button")
                }

                !pressed && wasActive -> {
                    activeAxisTriggers.remove(trigger)
                    MComponent.sendInput(button.upInputs)
                    Log.e("ds", "mPhysicalButton axis up $button")
                }
            }
        }
        return true
    }
    
    /**
     * onKeyDown and onKeyUp hand the event to onKeyEvent and fall back to the default handling
     * only when it returns false; in build mode every key reaching them is consumed.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (event != null && onKeyEvent(event)) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (event != null && onKeyEvent(event)) {
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * A data class, so equality and hashing use all three fields, which makes it usable as a key
     * in activeAxisTriggers.
     */
    private data class PhysicalAxisTrigger(
        val axis: Int,
        val isPositive: Boolean,
        val threshold: Float,
    )

    /**
     * In build mode both key down and key up are broadcast with only the key code, so a receiver
     * gets two identical broadcasts per press. Otherwise the first key-bound button with a
     * matching code is used, and actions other than down or up return false.
     */
    private fun onKeyEvent(event: KeyEvent): Boolean {
        if (isBuildMode) {
            val intent = Intent(ACTION_INPUT_EVENT).apply {
                putExtra(EXTRA_EVENT_TYPE, EVENT_TYPE_KEY)
                putExtra(EXTRA_KEY_CODE, event.keyCode)
                setPackage(applicationContext.packageName)
            }
            sendBroadcast(intent)
            return true
        }

        val button = physicalButtons.find {
            it.motionAxis == -1 && it.keyCode == event.keyCode
        } ?: return false

        return when (event.action) {
            // Auto-repeat also arrives here as ACTION_DOWN, so holding a key resends downInputs on
            // each repeat.
            KeyEvent.ACTION_DOWN -> {
                MComponent.sendInput(button.downInputs)
                true
            }

            KeyEvent.ACTION_UP -> {
                MComponent.sendInput(button.upInputs)
                true
            }

            else -> false
        }
    }

    /**
     * Negates AXIS_Y and AXIS_RZ, which Android reports as negative when pushed up, so "up" reads
     * as positive for both trigger checks and broadcasts.
     */
    private fun getNormalizedAxisValue(event: MotionEvent, axis: Int): Float {
        return when (axis) {
            MotionEvent.AXIS_Y, MotionEvent.AXIS_RZ -> -event.getAxisValue(axis)
            else -> event.getAxisValue(axis)
        }
    }

    /**
     * Builds (value, axis) pairs, drops values within ±0.1, keeps the largest magnitude and
     * returns it swapped as (axis, value). Example: X at 0.3 and normalized Y at -0.9 gives
     * (AXIS_Y, -0.9). On a tie, maxByOrNull keeps the earlier axis in this list, and null means no
     * axis moved enough.
     */
    private fun extractActiveAxis(event: MotionEvent): Pair<Int, Float>? {
        return listOf(
            Pair(getNormalizedAxisValue(event, MotionEvent.AXIS_X), MotionEvent.AXIS_X),
            Pair(getNormalizedAxisValue(event, MotionEvent.AXIS_Y), MotionEvent.AXIS_Y),
            Pair(getNormalizedAxisValue(event, MotionEvent.AXIS_Z), MotionEvent.AXIS_Z),
            Pair(getNormalizedAxisValue(event, MotionEvent.AXIS_RZ), MotionEvent.AXIS_RZ),
            Pair(getNormalizedAxisValue(event, MotionEvent.AXIS_BRAKE), MotionEvent.AXIS_BRAKE),
            Pair(getNormalizedAxisValue(event, MotionEvent.AXIS_GAS), MotionEvent.AXIS_GAS),
            Pair(getNormalizedAxisValue(event, MotionEvent.AXIS_HAT_X), MotionEvent.AXIS_HAT_X),
            Pair(getNormalizedAxisValue(event, MotionEvent.AXIS_HAT_Y), MotionEvent.AXIS_HAT_Y)
        )
            .filter { abs(it.first) > 0.1f }
            .maxByOrNull { abs(it.first) }
            ?.let { Pair(it.second, it.first) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        // The screen stays on unless the "keep_screen_on" preference is explicitly false.
        val keepScreenOn = sharedPref.getBoolean("keep_screen_on", true)
        if (keepScreenOn) this.window.setFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        // The empty default is not "landscape", so the orientation falls back to portrait unless a
        // later step sets it.
        var layoutOrientation: String? = ""
        var layoutCachePath: String? = null
        val intent = intent
        val action = intent.action
        val uri = intent.data
        val filePath = intent.data?.path

        // Install path: a view intent with a data URI. The URI's path stands in for a file path to
        // get the name and parent directory.
        if (action != null && uri != null && filePath != null && action == Intent.ACTION_VIEW) {
            val filePick = File(filePath)
            var isWidget = false
            val fileExtension = MFile.getUriSuffix(this, uri)
            // The URI suffix picks the kind: "mwl" is a widget, "mlo" a layout, and anything else
            // is rejected.
            if (fileExtension != "mlo" && fileExtension != "mwl") {
                Toast.makeText(
                    applicationContext,
                    R.string.layout_file_parse_failed,
                    Toast.LENGTH_LONG
                ).show()
                finish()
                return
            } else if (fileExtension == "mwl") {
                isWidget = true
            }

            val fileDirPathPick = filePick.parent
            val fileDirPathOriginal: String =
                LayoutParser.getLayoutFolderFile(this).path
            // A file opened from inside the layout folder is already installed, so it is rejected
            // before any hashing.
            if (fileDirPathPick == fileDirPathOriginal) {
                Toast.makeText(
                    applicationContext,
                    R.string.layout_already_exists,
                    Toast.LENGTH_LONG
                ).show()
                finish()
                return
            }

            //check if exists
            val inputStream = contentResolver.openInputStream(uri)
            // Duplicates are found by SHA-1, first among installed files and then among presets of
            // the same kind; if the stream cannot be opened, both checks are skipped.
            if (inputStream != null) {
                val sha1 = MFile.createLayoutSha1(inputStream, isWidget)
                val sha1List = LayoutParser.getAllLayoutSha1s(this, isWidget)
                var index = sha1List.indexOf(sha1)
                if (index != -1) {
                    Toast.makeText(
                        applicationContext,
                        R.string.layout_already_exists,
                        Toast.LENGTH_LONG
                    ).show()
                    finish()
                    return
                }

                val presetSha1List = if (isWidget) {
                    LayoutParser.getAllPresetWidgetSha1(this)
                } else {
                    LayoutParser.getAllPresetLayoutSha1s(this)
                }

                index = presetSha1List.indexOf(sha1)
                if (index != -1) {
                    Toast.makeText(
                        applicationContext,
                        R.string.layout_already_exists,
                        Toast.LENGTH_LONG
                    ).show()
                    finish()
                    return
                }
            }

            // A parse from the URI that serves only as validation; the result is dropped, and any
            // exception stops before anything is copied.
            try {
                LayoutParser.getLayoutInfo(
                    this@LayoutActivity,
                    null,
                    null,
                    uri,
                    isWidget = isWidget,
                )
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(
                    applicationContext,
                    R.string.layout_file_parse_failed,
                    Toast.LENGTH_LONG
                ).show()
                finish()
                return
            }

            // no parse error, copy to local
            try {
                val layoutName = MFile.getFileNameWithoutSuffix(filePick)
                val dirPath: String = LayoutParser.getLayoutFolderPath(this)
                // The unique file name is appended straight to the folder path, with the extension
                // chosen by kind.
                var newFilePath = dirPath
                newFilePath += if (isWidget) {
                    MFile.generateUniqueFileName(dirPath, layoutName, "mwl")
                } else {
                    MFile.generateUniqueFileName(dirPath, layoutName, "mlo")
                }

                val inputStream = contentResolver.openInputStream(uri)
                if (inputStream != null) {
                    // A fresh stream is opened for the copy, and use closes it afterwards.
                    inputStream.use { MFile.copyFromSharedUriTo(it, newFilePath) }
                }

                val newFilePick = File(newFilePath)
                // parse layout info of newFilePick
                val layoutInfo = LayoutParser.getLayoutInfo(
                    this@LayoutActivity,
                    newFilePick,
                    null,
                    null,
                    isWidget = isWidget
                )
                // The cache path is the layout folder path followed by the layout's SHA-1, taken
                // from parsing the copied file.
                layoutCachePath =
                    LayoutParser.getLayoutFolderPath(this) + layoutInfo?.sha1
                layoutOrientation = layoutInfo?.orientation

                // Only non-widget layouts are registered with LayoutWorker; widgets skip this
                // step.
                if (!isWidget) {
                    // must add sha1 to local list
                    layoutInfo?.sha1?.let {
                        LayoutWorker.addLocalLayoutSha1(it)
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(
                    applicationContext,
                    R.string.layout_file_parse_failed,
                    Toast.LENGTH_LONG
                ).show()
                finish()
                return
            }

            Toast.makeText(
                applicationContext,
                R.string.layout_file_install_succeed,
                Toast.LENGTH_LONG
            ).show()

            // A widget ends the activity after the success toast, while a layout goes on to be
            // shown in this same activity.
            if (isWidget) {
                // if is widget, finish here.
                finish()
            }
        } else {
            // Normal launch: if extras exist but have no orientation key, "landscape" is used.
            val extras = this.intent.extras
            if (extras != null) {
                layoutCachePath = extras.getString("layout_cache_path", null)
                layoutOrientation = extras.getString("orientation", "landscape")
            }
        }

        // Any value other than exactly "landscape", including null, "" or "portrait", gives
        // portrait.
        requestedOrientation = if (layoutOrientation == "landscape") {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        val extras = this.intent.extras
        // Read after the install path, so an installed file opens in preview unless the view
        // intent also carries this extra.
        isBuildMode = extras?.getBoolean("isBuildMode", false) ?: false

        setContent {
            PCRemoteAndroidTheme(dynamicColor = true) {
                // A surface container using the 'background' color from the theme
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // Build mode always shows the builder, with a remembered coordinate scale
                    // starting at 1.0; preview shows a container only when a cache path exists,
                    // leaving an empty surface otherwise.
                    if (isBuildMode) {
                        // 构建模式：编辑布局
                        val layoutCoordinateScale = remember { mutableFloatStateOf(1.0f) }
                        MCRatioViewBuilderContainer(
                            layoutOrientation ?: "landscape",
                            layoutCachePath,
                            finish = { finish() },
                            addAcceleration = false,
                            layoutCoordinateScale = layoutCoordinateScale
                        )
                    } else {
                        // 预览模式
                        layoutCachePath?.let { path ->
                            MCRatioViewContainer(path)
                        }
                    }
                }
            }

            // Runs inside the content lambda, so the bars are hidden again each time this root
            // content recomposes.
            hideSystemUI()
        }

    }
}
