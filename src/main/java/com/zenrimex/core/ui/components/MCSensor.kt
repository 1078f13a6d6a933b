/*
 * Models one motion-sensor control and provides its play-mode view and its editor panel. MCSensor
 * holds the settings: name, mode, sensor type, an optional icon, and, for each of three axes, a
 * target device/key pair, a sensor ratio window, an axis range and a key value. It writes these as
 * a sensor XML element and compares them by value. Many fields are Compose snapshot states, so
 * MCSensorView and MCSensorBuildView recompose when the editor writes into them. Both views go
 * through MCSensorViewModel. The play view starts sensing on entry only if the control is
 * initially enabled. The editor always starts sensing and feeds live readings into per-axis
 * previews. Both views call disableSensor when they leave composition.
 */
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
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenrimex.core.R
import com.zenrimex.core.ui.main.playDefaultClickSound
import com.zenrimex.core.ui.main.MultiSliderView
import androidx.compose.ui.tooling.preview.Preview
import com.zenrimex.core.ui.theme.PCRemoteAndroidPreviewTheme
import com.zenrimex.core.ui.theme.SciFiPanel
import com.zenrimex.core.ui.theme.rememberSciFiPanelBrushes
import com.zenrimex.core.ui.theme.techGlassPanel
import kotlin.math.min

/**
 * Holds the saved settings of one sensor control. The fields the composables read are snapshot
 * states, either directly or behind a plain property such as name, so edits made in the build
 * panel recompose both views without extra notification. mode, triggerScript, holdTriggerDuration
 * and the axis-range and key-value floats are plain vars, and changing them triggers no
 * recomposition.
 */
class MCSensor : MComponent() {
    /**
     * Writes the control as one sensor element whose children come in a fixed order: name, mode,
     * isInitialEnable, triggerScript, holdTriggerDuration, sensorType, onImage, offImage,
     * visualIcon, shape, then the three axis elements. Scalar settings become element text, while
     * shape and each axis carry their numbers as attributes. Within this method only the icon step
     * uses savePath: a present bitmap is handed to LayoutParser.trySaveDrawable there, and the
     * returned relative path becomes the element text.
     */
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
        // Booleans are stored as the digits 1 and 0 rather than as true/false text.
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
        // The type is saved as its integer code from the SENSOR_TYPE constants, so
        // SENSOR_TYPE_GYROSCOPE becomes 1; the localized labels from MCSensorBuildViewModel never
        // reach the file.
        xmlSerializer.text(sensorType.intValue.toString())
        xmlSerializer.endTag("", "sensorType")
        //onImage
        xmlSerializer.startTag("", "onImage")
        xmlSerializer.text("")
        xmlSerializer.endTag("", "onImage")
        //offImage
        xmlSerializer.startTag("", "offImage")
        xmlSerializer.text("")
        xmlSerializer.endTag("", "offImage")
        //visualIcon
        var savedIconPathRelative: String = ""
        // With no icon the visualIcon element is still written, with empty text. With an icon, a
        // fresh name from MFile.genRandomString is passed on every call, so serializing the same
        // control twice passes two different names.
        visualIcon?.let { bitmap->
            val randomString = MFile.genRandomString()
            savedIconPathRelative = LayoutParser.trySaveDrawable(savePath, randomString, bitmap)
        }

        xmlSerializer.startTag("", "visualIcon")
        xmlSerializer.text(savedIconPathRelative)
        xmlSerializer.endTag("", "visualIcon")


