package com.zenrimex.core.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.view.MotionEvent
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.zenrimex.controls.LayoutParser
import com.zenrimex.utilities.MFile
import java.io.File
import org.xmlpull.v1.XmlSerializer

/**
 * Serialization for this component, written as a "sensor" element whose child tags follow a fixed
 * order.
 */
class MCSensor : MComponent() {
    override fun serialize(savePath: File, xmlSerializer: XmlSerializer) {
        xmlSerializer.startTag("", "sensor")
        //name
        xmlSerializer.startTag("", "name")
        xmlSerializer.text(name)
        xmlSerializer.endTag("", "name")
        //mode
        xmlSerializer.startTag("", "mode")
        xmlSerializer.text(mode.toString())
        xmlSerializer.endTag("", "mode")
        //isInitialEnable
        xmlSerializer.startTag("", "isInitialEnable")
        // Booleans are stored as "1"/"0", not "true"/"false".
        if (isInitialEnable)
            xmlSerializer.text("1")
        else
            xmlSerializer.text("0")
        xmlSerializer.endTag("", "isInitialEnable")
        //triggerScript
        xmlSerializer.startTag("", "triggerScript")
        xmlSerializer.text(triggerScript)
        xmlSerializer.endTag("", "triggerScript")
        //holdTriggerDuration
        xmlSerializer.startTag("", "holdTriggerDuration")
        xmlSerializer.text(holdTriggerDuration.toString())
        xmlSerializer.endTag("", "holdTriggerDuration")
        //sensorType
        xmlSerializer.startTag("", "sensorType")
        // The sensor type is stored as its SENSOR_TYPE_* integer.
        xmlSerializer.text(sensorType.intValue.toString())
        xmlSerializer.endTag("", "sensorType")
        //onImage
        xmlSerializer.startTag("", "onImage")
        // onImage and offImage are always written empty, so both tags are present with no content.
        xmlSerializer.text("")
        xmlSerializer.endTag("", "onImage")
        //offImage
        xmlSerializer.startTag("", "offImage")
        xmlSerializer.text("")
        xmlSerializer.endTag("", "offImage")
        //visualIcon
        var savedIconPathRelative: String = ""
        visualIcon?.let { bitmap->
            val randomString = MFile.genRandomString()
            savedIconPathRelative = LayoutParser.trySaveDrawable(savePath, randomString, bitmap)
        }

        xmlSerializer.startTag("", "visualIcon")
        xmlSerializer.text(savedIconPathRelative)
        xmlSerializer.endTag("", "visualIcon")


        //shape
        xmlSerializer.startTag("", "shape")
        xmlSerializer.attribute("", "left", mx.toString())
        xmlSerializer.attribute("", "top", my.toString())
        xmlSerializer.attribute("", "width", mWidth.toString())
        xmlSerializer.attribute("", "height", mHeight.toString())
        xmlSerializer.endTag("", "shape")
        //xAxis
        xmlSerializer.startTag("", "xAxis")
        xmlSerializer.attribute("", "device", xAxisDevice.intValue.toString())
        xmlSerializer.attribute("", "keyType", xAxisKeyType.intValue.toString())
        // The sensor ratios are Compose state, so their current floatValue is written. With the
        // defaults this gives "0.191" and "0.809".
        xmlSerializer.attribute("", "minRatioSensor", xMinRatioSensor.floatValue.toString())
        xmlSerializer.attribute("", "maxRatioSensor", xMaxRatioSensor.floatValue.toString())
        xmlSerializer.attribute("", "minRatioAxis", xMinRatioAxis.toString())
        xmlSerializer.attribute("", "maxRatioAxis", xMaxRatioAxis.toString())
        xmlSerializer.attribute("", "keyValue", xAxisKeyValue.toString())
        xmlSerializer.endTag("", "xAxis")
        //yAxis
        xmlSerializer.startTag("", "yAxis")
        xmlSerializer.attribute("", "device", yAxisDevice.intValue.toString())
        xmlSerializer.attribute("", "keyType", yAxisKeyType.intValue.toString())
        xmlSerializer.attribute("", "minRatioSensor", yMinRatioSensor.floatValue.toString())
        xmlSerializer.attribute("", "maxRatioSensor", yMaxRatioSensor.floatValue.toString())
        xmlSerializer.attribute("", "minRatioAxis", yMinRatioAxis.toString())
        xmlSerializer.attribute("", "maxRatioAxis", yMaxRatioAxis.toString())
        xmlSerializer.attribute("", "keyValue", yAxisKeyValue.toString())
        xmlSerializer.endTag("", "yAxis")
        //zAxis
        xmlSerializer.startTag("", "zAxis")
        xmlSerializer.attribute("", "device", zAxisDevice.intValue.toString())
        xmlSerializer.attribute("", "keyType", zAxisKeyType.intValue.toString())
        xmlSerializer.attribute("", "minRatioSensor", zMinRatioSensor.floatValue.toString())
        xmlSerializer.attribute("", "maxRatioSensor", zMaxRatioSensor.floatValue.toString())
        xmlSerializer.attribute("", "minRatioAxis", zMinRatioAxis.toString())
        xmlSerializer.attribute("", "maxRatioAxis", zMaxRatioAxis.toString())
        xmlSerializer.attribute("", "keyValue", zAxisKeyValue.toString())
        xmlSerializer.endTag("", "zAxis")

        xmlSerializer.endTag("", "sensor")
    }


