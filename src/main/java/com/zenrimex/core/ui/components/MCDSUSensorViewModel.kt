/*
 * Feeds phone motion into the shared DSU controller. Two listeners map accelerometer and gyroscope
 * readings onto controller axes, and the view model registers and removes them on the device's
 * sensor service. Only gyroscope events call sendCmd, so accelerometer values reach the controller
 * through its setters and are sent with the following gyroscope event.
 */
package com.zenrimex.core.ui.components

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class MCDSUSensorViewModel(val mcDSUSensor: MCDSUSensor) :
    ViewModel() {
    private val accSensorEventListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent?) {
            if (event == null) return
            // Device axes are remapped onto the DSU controller's axes
            MComponent.dsuController.accXChange(event.values[1])
            MComponent.dsuController.accYChange(-event.values[2])
            MComponent.dsuController.accZChange(event.values[0])
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        }
    }

    private val gyroSensorEventListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent?) {
            if (event == null) return
            MComponent.dsuController.run {
                // Yaw takes the negated device Z reading, roll takes device X, and pitch takes the
                // negated device Y.
                gyroYawChange(-event.values[2])
                gyroRollChange(event.values[0])
                gyroPitchChange(-event.values[1])
                // Sensor timestamps are in nanoseconds; DSU expects microseconds
                timestampChange(event.timestamp / 1000L)
                // Called after all four values are set; for example, a timestamp of 5,000,000,000
                // ns is passed as 5,000,000.
                sendCmd()
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        }
    }

    /**
     * Sensors currently registered; null means that listener is not registered.
     */
    private var accSensor: Sensor? = null
    private var gyroSensor: Sensor? = null

    fun enableSensor(context: Context) {
        Log.e("ds", "enableSensor")
        val sensorManager =
            context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager

        // Any earlier registration is removed first, so a second enable does not leave the
        // listener attached twice.
        if (accSensor != null) {
            sensorManager?.unregisterListener(accSensorEventListener, accSensor)
            accSensor = null
        }

        accSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

        // If the service or a sensor is missing, the field stays null and that listener is
        // skipped. A device without a gyroscope therefore updates accelerometer values but never
        // calls sendCmd.
        if (accSensor != null) {
            sensorManager?.registerListener(
                accSensorEventListener,
                accSensor,
                SensorManager.SENSOR_DELAY_GAME
            )
        }

        if (gyroSensor != null) {
            sensorManager?.unregisterListener(gyroSensorEventListener, gyroSensor)
            gyroSensor = null
        }

        gyroSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_GYROSCOPE)

        if (gyroSensor != null) {
            sensorManager?.registerListener(
                gyroSensorEventListener,
                gyroSensor,
                SensorManager.SENSOR_DELAY_GAME
            )
        }
    }

    /**
     * Removes each listener only if it is registered and clears its field, so a second call does
     * nothing.
     */
    fun disableSensor(context: Context) {
        Log.e("ds", "disableSensor")
        val sensorManager =
            context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        if (accSensor != null) {
            sensorManager?.unregisterListener(accSensorEventListener, accSensor)
            accSensor = null
        }

        if (gyroSensor != null) {
            sensorManager?.unregisterListener(gyroSensorEventListener, gyroSensor)
            gyroSensor = null
        }
    }
}

/**
 * Hands the DSU sensor to its view model, for viewModel(factory = ...).
 */
class MCDSUSensorViewModelFactory(private val mcDSUSensor: MCDSUSensor) : ViewModelProvider.Factory {
    /**
     * Always builds an MCDSUSensorViewModel for the held sensor, whatever modelClass is asked for,
     * hence the unchecked cast.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = MCDSUSensorViewModel(mcDSUSensor) as T
}