        //shape
        xmlSerializer.startTag("", "shape")
        // mx, my, mWidth and mHeight are written as held, as fractions of the parent size that
        // MCSensorView multiplies by the parent's pixel size, not as pixels.
        xmlSerializer.attribute("", "left", mx.toString())
        xmlSerializer.attribute("", "top", my.toString())
        xmlSerializer.attribute("", "width", mWidth.toString())
        xmlSerializer.attribute("", "height", mHeight.toString())
        xmlSerializer.endTag("", "shape")
        //xAxis
        xmlSerializer.startTag("", "xAxis")
        // Each axis element stores the target device and key type codes, the floatValue of the
        // sensor ratio states, and the plain axis range and key value. Float.toString is used, so
        // the default -1f is written as -1.0.
        xmlSerializer.attribute("", "device", xAxisDevice.intValue.toString())
        xmlSerializer.attribute("", "keyType", xAxisKeyType.intValue.toString())
        xmlSerializer.attribute("", "minRatioSensor", xMinRatioSensor.floatValue.toString())
        xmlSerializer.attribute("", "maxRatioSensor", xMaxRatioSensor.floatValue.toString())
        xmlSerializer.attribute("", "minRatioAxis", xMinRatioAxis.toString())
        xmlSerializer.attribute("", "maxRatioAxis", xMaxRatioAxis.toString())
        xmlSerializer.attribute("", "keyValue", xAxisKeyValue.toString())
        xmlSerializer.endTag("", "xAxis")
        //yAxis
        xmlSerializer.startTag("", "yAxis")
        // Same attribute set and order as xAxis, read from the y fields; zAxis below repeats it
        // for z.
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


    override fun onMotionEvent(context: Context, event: MotionEvent) {

    }


    /**
     * Equal only when every field listed here matches and super.equals also agrees. Snapshot-state
     * fields are compared by the value they hold (intValue, floatValue), so two instances with
     * separate state objects but equal contents compare equal. A non-MCSensor argument, including
     * null, makes the as? cast yield null and the result false.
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

    /**
     * Folds this class's own fields, in the order equals lists them, with the usual multiply-by-31
     * pattern. It starts from mode itself rather than from a hash: with mode 1 and a name hashing
     * to 5, the second step gives 31 * 1 + 5 = 36. Int arithmetic wraps silently on overflow.
     */
    override fun hashCode(): Int {
        var result = mode
        result = 31 * result + name.hashCode()
        result = 31 * result + isInitialEnable.hashCode()
        result = 31 * result + triggerScript.hashCode()
        result = 31 * result + holdTriggerDuration.hashCode()
        result = 31 * result + sensorType.intValue.hashCode()
        // A missing icon contributes 0, so the null case still hashes.
        result = 31 * result + (visualIcon?.hashCode() ?: 0)
        result = 31 * result + xMinRatioSensor.floatValue.hashCode()
        result = 31 * result + xMaxRatioSensor.floatValue.hashCode()
        result = 31 * result + yMinRatioSensor.floatValue.hashCode()
        result = 31 * result + yMaxRatioSensor.floatValue.hashCode()
        result = 31 * result + zMinRatioSensor.floatValue.hashCode()
        result = 31 * result + zMaxRatioSensor.floatValue.hashCode()
        result = 31 * result + xMinRatioAxis.hashCode()
        result = 31 * result + xMaxRatioAxis.hashCode()
        result = 31 * result + yMinRatioAxis.hashCode()
        result = 31 * result + yMaxRatioAxis.hashCode()
        result = 31 * result + zMinRatioAxis.hashCode()
        result = 31 * result + zMaxRatioAxis.hashCode()
        result = 31 * result + xAxisDevice.intValue.hashCode()
        result = 31 * result + yAxisDevice.intValue.hashCode()
        result = 31 * result + zAxisDevice.intValue.hashCode()
        result = 31 * result + xAxisKeyType.intValue.hashCode()
        result = 31 * result + yAxisKeyType.intValue.hashCode()
        result = 31 * result + zAxisKeyType.intValue.hashCode()
        result = 31 * result + xAxisKeyValue.hashCode()
        result = 31 * result + yAxisKeyValue.hashCode()
        result = 31 * result + zAxisKeyValue.hashCode()
        return result
    }