    /**
     * Touch input is ignored; this component does nothing on motion events.
     */
    override fun onMotionEvent(context: Context, event: MotionEvent) {

    }


    /**
     * State-backed fields are compared by their current values, not by state object identity. Any
     * non-MCSensor, including null, is unequal.
     */
    override fun equals(other: Any?): Boolean {
        val otherSensor = other as? MCSensor
        return otherSensor?.let {
            it.mode == mode &&
                    it.name == name &&
                    it.isInitialEnable == isInitialEnable &&
                    it.triggerScript == triggerScript &&
                    it.holdTriggerDuration == holdTriggerDuration &&
                    it.sensorType.intValue == sensorType.intValue &&
                    it.visualIcon == visualIcon &&
                    it.xMinRatioSensor.floatValue == xMinRatioSensor.floatValue &&
                    it.xMaxRatioSensor.floatValue == xMaxRatioSensor.floatValue &&
                    it.yMinRatioSensor.floatValue == yMinRatioSensor.floatValue &&
                    it.yMaxRatioSensor.floatValue == yMaxRatioSensor.floatValue &&
                    it.zMinRatioSensor.floatValue == zMinRatioSensor.floatValue &&
                    it.zMaxRatioSensor.floatValue == zMaxRatioSensor.floatValue &&
                    it.xMinRatioAxis == xMinRatioAxis &&
                    it.xMaxRatioAxis == xMaxRatioAxis &&
                    it.yMinRatioAxis == yMinRatioAxis &&
                    it.yMaxRatioAxis == yMaxRatioAxis &&
                    it.zMinRatioAxis == zMinRatioAxis &&
                    it.zMaxRatioAxis == zMaxRatioAxis &&
                    it.xAxisDevice.intValue == xAxisDevice.intValue &&
                    it.yAxisDevice.intValue == yAxisDevice.intValue &&
                    it.zAxisDevice.intValue == zAxisDevice.intValue &&
                    it.xAxisKeyType.intValue == xAxisKeyType.intValue &&
                    it.yAxisKeyType.intValue == yAxisKeyType.intValue &&
                    it.zAxisKeyType.intValue == zAxisKeyType.intValue &&
                    it.xAxisKeyValue == xAxisKeyValue &&
                    it.yAxisKeyValue == yAxisKeyValue &&
                    it.zAxisKeyValue == zAxisKeyValue &&
                    super.equals(other)
        } ?: false
    }

    override fun hashCode(): Int {
        var result = mode
        result = 31 * result + name.hashCode()
        result = 31 * result + isInitialEnable.hashCode()
        result = 31 * result + triggerScript.hashCode()
        result = 31 * result + holdTriggerDuration.hashCode()
        result = 31 * result + sensorType.hashCode()
        result = 31 * result + (visualIcon?.hashCode() ?: 0)
        result = 31 * result + xMinRatioSensor.hashCode()
        result = 31 * result + xMaxRatioSensor.hashCode()
        result = 31 * result + yMinRatioSensor.hashCode()
        result = 31 * result + yMaxRatioSensor.hashCode()
        result = 31 * result + zMinRatioSensor.hashCode()
        result = 31 * result + zMaxRatioSensor.hashCode()
        result = 31 * result + xMinRatioAxis.hashCode()
        result = 31 * result + xMaxRatioAxis.hashCode()
        result = 31 * result + yMinRatioAxis.hashCode()
        result = 31 * result + yMaxRatioAxis.hashCode()
        result = 31 * result + zMinRatioAxis.hashCode()
        result = 31 * result + zMaxRatioAxis.hashCode()
        result = 31 * result + xAxisDevice.hashCode()
        result = 31 * result + yAxisDevice.hashCode()
        result = 31 * result + zAxisDevice.hashCode()
        result = 31 * result + xAxisKeyType.hashCode()
        result = 31 * result + yAxisKeyType.hashCode()
        result = 31 * result + zAxisKeyType.hashCode()
        result = 31 * result + xAxisKeyValue.hashCode()
        result = 31 * result + yAxisKeyValue.hashCode()
        result = 31 * result + zAxisKeyValue.hashCode()
        return result
    }


