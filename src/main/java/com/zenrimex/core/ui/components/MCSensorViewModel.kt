/*
 * Turns motion-sensor events into input for emulated devices configured by an MCSensor.
 * enableSensor picks and registers one Android sensor from mcSensor.sensorType. Each event then
 * updates the acceleration deltas or integrated gyroscope angles kept in this view model's fields.
 * processSensorAxis routes each of the three axes to its configured device and key, and afterwards
 * every distinct device touched is flushed once. getRatio normalises axis values to -1..1 against
 * the per-axis min and max settings, and the same settings drive two Compose states that rotate an
 * on-screen icon; disableSensor unregisters and resets the gamepad, and getSliderValueFromSensor
 * turns readings back into 0..100 slider positions.
 */
package com.zenrimex.core.ui.components

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Holds sensor state across events, so one instance should serve one registered sensor at a time;
 * enableSensor unregisters any previous sensor before registering the next.
 */
class MCSensorViewModel(val mcSensor: MCSensor) : ViewModel() {
    /**
     * Compose state written by processSensorAxis: the y axis drives this rotation and the z axis
     * drives visualIconRotateX, and disableSensor sets both back to 0.
     */
    var visualIconRotateZ by mutableFloatStateOf(0f)
    var visualIconRotateX by mutableFloatStateOf(0f)

    /**
     * Latest acceleration change per axis, written by onSensorChanged and read by
     * processSensorAxis for mouse movement within the same event.
     */
    private var xDeltaAcceleration: Float = 0.0f
    private var yDeltaAcceleration: Float = 0.0f
    private var zDeltaAcceleration: Float = 0.0f
    /**
     * Baseline taken from the first reading; 0 means no baseline has been captured yet.
     */
    private var xLastAcceleration = 0.0f
    private var yLastAcceleration = 0.0f
    private var zLastAcceleration = 0.0f

    /**
     * Nanosecond time of the previous gyroscope event; 0 marks a fresh integration and is set by
     * enableSensor and disableSensor.
     */
    private var timestamp: Long = 0
    /**
     * Per-event angle change in degrees, used for mouse movement, and the running angle kept
     * within -90..90, used by getRatio for type 1 and by getSliderValueFromSensor.
     */
    private var xDeltaAngle: Float = 0.0f
    private var yDeltaAngle: Float = 0.0f
    private var zDeltaAngle: Float = 0.0f
    private var xAngle: Float = 0.0f
    private var yAngle: Float = 0.0f
    private var zAngle: Float = 0.0f

    private var sensorManager: SensorManager? = null
    private var sensor: Sensor? = null
    /**
     * Optional outside listener; each event and accuracy change is passed on to it after this view
     * model has handled it.
     */
    var sensorEventBuilderListener: SensorEventListener? = null

    /**
     * Registered with SensorManager by enableSensor; per event it updates state, drives the three
     * axes in x, y, z order, then flushes devices.
     */
    private val sensorEventListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // sensor types: 0 and 2 report acceleration, 1 and 5 are integrated from the gyroscope,
            // 3 reports linear acceleration directly
            when (mcSensor.sensorType.intValue) {
                // Example: a first x reading of 9.5 becomes the baseline, so a later reading of
                // 11.0 gives a delta of 1.5.
                0, 2 -> {
                    if (xLastAcceleration == 0.0f)
                        xLastAcceleration = event.values[0]
                    // delta acceleration is measured against the first reading
                    xDeltaAcceleration = event.values[0] - xLastAcceleration
                    if (yLastAcceleration == 0.0f)
                        yLastAcceleration = event.values[1]
                    yDeltaAcceleration = event.values[1] - yLastAcceleration
                    if (zLastAcceleration == 0.0f)
                        zLastAcceleration = event.values[2]
                    zDeltaAcceleration = event.values[2] - zLastAcceleration
                }

                1, 5 -> {
                    // On the first event after a reset, dt comes out as 0 and all three angles
                    // start from 0.
                    if (timestamp == 0L) {
                        timestamp = event.timestamp
                        xAngle = 0.0f
                        yAngle = 0.0f
                        zAngle = 0.0f
                    }
                    // Event timestamps are nanoseconds, so dt is in seconds; a gap of 20000000 ns
                    // gives 0.02 s.
                    val dt =
                        (event.timestamp - timestamp).toFloat() * (1.0f / 1000000000.0f)

                    // Gyroscope rates are radians per second and 57.29578 converts radians to
                    // degrees, so 0.5 rad/s over 0.02 s adds about 0.573 degrees; each running
                    // angle is then clamped to -90..90.
                    xDeltaAngle = event.values[0] * dt * 57.29578f
                    xAngle += xDeltaAngle
                    if (xAngle < -90.0f)
                        xAngle = -90.0f
                    else if (xAngle > 90.0f)
                        xAngle = 90.0f
                    yDeltaAngle = event.values[1] * dt * 57.29578f
                    yAngle += yDeltaAngle
                    if (yAngle < -90.0f)
                        yAngle = -90.0f
                    else if (yAngle > 90.0f)
                        yAngle = 90.0f
                    zDeltaAngle = event.values[2] * dt * 57.29578f
                    zAngle += zDeltaAngle
                    if (zAngle < -90.0f)
                        zAngle = -90.0f
                    else if (zAngle > 90.0f)
                        zAngle = 90.0f

                    // Updating the timestamp last makes the next dt cover only the gap between
                    // consecutive events.
                    timestamp = event.timestamp
                }

                // Linear acceleration values are taken as the deltas directly, with no baseline
                // subtracted.
                3 -> {
                    xDeltaAcceleration = event.values[0]
                    yDeltaAcceleration = event.values[1]
                    zDeltaAcceleration = event.values[2]
                }
            }