    /**
     * Integer codes shared by serialization and the editor. The SENSOR_TYPE values are what
     * sensorType holds and what serialize writes, and MCSensorBuildViewModel gives labels to five
     * of them.
     */
    companion object {
        //region SENSOR_TYPE
        const val SENSOR_TYPE_INVALID = -1
        const val SENSOR_TYPE_GRAVITY = 0
        const val SENSOR_TYPE_GYROSCOPE = 1
        const val SENSOR_TYPE_ACCELEROMETER = 2
        const val SENSOR_TYPE_LINEAR_ACCELERATION = 3
        /**
         * SENSOR_TYPE_ROTATION_VECTOR has no entry in MCSensorBuildViewModel's label map, so it
         * cannot be picked from the editor dropdown, and getSensorName throws for it.
         */
        const val SENSOR_TYPE_ROTATION_VECTOR = 4
        const val SENSOR_TYPE_GYROSCOPE_RAW = 5
        //endregion

        //region SENSOR_MODE
        const val SENSOR_MODE_MAPPING = 0
        /**
         * mode holds one of these two codes, and its default 0 equals SENSOR_MODE_MAPPING.
         */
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
         * Multiplying radians by this gives degrees, about 57.2958 per radian, so π/2 radians
         * becomes 90. NS2S above works the same way for time, turning a nanosecond span such as
         * 16,000,000 into 0.016 seconds.
         */
        const val RADIAN2ANGLE = 180.0f / Math.PI.toFloat()

        //minimum gaps
        const val GYRO_MIN_GAP = 10.0f
        const val ACC_MIN_GAP = 1.176f

        //upper limits of raw sensor values
        const val MAX_ACCELERATE_VALUE = 10.0f * 9.81f //10g
        /**
         * 15π evaluates to about 47.12.
         */
        const val MAX_GYRO_RAW_VALUE =
            15.0f * Math.PI.toFloat()  //15(pi)
        /**
         * One fifth of 98.1, that is 19.62, which is twice the 9.81 used for 1g.
         */
        const val MAX_GRAVITY_VALUE = MAX_ACCELERATE_VALUE / 5.0f
        /**
         * Bounds of ±90, in the degree unit that RADIAN2ANGLE produces.
         */
        const val maxAngle = 90.0f
        const val minAngle = -90.0f
        //endregion
    }

    //name
    private val nameState = mutableStateOf("")
    /**
     * Backed by a snapshot state, so the label in MCSensorView and the text field in
     * MCSensorBuildView update as soon as the name is edited.
     */
    var name : String
        get() = nameState.value
        set(value) {nameState.value = value}

    //mode: SENSOR_MODE_MAPPING / SENSOR_MODE_TRIGGER
    var mode: Int = 0

    //isInitialEnable
    private val isInitialEnableState = mutableStateOf(false)
    /**
     * MCSensorView reads this once to seed its switch and to decide whether sensing starts on
     * entry. Flipping the on-screen switch later changes only that view's own state, not this
     * value.
     */
    var isInitialEnable: Boolean
        get() = isInitialEnableState.value
        set(value) {isInitialEnableState.value = value}

    var triggerScript: String = ""
    var holdTriggerDuration: Long = -1
    /**
     * Holds one SENSOR_TYPE code. The editor's sensor dropdown changes it, getSensorName turns it
     * into a label, and serialize writes it as an integer. Being a MutableIntState, it makes the
     * editor's subtitles recompose when it changes.
     */
    var sensorType = mutableIntStateOf(SENSOR_TYPE_GRAVITY)

    //visualIcon
    private val visualIconState = mutableStateOf<Bitmap?>(null)
    /**
     * The icon bitmap kept in memory; serialize writes it to a file. When it is set, MCSensorView
     * shrinks the switch to 30% of the box's short side and draws the bitmap over the whole
     * control.
     */
    var visualIcon : Bitmap?
        get() = visualIconState.value
        set(value) {visualIconState.value = value}