    companion object {
        //region SENSOR_TYPE
        const val SENSOR_TYPE_INVALID = -1
        const val SENSOR_TYPE_GRAVITY = 0
        const val SENSOR_TYPE_GYROSCOPE = 1
        const val SENSOR_TYPE_ACCELEROMETER = 2
        const val SENSOR_TYPE_LINEAR_ACCELERATION = 3
        const val SENSOR_TYPE_ROTATION_VECTOR = 4
        const val SENSOR_TYPE_GYROSCOPE_RAW = 5
        //endregion

        //region SENSOR_MODE
        const val SENSOR_MODE_MAPPING = 0
        const val SENSOR_MODE_TRIGGER = 1
        //endregion

        //region SENSOR_AXIS
        const val SENSOR_AXIS_X = 0
        const val SENSOR_AXIS_Y = 1
        const val SENSOR_AXIS_Z = 2
        //endregion

        //region SENSOR_CONSTRAINTS
        const val NS2S = 1.0f / 1000000000.0f  //nano to second
        /**
         * Radians to degrees, about 57.2958 per radian, so PI/2 maps to 90.
         */
        const val RADIAN2ANGLE = 180.0f / Math.PI.toFloat()

        //minimum gaps
        const val GYRO_MIN_GAP = 10.0f
        const val ACC_MIN_GAP = 1.176f

        //upper limits of raw sensor values
        const val MAX_ACCELERATE_VALUE = 10.0f * 9.81f //10g
        const val MAX_GYRO_RAW_VALUE =
            15.0f * Math.PI.toFloat()  //15(pi)
        /**
         * One fifth of the acceleration limit: 98.1 / 5 = 19.62 m/s^2.
         */
        const val MAX_GRAVITY_VALUE = MAX_ACCELERATE_VALUE / 5.0f
        /**
         * Angles are bounded to the range -90..90 degrees.
         */
        const val maxAngle = 90.0f
        const val minAngle = -90.0f
        //endregion
    }

    //name
    private val nameState = mutableStateOf("")
    /**
     * Backed by Compose state so the UI recomposes on change, while callers use a plain String.
     */
    var name : String
        get() = nameState.value
        set(value) {nameState.value = value}

    //mode: SENSOR_MODE_MAPPING / SENSOR_MODE_TRIGGER
    var mode: Int = 0

    //isInitialEnable
    private val isInitialEnableState = mutableStateOf(false)
    var isInitialEnable: Boolean
        get() = isInitialEnableState.value
        set(value) {isInitialEnableState.value = value}

    var triggerScript: String = ""
    var holdTriggerDuration: Long = -1
    /**
     * Exposed as the state object itself; readers and writers go through intValue.
     */
    var sensorType = mutableIntStateOf(SENSOR_TYPE_GRAVITY)

    //visualIcon
    private val visualIconState = mutableStateOf<Bitmap?>(null)
    var visualIcon : Bitmap?
        get() = visualIconState.value
        set(value) {visualIconState.value = value}

    //Sensor range mapped onto the axis, as ratios
    //For gyro, max raw value is 15 pi
    //For linear acceleration, max raw value is 10g,= 98.1(m/s^2)
    var xMinRatioSensor = mutableFloatStateOf(0.191f)
    /**
     * 0.5 * 1.618 = 0.809. Together with the 0.191 minimum this gives a default window symmetric
     * about 0.5, spanning 0.5 - 0.309 to 0.5 + 0.309.
     */
    var xMaxRatioSensor = mutableFloatStateOf(0.5f * (1 + 0.618f))
    var yMinRatioSensor = mutableFloatStateOf(0.191f)
    var yMaxRatioSensor = mutableFloatStateOf(0.5f * (1 + 0.618f))
    var zMinRatioSensor = mutableFloatStateOf(0.191f)
    var zMaxRatioSensor = mutableFloatStateOf(0.5f * (1 + 0.618f))


    /**
     * The defaults map onto the full axis range, -1 to 1.
     */
    var xMinRatioAxis = -1f
    var xMaxRatioAxis = 1f
    var yMinRatioAxis = -1f
    var yMaxRatioAxis = 1f
    var zMinRatioAxis = -1f
    var zMaxRatioAxis = 1f

    var xAxisDevice = mutableIntStateOf(0x06)
    var yAxisDevice = mutableIntStateOf(0x09)
    var zAxisDevice = mutableIntStateOf(0x06)


    var xAxisKeyType = mutableIntStateOf(0x00)
    var yAxisKeyType = mutableIntStateOf(0x03)
    var zAxisKeyType = mutableIntStateOf(0x00)

    /**
     * Plain floats, so unlike the device and key type fields, these are not observed by Compose.
     */
    var xAxisKeyValue = 1f
    var yAxisKeyValue = 1f
    var zAxisKeyValue = 1f
}
