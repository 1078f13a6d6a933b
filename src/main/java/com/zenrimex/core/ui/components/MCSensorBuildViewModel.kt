/*
 * Supplies the sensor editor with display data: a map from localized sensor names to SENSOR_TYPE
 * codes, and a list of Input entries for axis targets. Each is built on first request and then
 * reused.
 */
package com.zenrimex.core.ui.components

import android.content.Context
import androidx.lifecycle.ViewModel
import com.zenrimex.core.R
import com.zenrimex.devices.Input

class MCSensorBuildViewModel : ViewModel() {
    /**
     * Reverse lookup that scans the map; it throws NoSuchElementException when id has no label, as
     * for SENSOR_TYPE_ROTATION_VECTOR.
     */
    fun getSensorName(context: Context, id: Int): String {
        val map = getSensorTypeMap(context)
        return map.filterValues { it == id }.keys.first()
    }
    private val sensorMap: MutableMap<String, Int> = HashMap()
    /**
     * Filled once from the first context's resources; later calls return the same HashMap, even
     * under another locale.
     */
    fun getSensorTypeMap(context: Context): Map<String, Int> {
        if (sensorMap.isEmpty()) {
            sensorMap[context.resources.getString(R.string.gsensor)] =
                MCSensor.SENSOR_TYPE_GRAVITY
            sensorMap[context.resources.getString(R.string.acceleration_sensor)] =
                MCSensor.SENSOR_TYPE_ACCELEROMETER
            sensorMap[context.resources.getString(R.string.linear_acceleration_sensor)] =
                MCSensor.SENSOR_TYPE_LINEAR_ACCELERATION
            sensorMap[context.resources.getString(R.string.gyroscope)] =
                MCSensor.SENSOR_TYPE_GYROSCOPE
            sensorMap[context.resources.getString(R.string.gyroscope_raw)] =
                MCSensor.SENSOR_TYPE_GYROSCOPE_RAW
        }

        return sensorMap
    }


    private val axisInputList = mutableListOf<Input>()
    fun getAxisInputList() : List<Input> {
        if (axisInputList.isEmpty())
            setupAxis(axisInputList, includeSensorOnlyAxes = true)
        return axisInputList
    }
    fun getDeviceAxisName(deviceType: Int, axisType: Int): String {
        return getAxisInputList().find{it.deviceType == deviceType && it.keyType == axisType}?.toString() ?: "unknown"
    }
}