    //Sensor range mapped onto the axis, as ratios
    //For gyro, max raw value is 15 pi
    //For linear acceleration, max raw value is 10g,= 98.1(m/s^2)
    var xMinRatioSensor = mutableFloatStateOf(0.191f)
    /**
     * Default window 0.191 to 0.809 (0.5 × 1.618): both ends sit 0.309 from the middle value 0.5,
     * and the window spans 0.618 of the 0..1 range. These are MutableFloatState objects because
     * SensorAxisSetupView hands the states themselves to MultiSliderView.
     */
    var xMaxRatioSensor = mutableFloatStateOf(0.5f * (1 + 0.618f))
    var yMinRatioSensor = mutableFloatStateOf(0.191f)
    var yMaxRatioSensor = mutableFloatStateOf(0.5f * (1 + 0.618f))
    var zMinRatioSensor = mutableFloatStateOf(0.191f)
    var zMaxRatioSensor = mutableFloatStateOf(0.5f * (1 + 0.618f))


    /**
     * Plain floats from -1 to 1 by default. They are serialized and compared, but no control in
     * this file edits them, unlike the sensor ratios above.
     */
    var xMinRatioAxis = -1f
    var xMaxRatioAxis = 1f
    var yMinRatioAxis = -1f
    var yMaxRatioAxis = 1f
    var zMinRatioAxis = -1f
    var zMaxRatioAxis = 1f

    /**
     * Default device and key type codes for each axis. They are stored as MutableIntState so
     * SensorAxisSetupView can write a picked Input's deviceType and keyType straight into them.
     * getDeviceAxisName turns a pair back into a label, or "unknown" when no listed Input matches.
     */
    var xAxisDevice = mutableIntStateOf(0x06)
    var yAxisDevice = mutableIntStateOf(0x09)
    var zAxisDevice = mutableIntStateOf(0x06)


    var xAxisKeyType = mutableIntStateOf(0x00)
    var yAxisKeyType = mutableIntStateOf(0x03)
    var zAxisKeyType = mutableIntStateOf(0x00)

    /**
     * Plain per-axis floats, 1 by default, persisted as the keyValue attribute and included in
     * equality.
     */
    var xAxisKeyValue = 1f
    var yAxisKeyValue = 1f
    var zAxisKeyValue = 1f
}

/**
 * Draws a sensor control in play mode: a glass background, an optional name, an on/off switch and
 * an optional icon on top. Position and size are fractions of parentSizePixel, converted to pixels
 * and then to dp. The default view model comes from viewModel() scoped to the nearest
 * ViewModelStoreOwner, so the factory built around mcSensor only takes effect when no
 * MCSensorViewModel exists there yet.
 */
