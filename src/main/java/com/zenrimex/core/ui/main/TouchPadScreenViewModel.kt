/*
 * Holds the Compose state for the touchpad screen: keyboard and panel visibility, widget
 * selection, build mode, and a gyroscope-driven "3D mouse". onStart must run first, because it
 * creates the gyroscope sensor and the MCTouchPad, restores saved settings onto them, and loads
 * the selected widgets on the IO dispatcher. onStop turns the gyroscope off again. Widget
 * selection is saved on every toggle as a JSON array of SHA-1s, while touchpad settings are saved
 * only when saveTouchPadConfig is called. Both settings methods read and write the same default
 * SharedPreferences keys and do nothing for non-premium users.
 */
package com.zenrimex.core.ui.main

import android.content.Context
import android.hardware.SensorEvent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.preference.PreferenceManager
import com.zenrimex.controls.LayoutInfo
import com.zenrimex.controls.LayoutParser
import com.zenrimex.core.MoApplication
import com.zenrimex.core.ui.components.MCTouchPad
import com.zenrimex.core.ui.components.MComponent
import com.zenrimex.layout.LayoutWorker
import com.zenrimex.sensor.GyroscopeSensor
import com.zenrimex.sensor.SensorCallbacks
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray

class TouchPadScreenViewModel : ViewModel() {
    var remoteKeyboardEnabled by mutableStateOf(false)
    var keyboardHeight: MutableState<Int?> = mutableStateOf<Int?>(null)
    var showMoreOptions by mutableStateOf(false)

    val selectedWidgets: SnapshotStateList<LayoutInfo> = mutableStateListOf()
    val allWidgets: SnapshotStateList<LayoutInfo> = mutableStateListOf()

    var activeWidget by mutableStateOf<LayoutInfo?>(null)

    var isInBuildMode by mutableStateOf(false)
    var layoutWorker = LayoutWorker()

    var showLeft = mutableStateOf(true)
    var showMid = mutableStateOf(true)
    var showRight = mutableStateOf(true)
    var showScrollBar = mutableStateOf(true)

    var inBuildWidgetInfo: LayoutInfo? = null

    // Turns gyroscope rotation into relative mouse movement
    private val sensorCallbacks = object : SensorCallbacks {
        // Zero means there is no previous event yet. Resetting it on register makes the first
        // event after registering only record its time, so a stale gap never produces a large
        // jump.
        private var timestamp: Long = 0
        override fun onRegisterListener() {
            timestamp = 0
        }

        override fun onSensorChanged(e: SensorEvent) {
            if (timestamp != 0L) {
                // Sensor timestamps are in nanoseconds, so dT is in seconds. For example, events
                // 10 ms apart give dT = 0.01, and a z-rate of 2 rad/s then gives xM = -2 * 0.01 *
                // 600 = -12.
                val dT = 1e-9f * (e.timestamp - timestamp)

                // Rotation about the z axis (values[2]) drives horizontal movement and rotation
                // about the x axis (values[0]) drives vertical movement, both negated.
                val xM = -e.values[2] * dT * 600f
                val yM = -e.values[0] * dT * 600f

                // A value outside -128..127 is clamped to that range before toByte. For example,
                // 200 becomes 127.
                MComponent.Companion.trackPad.zenrimexMouse.mouseMove(
                    xM.toInt().coerceIn(Byte.MIN_VALUE.toInt(), Byte.MAX_VALUE.toInt()).toByte(),
                    yM.toInt().coerceIn(Byte.MIN_VALUE.toInt(), Byte.MAX_VALUE.toInt()).toByte()
                )
                MComponent.Companion.trackPad.zenrimexMouse.sendData()
            }
            // Set after the move, so the next event's dT is measured from this event.
            timestamp = e.timestamp
        }

        override fun onUnregisterListener() {
        }
    }

    private var gyroscopeSensor: GyroscopeSensor? = null

    var mouse3DEnabled by mutableStateOf(false)

    var onGyroscopeSensorEnableFailed: (() -> Unit)? = null

    /**
     * Does nothing until onStart has created the sensor. If registering fails, the flag stays
     * false and the failure callback runs.
     */
    fun switch3DMouse() {
        gyroscopeSensor?.also {
            if (it.IsActive()) {
                it.UnregisterListener()
                mouse3DEnabled = false
            } else if (it.RegisterListener()) {
                mouse3DEnabled = true
            } else {
                mouse3DEnabled = false
                onGyroscopeSensorEnableFailed?.invoke()
            }
        }
    }