            // Collects each distinct device once, so a device fed by several axes gets one send
            // per event carrying all its axes. Example: x and y on device 2 and z on device 9 give
            // [2, 9].
            val affectedDevices = ArrayList<Int>(0).apply {
                add(mcSensor.xAxisDevice.intValue)
            }
            processSensorAxis(
                event = event,
                sensorAxisID = 0,
                device = mcSensor.xAxisDevice.intValue,
                keyType = mcSensor.xAxisKeyType.intValue,
                keyValue = mcSensor.xAxisKeyValue,
            )
            if (mcSensor.xAxisDevice.intValue != mcSensor.yAxisDevice.intValue) {
                affectedDevices.add(mcSensor.yAxisDevice.intValue)
            }

            processSensorAxis(
                event = event,
                sensorAxisID = 1,
                device = mcSensor.yAxisDevice.intValue,
                keyType = mcSensor.yAxisKeyType.intValue,
                keyValue = mcSensor.yAxisKeyValue,
            )

            // z is added only when it matches neither x nor y, so the list never holds a
            // duplicate.
            if (mcSensor.zAxisDevice.intValue != mcSensor.yAxisDevice.intValue && mcSensor.zAxisDevice.intValue != mcSensor.xAxisDevice.intValue) {
                affectedDevices.add(mcSensor.zAxisDevice.intValue)
            }

            processSensorAxis(
                event = event,
                sensorAxisID = 2,
                device = mcSensor.zAxisDevice.intValue,
                keyType = mcSensor.zAxisKeyType.intValue,
                keyValue = mcSensor.zAxisKeyValue,
            )