@Composable
fun MCSensorView(
    parentSizePixel: IntSize,
    mcSensor: MCSensor,
    lifecycleOwner: LifecycleOwner = LocalLifecycleOwner.current,
    viewModel: MCSensorViewModel = viewModel(factory = MCSensorViewModelFactory(mcSensor))
) {
    // Local on/off state seeded once from isInitialEnable. remember without a key keeps it across
    // recompositions, so later edits to isInitialEnable do not reset it.
    val enable = remember { mutableStateOf(mcSensor.isInitialEnable) }
    val context = LocalContext.current

    // Keyed on lifecycleOwner, so it runs when the view enters composition or the owner changes,
    // and starts sensing only if the control is initially enabled. onDispose calls disableSensor
    // unconditionally, whether or not sensing is currently running.
    DisposableEffect(lifecycleOwner) {
        if (mcSensor.isInitialEnable) viewModel.enableSensor(context)

        onDispose {
            viewModel.disableSensor(context)
        }
    }

    // The stored values are fractions: on a 1080×2400 px parent, mx 0.25 and mWidth 0.2 give x =
    // 270 px and width = 216 px.
    val screenPixelX = parentSizePixel.width * mcSensor.mx
    val screenPixelY = parentSizePixel.height * mcSensor.my
    val screenPixelWidth = parentSizePixel.width * mcSensor.mWidth
    val screenPixelHeight = parentSizePixel.height * mcSensor.mHeight

    // The switch fills the box's short side unless an icon is shown, in which case it shrinks to
    // 30%. A 216×240 px box gives 216 px, or 64.8 px with an icon.
    val screenPixelIconSize =
        (min(screenPixelWidth, screenPixelHeight)
                ).let { if (mcSensor.visualIcon != null) it * 0.3f else it }


    val localDensity = LocalDensity.current
    // with(localDensity) brings Float.toDp into scope, converting the pixel values above to dp for
    // the modifiers.
    with(localDensity) {
        // offset follows size and places the box at its pixel position from the parent's origin;
        // contentAlignment centers the stacked children.
        Box(
            modifier = Modifier
                .size(screenPixelWidth.toDp(), screenPixelHeight.toDp())
                .offset(screenPixelX.toDp(), screenPixelY.toDp()),
            contentAlignment = Alignment.Center
        ) {
            // An empty transparent Surface used only as the background, with techGlassPanel
            // drawing the panel look. As the first child it sits beneath everything else in the
            // Box.
            Surface(
                modifier = Modifier
                    .fillMaxSize()
                    .techGlassPanel(cornerRadius = 18.dp, highlightAlpha = 0.20f),
                color = Color.Transparent,
                tonalElevation = 0.dp,
                shadowElevation = 0.dp,
            ) {
            }

            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A blank name, whether empty or whitespace, skips the label so the switch is
                // centered alone.
                if (mcSensor.name.isNotBlank())
                    Text(
                        modifier = Modifier.fillMaxWidth(),
                        text = mcSensor.name,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall
                    )

                // onCheckedChange ignores its argument and flips the local state. It then enables
                // or disables through the view model to match the new value, so a change from true
                // to false calls disableSensor.
                Switch(
                    checked = enable.value,
                    onCheckedChange = {
                        enable.value = !enable.value
                        if (enable.value) {
                            viewModel.enableSensor(context)
                        } else {
                            viewModel.disableSensor(context)
                        }
                    },
                    modifier = Modifier.size(screenPixelIconSize.toDp()),
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = MaterialTheme.colorScheme.onPrimary,
                        checkedTrackColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.65f),
                        uncheckedThumbColor = MaterialTheme.colorScheme.onSurface,
                        uncheckedTrackColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f),
                        uncheckedBorderColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.35f),
                    )
                )
            }

            // Drawn last inside the Box, so the icon is layered above the name and switch.
            // FillBounds stretches it to the full box regardless of the bitmap's aspect ratio.
            mcSensor.visualIcon?.let {
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = stringResource(id = R.string.sensor),
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // The rotation angles are read from the view model inside this
                            // graphicsLayer block, so they apply to this image's layer only.
                            rotationZ = viewModel.visualIconRotateZ
                            rotationX = viewModel.visualIconRotateX
                        },
                    contentScale = ContentScale.FillBounds
                )
            }
        }
    }
}

/**
 * Editor panel for one MCSensor. Each control writes straight into mcSensor's fields or states, so
 * there is no separate apply step. Sensing runs for as long as the panel is composed, so each axis
 * row can show a live reading next to its range slider.
 */