    fun addOrRemoveSelectedWidget(context: Context, widget: LayoutInfo) {
        // Matches on sha1 rather than equality, so a different instance with the same sha1 toggles
        // the entry off.
        val existing = selectedWidgets.find { it.sha1 == widget.sha1 }
        if (existing != null) {
            selectedWidgets.remove(existing)
        } else {
            selectedWidgets.add(widget)
        }

        // Save the list of selected widget SHA-1s to preferences
        val loadedWidgetIDs = selectedWidgets.mapTo(mutableListOf()) { it.sha1 }
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = preferences.edit()
        val widgetsJsonArray = JSONArray(loadedWidgetIDs)
        editor.putString(PREFERENCE_KEY_SELECTED_WIDGETS_SHA1, widgetsJsonArray.toString())
        editor.apply()
    }

    fun activeWidget(widget: LayoutInfo) {
        // Selecting the already active widget clears it; this comparison uses equals().
        activeWidget = if (activeWidget == widget) null else widget
    }

    var mcTouchPad: MCTouchPad? by mutableStateOf(null)

    private fun restoreTouchPadConfig(context: Context) {
        // Non-premium users keep the defaults set in onStart and the initial true flags. These
        // keys must match the ones in saveTouchPadConfig.
        if (MoApplication.user.isPremium) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)

            mcTouchPad?.apply {
                mTouchPadGestureDetector.sensitivity =
                    preferences.getFloat("Track pad Sensitivity", 1.3f)
                // The fallback value is used only when no gesture setting has been saved.
                setupGestures(preferences.getInt("touchpad_gesture", Integer.MAX_VALUE - 32))
            }

            showLeft.value = preferences.getBoolean("touchpad_showLeft", true)
            showMid.value = preferences.getBoolean("touchpad_showMid", true)
            showRight.value = preferences.getBoolean("touchpad_showRight", true)
            showScrollBar.value = preferences.getBoolean("touchpad_showScrollBar", true)
        }
    }

    fun saveTouchPadConfig(context: Context) {
        if (MoApplication.user.isPremium) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()

            // When mcTouchPad is null, only the four visibility flags are stored.
            mcTouchPad?.also {
                editor.putFloat(
                    "Track pad Sensitivity",
                    it.mTouchPadGestureDetector.sensitivity
                )
                editor.putInt("touchpad_gesture", it.mTouchPadGestureDetector.gesturesValue)
            }

            editor.putBoolean("touchpad_showLeft", showLeft.value)
            editor.putBoolean("touchpad_showMid", showMid.value)
            editor.putBoolean("touchpad_showRight", showRight.value)
            editor.putBoolean("touchpad_showScrollBar", showScrollBar.value)

            editor.apply()
        }
    }

    fun loadAllWidget(context: Context) {
        // Clearing first keeps repeated calls from duplicating entries; presets come before user
        // layouts.
        allWidgets.clear()
        allWidgets.addAll(LayoutParser.getAllPresetWidgets(context))
        allWidgets.addAll(LayoutParser.getAllLayouts(context, true))
    }

    fun onStart(context: Context) {
        // Each start replaces the previous sensor and touchpad instances.
        gyroscopeSensor = GyroscopeSensor(context, sensorCallbacks)

        val mcTouchPad = MCTouchPad(context)
        mcTouchPad.mx = 0.0f
        mcTouchPad.my = 0.0f
        mcTouchPad.mWidth = 0.9f
        mcTouchPad.mHeight = 0.9f
        this.mcTouchPad = mcTouchPad
        // Must come after mcTouchPad is assigned; otherwise its sensitivity and gestures would not
        // be restored.
        restoreTouchPadConfig(context)

        // Loading runs off the main thread. The listener replaces selectedWidgets wholesale and
        // ignores isDefault.
        CoroutineScope(Dispatchers.IO).launch {
            layoutWorker.loadSelectedWidgets(context, object : LayoutWorker.SelectedWidgetsLoadListener {
                override fun onLoaded(widgets: List<LayoutInfo>, isDefault: Boolean) {
                    selectedWidgets.clear()
                    selectedWidgets.addAll(widgets)
                }
            })
        }
    }

    fun onStop() {
        // Only an active listener is unregistered, and the sensor object is kept.
        gyroscopeSensor?.apply {
            if (IsActive()) {
                UnregisterListener()
                mouse3DEnabled = false
            }
        }
    }

    var showTouchpadSettings by mutableStateOf(false)

    companion object {
        const val DEFAULT_HEIGHT_RATIO = 0.382f
        const val MAX_HEIGHT_RATIO = 0.8f
        const val MIN_HEIGHT_RATIO = 0.1f
        // Key under which addOrRemoveSelectedWidget stores the JSON array of SHA-1s.
        const val PREFERENCE_KEY_SELECTED_WIDGETS_SHA1 = "selectedWidgetsSha1"
        const val PREFERENCE_KEY_SELECTED_WIDGETS = "selectedWidgets"
    }
}