            // Runs only after all three axes are written, so each send carries this event's
            // complete state. Devices without a branch here, such as 6, send nothing.
            affectedDevices.forEach {
                when (it) {
                    0 -> {
                        MComponent.trackPad.sendData()
                    }

                    1 -> {
                        MComponent.keyboard.sendData()
                    }

                    2 -> {
                        MComponent.gamePad.sendData()
                    }

                    8 -> {
                        MComponent.trackPad.zenrimexMouse.sendData()
                    }

                    9 -> {
                        MComponent.x360Controller.sendCmd()
                    }

                    10 -> {
                        // Event nanoseconds are divided by 1000, so the controller receives
                        // microseconds before its command is sent.
                        MComponent.dsuController.timestampChange(event.timestamp / 1000L)
                        MComponent.dsuController.sendCmd()
                    }
                }
            }
            sensorEventBuilderListener?.onSensorChanged(event)
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
            sensorEventBuilderListener?.onAccuracyChanged(sensor, accuracy)
        }

        // Maps one axis reading to -1..1 within the user's range for the current sensor type. Each
        // min or max setting r becomes r * span - span / 2, and the reading is clamped to [min,
        // max]. The result is (value - centre) / halfRange, so the min gives -1 and the max gives
        // 1.
        fun getRatio(sensorAxisID: Int, event: SensorEvent): Float {
            return when (mcSensor.sensorType.value) {
                // Settings map onto -9.81..9.81. min is capped at 8.634 and max is raised to at
                // least min + 1.176, so halfRange is at least 0.588 and never zero. Example:
                // settings 0.25 and 0.75 give -4.905..4.905, and a reading of 2.4525 returns 0.5.
                0 -> {
                    val sensorValue = event.values[sensorAxisID]
                    val minRatio = when (sensorAxisID) {
                        0 -> mcSensor.xMinRatioSensor.floatValue * 19.62f - 9.81f
                        1 -> mcSensor.yMinRatioSensor.floatValue * 19.62f - 9.81f
                        2 -> mcSensor.zMinRatioSensor.floatValue * 19.62f - 9.81f
                        else -> 0f
                    }
                    val maxRatio = when (sensorAxisID) {
                        0 -> mcSensor.xMaxRatioSensor.floatValue * 19.62f - 9.81f
                        1 -> mcSensor.yMaxRatioSensor.floatValue * 19.62f - 9.81f
                        2 -> mcSensor.zMaxRatioSensor.floatValue * 19.62f - 9.81f
                        else -> 0f
                    }

                    val usedMinRatio =
                        if (minRatio + 1.176f > 9.81f) {
                            8.634001f
                        } else {
                            minRatio
                        }
                    val usedMaxRatio =
                        if (maxRatio < usedMinRatio + 1.176f) usedMinRatio + 1.176f else maxRatio

                    val centerValue = (usedMinRatio + usedMaxRatio) / 2.0f
                    val halfRange = (usedMaxRatio - usedMinRatio) / 2.0f

                    var ratioValue = sensorValue
                    if (ratioValue < usedMinRatio) ratioValue = usedMinRatio
                    else if (ratioValue > usedMaxRatio) ratioValue = usedMaxRatio

                    (ratioValue - centerValue) / halfRange
                }

                // Same scheme over -49.05..49.05, with min capped at 47.874 and the same minimum
                // span of 1.176.
                2 -> {
                    val sensorValue = event.values[sensorAxisID]
                    val minRatio = when (sensorAxisID) {
                        0 -> mcSensor.xMinRatioSensor.floatValue * 98.100006f - 49.050003f
                        1 -> mcSensor.yMinRatioSensor.floatValue * 98.100006f - 49.050003f
                        2 -> mcSensor.zMinRatioSensor.floatValue * 98.100006f - 49.050003f
                        else -> 0f
                    }
                    val maxRatio = when (sensorAxisID) {
                        0 -> mcSensor.xMaxRatioSensor.floatValue * 98.100006f - 49.050003f
                        1 -> mcSensor.yMaxRatioSensor.floatValue * 98.100006f - 49.050003f
                        2 -> mcSensor.zMaxRatioSensor.floatValue * 98.100006f - 49.050003f
                        else -> 0f
                    }

                    val usedMinRatio =
                        if (minRatio + 1.176f > 49.050003f) {
                            47.874004f
                        } else {
                            minRatio
                        }
                    val usedMaxRatio =
                        if (maxRatio < usedMinRatio + 1.176f) usedMinRatio + 1.176f else maxRatio

                    val centerValue = (usedMinRatio + usedMaxRatio) / 2.0f
                    val halfRange = (usedMaxRatio - usedMinRatio) / 2.0f

                    var ratioValue = sensorValue
                    if (ratioValue < usedMinRatio) ratioValue = usedMinRatio
                    else if (ratioValue > usedMaxRatio) ratioValue = usedMaxRatio

                    (ratioValue - centerValue) / halfRange
                }

                // Uses the raw event value rather than the integrated angle, over
                // -23.561945..23.561945. Here min and max may end up equal, giving halfRange 0, so
                // that case returns 0 instead of dividing.
                5 -> {
                    val sensorValue = event.values[sensorAxisID]
                    val minRatio = when (sensorAxisID) {
                        0 -> mcSensor.xMinRatioSensor.floatValue * 47.12389f - 23.561945f
                        1 -> mcSensor.yMinRatioSensor.floatValue * 47.12389f - 23.561945f
                        2 -> mcSensor.zMinRatioSensor.floatValue * 47.12389f - 23.561945f
                        else -> 0f
                    }
                    val maxRatio = when (sensorAxisID) {
                        0 -> mcSensor.xMaxRatioSensor.floatValue * 47.12389f - 23.561945f
                        1 -> mcSensor.yMaxRatioSensor.floatValue * 47.12389f - 23.561945f
                        2 -> mcSensor.zMaxRatioSensor.floatValue * 47.12389f - 23.561945f
                        else -> 0f
                    }

                    val usedMinRatio =
                        if (minRatio > 23.561945f) {
                            23.561945f
                        } else {
                            minRatio
                        }
                    val usedMaxRatio =
                        if (maxRatio < usedMinRatio) usedMinRatio else maxRatio

                    val centerValue = (usedMinRatio + usedMaxRatio) / 2.0f
                    val halfRange = (usedMaxRatio - usedMinRatio) / 2.0f

                    var ratioValue = sensorValue
                    if (ratioValue < usedMinRatio) ratioValue = usedMinRatio
                    else if (ratioValue > usedMaxRatio) ratioValue = usedMaxRatio

                    if (halfRange == 0f) 0f else (ratioValue - centerValue) / halfRange
                }

                // Uses the integrated angle over -90..90, with min capped at 80 and a minimum span
                // of 10 degrees. Example: settings 0.25 and 0.75 give -45..45, and an angle of 30
                // returns about 0.667.
                1 -> {
                    val sensorValue = when (sensorAxisID) {
                        0 -> xAngle
                        1 -> yAngle
                        2 -> zAngle
                        else -> 0f
                    }
                    val minRatio = when (sensorAxisID) {
                        0 -> mcSensor.xMinRatioSensor.floatValue * 180.0f - 90.0f
                        1 -> mcSensor.yMinRatioSensor.floatValue * 180.0f - 90.0f
                        2 -> mcSensor.zMinRatioSensor.floatValue * 180.0f - 90.0f
                        else -> 0f
                    }
                    val maxRatio = when (sensorAxisID) {
                        0 -> mcSensor.xMaxRatioSensor.floatValue * 180.0f - 90.0f
                        1 -> mcSensor.yMaxRatioSensor.floatValue * 180.0f - 90.0f
                        2 -> mcSensor.zMaxRatioSensor.floatValue * 180.0f - 90.0f
                        else -> 0f
                    }

                    val usedMinRatio = if (minRatio + 10.0f > 90.0f) 80.0f else minRatio
                    val usedMaxRatio =
                        if (maxRatio < usedMinRatio + 10.0f) usedMinRatio + 10.0f else maxRatio

                    val centerValue = (usedMinRatio + usedMaxRatio) / 2.0f
                    val halfRange = (usedMaxRatio - usedMinRatio) / 2.0f

                    var ratioValue = sensorValue
                    if (ratioValue < usedMinRatio) ratioValue = usedMinRatio
                    else if (ratioValue > usedMaxRatio) ratioValue = usedMaxRatio

                    (ratioValue - centerValue) / halfRange
                }

                // other sensor types have an empty range, so the axis stays centred
                else -> 0f
            }
        }

        // Sends one axis to its device; keyType -1 is unassigned and device 6 is ignored. Device 8
        // with key 1 or 2 moves the mouse by a relative delta, device 10 gets raw values on the
        // DSU controller, and every other device gets a -1..1 ratio through
        // MComponent.sendAxisEvent. Nothing is flushed here, because onSensorChanged sends after
        // all three axes.
        fun processSensorAxis(
            event: SensorEvent,
            sensorAxisID: Int,
            device: Int,
            keyType: Int,
            keyValue: Float
        ) {
            if (keyType == -1) {
                return
            }
            when {
                device == 6 -> return

                // trackpad mouse movement on x (1) or y (2)
                device == 8 && (keyType == 1 || keyType == 2) -> {
                    // keyValue scales the per-event change: acceleration deltas for types 0, 2 and
                    // 3, and angle deltas in degrees for 1 and 5. Example: a y delta of 2.5 with
                    // keyValue 10 moves 25. Other types leave the movement at 0.
                    var mouseDeltaPos = 0.0f
                    when (mcSensor.sensorType.intValue) {
                        0, 2, 3 -> {
                            mouseDeltaPos = when (sensorAxisID) {
                                0 -> xDeltaAcceleration * keyValue
                                1 -> yDeltaAcceleration * keyValue
                                2 -> zDeltaAcceleration * keyValue
                                else -> 0.0f
                            }
                        }

                        1, 5 -> {
                            mouseDeltaPos = when (sensorAxisID) {
                                0 -> xDeltaAngle * keyValue
                                1 -> yDeltaAngle * keyValue
                                2 -> zDeltaAngle * keyValue
                                else -> 0.0f
                            }
                        }
                    }
                    // Deltas are clamped to -128..127 before toByte, so 200 becomes 127.
                    // Truncation to Int drops fractions toward zero.
                    when (keyType) {
                        1 -> MComponent.trackPad.zenrimexMouse.mouseMoveX(mouseDeltaPos.toInt().coerceIn(-128, 127).toByte())
                        2 -> MComponent.trackPad.zenrimexMouse.mouseMoveY(mouseDeltaPos.toInt().coerceIn(-128, 127).toByte())
                    }
                }

                // DSU motion controller
                device == 10 -> {
                    // Keys 22 to 27 pass the axis reading unchanged and keys 28 to 33 pass it
                    // negated to the matching acceleration or gyroscope input. Any other key does
                    // nothing.
                    when (keyType) {
                        22 -> MComponent.dsuController.accXChange(
                            event.values[sensorAxisID]
                        )

                        23 -> MComponent.dsuController.accYChange(
                            event.values[sensorAxisID]
                        )

                        24 -> MComponent.dsuController.accZChange(
                            event.values[sensorAxisID]
                        )

                        25 -> MComponent.dsuController.gyroPitchChange(
                            event.values[sensorAxisID]
                        )

                        27 -> MComponent.dsuController.gyroRollChange(
                            event.values[sensorAxisID]
                        )

                        26 -> MComponent.dsuController.gyroYawChange(
                            event.values[sensorAxisID]
                        )

                        28 -> MComponent.dsuController.accXChange(
                            -event.values[sensorAxisID]
                        )

                        29 -> MComponent.dsuController.accYChange(
                            -event.values[sensorAxisID]
                        )

                        30 -> MComponent.dsuController.accZChange(
                            -event.values[sensorAxisID]
                        )

                        31 -> MComponent.dsuController.gyroPitchChange(
                            -event.values[sensorAxisID]
                        )

                        33 -> MComponent.dsuController.gyroRollChange(
                            -event.values[sensorAxisID]
                        )

                        32 -> MComponent.dsuController.gyroYawChange(
                            -event.values[sensorAxisID]
                        )
                    }
                }

                else -> {
                    val ratio = getRatio(
                        sensorAxisID = sensorAxisID, event = event
                    )

                    MComponent.sendAxisEvent(
                        device = device,
                        axisType = keyType,
                        ratio = ratio
                    )

                    // A ratio of -1..1 becomes -90..90 degrees and is then clamped to the axis's
                    // min and max settings in degrees. Example: ratio 0.5 gives 45, but a max
                    // setting of 0.6 (18 degrees) stops the icon at 18. Only the y and z branches
                    // assign an icon rotation.
                    var iconAngleValue = ratio * 0.5f * 180.0f
                    when (sensorAxisID) {
                        0 -> {
                            val xMinRatio =
                                mcSensor.xMinRatioSensor.floatValue * 180.0f - 90.0f
                            val xMaxRatio =
                                mcSensor.xMaxRatioSensor.floatValue * 180.0f - 90.0f
                        }

                        1 -> {
                            val yMinRatio =
                                mcSensor.yMinRatioSensor.floatValue * 180.0f - 90.0f
                            val yMaxRatio =
                                mcSensor.yMaxRatioSensor.floatValue * 180.0f - 90.0f
                            if (iconAngleValue < yMinRatio) iconAngleValue =
                                yMinRatio else if (iconAngleValue > yMaxRatio) iconAngleValue =
                                yMaxRatio
                            visualIconRotateZ = iconAngleValue
                        }

                        2 -> {
                            val zMinRatio =
                                mcSensor.zMinRatioSensor.floatValue * 180.0f - 90.0f
                            val zMaxRatio =
                                mcSensor.zMaxRatioSensor.floatValue * 180.0f - 90.0f
                            if (iconAngleValue < zMinRatio) iconAngleValue =
                                zMinRatio else if (iconAngleValue > zMaxRatio) iconAngleValue =
                                zMaxRatio
                            visualIconRotateX = iconAngleValue
                        }
                    }
                }
            }
        }
    }

    /**
     * A sensorType of -1 switches the feature off through disableSensor. Type 0 and any type not
     * listed use the gravity sensor, while types 1 and 5 both use the gyroscope.
     */
    fun enableSensor(context: Context) {
        Log.e("ds", "enableSensor")
        if (mcSensor.sensorType.intValue == -1) {
            disableSensor(context)
            return
        }
        val androidSensorType = when (mcSensor.sensorType.intValue) {
            2 -> {
                Sensor.TYPE_ACCELEROMETER
            }

            0 -> {
                Sensor.TYPE_GRAVITY
            }

            1 -> {
                // Clearing the timestamp makes the first gyroscope event restart integration from
                // angle 0.
                timestamp = 0
                Sensor.TYPE_GYROSCOPE
            }

            3 -> {
                Sensor.TYPE_LINEAR_ACCELERATION
            }

            5 -> {
                timestamp = 0
                Sensor.TYPE_GYROSCOPE
            }

            else -> {
                Sensor.TYPE_GRAVITY
            }
        }

        val sensorService = context.getSystemService(Context.SENSOR_SERVICE)
        sensorManager = if (sensorService is SensorManager) {
            sensorService
        } else {
            null
        }
        // Unregistering first keeps a re-enable or a type change from leaving the listener
        // attached to the old sensor.
        if (sensor != null) {
            sensorManager?.unregisterListener(sensorEventListener, sensor)
            sensor = null
        }
        // getDefaultSensor returns null when the device lacks that sensor; then nothing is
        // registered and no events arrive. SENSOR_DELAY_GAME sets the requested event rate.
        sensor = sensorManager?.getDefaultSensor(androidSensorType)
        if (sensor != null) {
            sensorManager?.registerListener(
                sensorEventListener, sensor,
                SensorManager.SENSOR_DELAY_GAME
            )
        }
    }

    /**
     * Can run before enableSensor, because it looks up the SensorManager itself when none is
     * stored.
     */
    fun disableSensor(context: Context) {
        Log.e("ds", "disableSensor")
        if (sensorManager == null) {
            sensorManager =
                context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        }
        if (sensor != null) {
            sensorManager?.unregisterListener(sensorEventListener, sensor)
            sensor = null
        }
        // After unregistering, the gamepad is reset and that neutral state is sent, then both icon
        // rotations return to 0.
        timestamp = 0
        MComponent.gamePad.reset()
        Log.e("ds", "sensor reset ZenrimexGamePad")
        MComponent.gamePad.sendData()

        visualIconRotateX = 0f
        visualIconRotateZ = 0f
    }

    /**
     * Reverses getRatio's setting mapping: a reading v becomes (v + span / 2) * 100 / span,
     * truncated to Int. For type 0 a reading of 0 gives 50 and 9.81 gives 100, and readings
     * outside the span fall outside 0..100.
     */
    fun getSliderValueFromSensor(axisType: Int, sensorValue: Float): Int {
        return when (mcSensor.sensorType.intValue) {
            0 -> {
                ((sensorValue + 9.81f) * 100.0f / 19.62f).toInt()
            }

            2 -> {
                ((sensorValue + 49.050003f) * 100.0f / 98.100006f).toInt()
            }

            5 -> {
                ((sensorValue + 23.561945f) * 100.0f / 47.12389f).toInt()
            }

            // Ignores sensorValue and uses the integrated angle chosen by axisType, falling back
            // to x; an angle of 45 degrees gives 75.
            1 -> {
                ((
                        when (axisType) {
                            1 -> yAngle
                            2 -> zAngle
                            else -> xAngle
                        } - (-90.0f)
                        ) * 100.0f / 180.0f).toInt()
            }

            else -> 0
        }
    }
}

/**
 * Hands the sensor to its view model, for viewModel(factory = ...).
 */
class MCSensorViewModelFactory(private val mcSensor: MCSensor) : ViewModelProvider.Factory {
    /**
     * Always builds an MCSensorViewModel whatever modelClass is requested; the unchecked cast
     * relies on callers asking for that class.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = MCSensorViewModel(mcSensor) as T
}