@Composable
fun MCSensorBuildView(
    mcSensor: MCSensor,
    onClickClose: () -> Unit,
    onClickRemove: () -> Unit,
    sensorViewModel: MCSensorViewModel = viewModel(factory = MCSensorViewModelFactory(mcSensor)),
    buildViewModel: MCSensorBuildViewModel = viewModel(),
) {
    val context = LocalContext.current
    val panelBrushes = rememberSciFiPanelBrushes()
    val panelShape = RoundedCornerShape(18.dp)
    val panelPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp)

    // Latest reading per axis, starting at 0.5 until the first sensor event overwrites them.
    val xValPreview = remember { mutableFloatStateOf(0.5f) }
    val yValPreview = remember { mutableFloatStateOf(0.5f) }
    val zValPreview = remember { mutableFloatStateOf(0.5f) }

    // Keyed on sensorViewModel. It installs a listener that copies the first three event values
    // into the previews, then enables sensing, and leaving the panel disables it. The listener is
    // assigned before enableSensor, so it is already in place when that call runs.
    DisposableEffect(sensorViewModel) {
        // Live sensor readings drive the per-axis previews
        sensorViewModel.sensorEventBuilderListener = (object : SensorEventListener {
            override fun onSensorChanged(sensorEvent: SensorEvent?) {
                // A null event is ignored. getOrNull skips any index the event lacks, so a sensor
                // reporting fewer than three values leaves the remaining previews at their last
                // value.
                val values = sensorEvent?.values ?: return
                values.getOrNull(0)?.let { xValPreview.floatValue = it }
                values.getOrNull(1)?.let { yValPreview.floatValue = it }
                values.getOrNull(2)?.let { zValPreview.floatValue = it }
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
            }

        })
        sensorViewModel.enableSensor(context)

        onDispose {
            sensorViewModel.disableSensor(context)
        }
    }

    // The subtitle is recomputed from sensorType on each recomposition, so it changes as soon as
    // another sensor type is picked.
    MCBuildPanel(
        title = stringResource(id = R.string.sensor),
        subtitle = buildViewModel.getSensorName(context, mcSensor.sensorType.intValue),
        icon = Icons.Filled.Sensors,
        enabled = true,
        width = 300.dp,
        onClickClose = onClickClose
    ) {
        // Caps the panel content at 620 dp of height and scrolls beyond that.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 620.dp)
                .verticalScroll(rememberScrollState())
                .padding(
                    horizontal = 12.dp,
                    vertical = 10.dp
                ),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            SciFiPanel(
                modifier = Modifier.fillMaxWidth(),
                shape = panelShape,
                backgroundBrush = panelBrushes.background,
                borderBrush = panelBrushes.border,
                contentPadding = panelPadding
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    SectionHeader(
                        title = stringResource(id = R.string.name),
                        icon = Icons.Filled.Sensors
                    )
                    // Writes each keystroke into mcSensor.name; because name is backed by snapshot
                    // state, the field re-reads it on recomposition.
                    OutlinedTextField(
                        value = mcSensor.name,
                        onValueChange = {
                            mcSensor.name = it
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(text = stringResource(id = R.string.name)) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                    )
                }
            }

            // The chosen bitmap goes straight into visualIcon, which both the play view and
            // serialize read.
            MComponentIconBuildView(
                iconBitmap = mcSensor.visualIcon,
                onIconSelected = {
                    mcSensor.visualIcon = it
                }
            )

            SciFiPanel(
                modifier = Modifier.fillMaxWidth(),
                shape = panelShape,
                backgroundBrush = panelBrushes.background,
                borderBrush = panelBrushes.border,
                contentPadding = panelPadding
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    SectionHeader(
                        title = stringResource(id = R.string.initial_state),
                        subtitle = buildViewModel.getSensorName(context, mcSensor.sensorType.intValue)
                    )
                    // This switch edits only the saved initial state; it neither starts nor stops
                    // sensing in this panel.
                    ListItem(
                        headlineContent = {
                            Text(text = stringResource(id = R.string.initial_state))
                        },
                        supportingContent = {
                            Text(
                                text = if (mcSensor.isInitialEnable) stringResource(id = R.string.on) else stringResource(
                                    id = R.string.off
                                ),
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        },
                        trailingContent = {
                            Switch(
                                checked = mcSensor.isInitialEnable,
                                onCheckedChange = {
                                    mcSensor.isInitialEnable = it
                                },
                                colors = SwitchDefaults.colors(
                                    checkedThumbColor = MaterialTheme.colorScheme.onPrimary,
                                    checkedTrackColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.65f),
                                    uncheckedThumbColor = MaterialTheme.colorScheme.onSurface,
                                    uncheckedTrackColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f),
                                    uncheckedBorderColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.35f),
                                )
                            )
                        },
                    )
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    // The dropdown's open state lives in this composition only and resets when the
                    // panel leaves.
                    var mExpanded by remember { mutableStateOf(false) }
                    // Each anchor tap plays a click sound and toggles the open state.
                    ExposedDropdownMenuBox(expanded = mExpanded,
                        onExpandedChange = {
                            playDefaultClickSound(context)
                            mExpanded = !mExpanded
                        }) {
                        OutlinedTextField(
                            readOnly = true,
                            value = buildViewModel.getSensorName(context, mcSensor.sensorType.intValue),
                            onValueChange = {},
                            label = { Text(text = stringResource(id = R.string.sensor)) },
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = mExpanded) },
                            modifier = Modifier
                                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true)
                                .fillMaxWidth()
                        )

                        ExposedDropdownMenu(
                            expanded = mExpanded,
                            onDismissRequest = { mExpanded = false }
                        ) {
                            // Entries come from a HashMap, so they appear in the map's iteration
                            // order rather than the order the labels were added. Picking one
                            // stores its integer code in sensorType, closes the menu, and calls
                            // enableSensor after the new code is stored.
                            buildViewModel.getSensorTypeMap(context).forEach { (label, value) ->
                                androidx.compose.material3.DropdownMenuItem(
                                    text = { Text(text = label) },
                                    onClick = {
                                        playDefaultClickSound(context)
                                        mcSensor.sensorType.intValue = value
                                        mExpanded = false
                                        sensorViewModel.enableSensor(context)
                                    })
                            }
                        }
                    }
                }
            }

            SciFiPanel(
                modifier = Modifier.fillMaxWidth(),
                shape = panelShape,
                backgroundBrush = panelBrushes.background,
                borderBrush = panelBrushes.border,
                contentPadding = panelPadding
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    SectionHeader(
                        title = stringResource(id = R.string.sensor_axis_mapping),
                        subtitle = buildViewModel.getSensorName(context, mcSensor.sensorType.intValue)
                    )
                    // Each axis row receives the sensor's own state objects, so edits to device,
                    // key type and ratio window land in mcSensor without copying back; value is
                    // only the live preview number.
                    SensorAxisSetupView(
                        sensorAxisName = stringResource(id = R.string.x_axis),
                        deviceType = mcSensor.xAxisDevice,
                        deviceAxis = mcSensor.xAxisKeyType,
                        minValue = mcSensor.xMinRatioSensor,
                        maxValue = mcSensor.xMaxRatioSensor,
                        value = xValPreview.floatValue
                    )
                    SensorAxisSetupView(
                        sensorAxisName = stringResource(id = R.string.y_axis),
                        deviceType = mcSensor.yAxisDevice,
                        deviceAxis = mcSensor.yAxisKeyType,
                        minValue = mcSensor.yMinRatioSensor,
                        maxValue = mcSensor.yMaxRatioSensor,
                        value = yValPreview.floatValue
                    )
                    SensorAxisSetupView(
                        sensorAxisName = stringResource(id = R.string.z_axis),
                        deviceType = mcSensor.zAxisDevice,
                        deviceAxis = mcSensor.zAxisKeyType,
                        minValue = mcSensor.zMinRatioSensor,
                        maxValue = mcSensor.zMaxRatioSensor,
                        value = zValPreview.floatValue
                    )
                }
            }

            // The remove action is forwarded through a lambda to the caller's onClickRemove.
            MComponentFrameBuildView(
                mcSensor,
                onClickRemove = {
                    onClickRemove()
                }
            )
        }
    }
}

/**
 * Title row for a panel section: an optional tinted icon badge, then the title and, when given, a
 * smaller subtitle. The text column takes the remaining width through weight(1f), so the badge
 * keeps its size beside long text.
 */
@Composable
private fun SectionHeader(
    title: String,
    subtitle: String? = null,
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        icon?.let {
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.15f),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.35f))
            ) {
                Icon(
                    imageVector = it,
                    contentDescription = null,
                    modifier = Modifier.padding(6.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            }
        }

        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleSmall
            )
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

/**
 * Editor row for one sensor axis: a live reading badge, a dropdown choosing which device axis this
 * sensor axis drives, and a slider for the sensor range. The parameters are MutableState, so a
 * MutableIntState or MutableFloatState from MCSensor passed in here is written directly.
 * viewModel() resolves to the existing MCSensorBuildViewModel in the same owner, so its cached
 * lists are built once.
 */
@Composable
fun SensorAxisSetupView(
    viewModel: MCSensorBuildViewModel = viewModel(),
    sensorAxisName: String,
    deviceType: MutableState<Int>,
    deviceAxis: MutableState<Int>,
    minValue: MutableState<Float>,
    maxValue: MutableState<Float>,
    value: Float
) {
    val context = LocalContext.current
    val panelBrushes = rememberSciFiPanelBrushes()

    // Reformatted only when value changes. String.format uses the default locale, so 0.5 shows as
    // 0.500, or as 0,500 in locales that use a decimal comma.
    val readoutText = remember(value) {
        String.format(
            "%.3f",
            value
        )
    }

    val sectionShape = RoundedCornerShape(16.dp)
    // Each axis row keeps its own menu state, so opening one row's dropdown leaves the others
    // closed.
    var deviceAxisDropDownExpand by remember { mutableStateOf(false) }
    val sectionPadding = PaddingValues(12.dp)

    SciFiPanel(
        modifier = Modifier.fillMaxWidth(),
        shape = sectionShape,
        backgroundBrush = panelBrushes.background,
        borderBrush = panelBrushes.border,
        contentPadding = sectionPadding
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = sensorAxisName,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleSmall
                )

                Spacer(modifier = Modifier.weight(1f))

                // A disabled chip with a no-op click serves as a read-only badge for the reading.
                AssistChip(
                    onClick = {},
                    label = { Text(readoutText) },
                    enabled = false
                )
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

            ExposedDropdownMenuBox(expanded = deviceAxisDropDownExpand,
                onExpandedChange = {
                    playDefaultClickSound(context)
                    deviceAxisDropDownExpand = !deviceAxisDropDownExpand
                }) {
                // Shows the label of the current device/key pair; a pair that is not listed reads
                // "unknown".
                OutlinedTextField(
                    readOnly = true,
                    value = viewModel.getDeviceAxisName(deviceType.value, deviceAxis.value),
                    onValueChange = {},
                    label = { Text(text = stringResource(id = R.string.sensor_axis_mapping)) },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = deviceAxisDropDownExpand) },
                    modifier = Modifier
                        .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true)
                        .fillMaxWidth()
                )

                ExposedDropdownMenu(
                    expanded = deviceAxisDropDownExpand,
                    onDismissRequest = { deviceAxisDropDownExpand = false }
                ) {
                    // Each Input supplies both codes, so device type and key type are set together
                    // from one entry and always form a listed pair. Input.toString gives the menu
                    // text, the same string getDeviceAxisName returns for that pair.
                    viewModel.getAxisInputList().forEach { additionalKey ->
                        DropdownMenuItem(
                            text = { Text(text = additionalKey.toString()) },
                            onClick = {
                                playDefaultClickSound(context)
                                deviceType.value = additionalKey.deviceType
                                deviceAxis.value = additionalKey.keyType
                                deviceAxisDropDownExpand = false
                            })
                    }
                }
            }

            // The slider receives the min and max state objects themselves, plus the live reading
            // to show within them.
            MultiSliderView(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(80.dp),
                minValue = minValue,
                maxValue = maxValue,
                value = value
            )
        }
    }
}

/**
 * Preview with a fresh MCSensor in the dark theme; the default view models are created by
 * viewModel() inside the preview.
 */
@Preview
@Composable
fun MCSensorBuildPreview() {
    PCRemoteAndroidPreviewTheme(darkTheme = true) {
        MCSensorBuildView(mcSensor = MCSensor(),
            onClickClose = {},
            onClickRemove = {})
    }
}
