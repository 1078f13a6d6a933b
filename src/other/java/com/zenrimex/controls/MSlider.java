/*
 * A square on-screen control whose thumb slides along a rotatable bar and emits a value from -1 to
 * 1 on a configured output axis. The value comes either from touch, projected onto the bar by
 * updateFromTouch, or from a device sensor whose readings computeNormalized maps between minRatio
 * and maxRatio. Both paths call sendAxisValue, send the matching output and then updateLayout,
 * which rebuilds the matrices onDraw paints with. When a sensor type is set, a toggle button
 * starts and stops the sensor. The nested editor dialog edits shape, axis, sensor and range,
 * registers the sensor for live preview and stops it on dismiss.
 */
package com.zenrimex.controls;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import common.base.input.DeviceAxis;

import common.base.graphics.BitmapUtils;

import com.zenrimex.core.ColorIds;
import com.zenrimex.core.DrawableRes;
import com.zenrimex.core.ViewIds;
import com.zenrimex.core.LayoutIds;
import com.zenrimex.core.StringIds;
import com.zenrimex.core.StyleIds;

import d.v.j;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public final class MSlider extends MControl {
    /**
     * Thumb position: -1 is one end of the bar, 0 the center and 1 the other end. It is set by
     * touch, sensor or reset, and read by updateLayout to place the thumb.
     */
    private float progressRatio;

    private Bitmap barBitmap;
    private Bitmap thumbBitmap;
    /**
     * Both matrices are reset and rebuilt on every updateLayout. onDraw paints the two bitmaps
     * through them.
     */
    private Matrix barMatrix = new Matrix();
    private Matrix thumbMatrix = new Matrix();

    /**
     * Integrated gyroscope angles in degrees, each kept within -90..90. They are zeroed on the
     * first event after lastTimestamp returns to 0.
     */
    private float angleX;
    private float angleY;
    private float angleZ;
    /**
     * Sensor on/off button. It exists only while sensorType is not -1, and while it exists touch
     * no longer moves the thumb.
     */
    private View toggleView;
    private Sensor sensor;
    private SensorManager sensorManager;
    /**
     * Flipped by each toggle-button press; true means the sensor was registered by the last press.
     */
    private boolean toggled;
    /**
     * Slider side times the square root of two; it is only logged.
     */
    private float diagonal;
    private float sliderRotation;
    /**
     * Side length in pixels of the square slider area, set in updateLayout. Touch coordinates are
     * measured from its center.
     */
    private float sliderSize;
    private BitmapDrawable idleDrawable;
    private BitmapDrawable activeDrawable;
    /**
     * Nanosecond time of the previous gyroscope event. 0 means integration restarts on the next
     * event.
     */
    private long lastTimestamp;
    /**
     * Second listener, set by the editor, that receives each sensor event while in edit mode.
     */
    private SensorEventListener sensorListener;
    /**
     * Output device code. The send switches below handle 0 mouse, 1 joystick, 2 keyboard, 8 mouse
     * extension and 9 gamepad. Other codes still reach sendAxisValue, but no output send follows.
     */
    private int axisDevice = 2;
    private int axisType = 4;
    /**
     * Slider center as fractions of the parent's width and height.
     */
    private float centerX = 0.5f;
    private float centerY = 0.5f;
    /**
     * barWidth scales a length derived from the parent size into the slider side. barHeight,
     * thumbWidth and thumbHeight are fractions of that side when drawn.
     */
    private float barWidth = 0.3f;
    private float barHeight = 0.06f;
    private float thumbWidth = 0.16f;
    private float thumbHeight = 0.16f;
    /**
     * Parent size in pixels. It is used until the view sits in an MRatioLayout, whose size then
     * replaces these values on each updateLayout.
     */
    private float parentWidth = 1280;
    private float parentHeight = 1024;
    private int sensorType = -1;// -1 off, 0 gravity, 1 gyroscope, 2 accelerometer, 5 raw gyroscope
    private int sensorAxis = 1;//0 x 1 y 2 z
    /**
     * Bounds of the used sensor span, as fractions 0..1 of the full span for the sensor type. The
     * defaults use the middle 61.8 percent.
     */
    private float minRatio = 0.191f;
    private float maxRatio = 0.809f;
    /**
     * When true, lifting the finger or stopping the sensor moves the thumb to center and sends 0.
     */
    private boolean autoReset = true;

    /**
     * Registered with the SensorManager. Each event becomes an axis value that is sent and drawn,
     * and in edit mode the event is also forwarded to sensorListener.
     */
    private final SensorEventListener sensorHandler = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            boolean isGyroscope;
            // Any gyroscope-backed type integrates here, type 5 included, but computeNormalized
            // reads the angles only for type 1.
            if (sensor != null && sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                isGyroscope = true;
            } else {
                isGyroscope = false;
            }

            // integrate the angular speed into angles in degrees, clamped to +-90
            if (isGyroscope) {
                float dt;
                // On the first event after a reset, lastTimestamp takes this event's time, so dt
                // is 0. The angles start from zero instead of jumping by the gap since an old
                // event.
                if (lastTimestamp == 0L) {
                    lastTimestamp = event.timestamp;

                    angleX = 0.0F;
                    angleY = 0.0F;
                    angleZ = 0.0F;
                }

                // Nanoseconds to seconds. A rate of 0.5 per second over 0.02 s adds 0.5 × 0.02 ×
                // 57.29578 ≈ 0.573 degrees.
                dt = ((float) (event.timestamp - lastTimestamp)) * 1.0E-9F;
                angleX += event.values[0] * dt * 57.29578F;
                if (angleX < -90.0F) {
                    angleX = -90.0F;
                } else if (angleX > 90.0F) {
                    angleX = 90.0F;
                }

                angleY += event.values[1] * dt * 57.29578F;
                if (angleY < -90.0F) {
                    angleY = -90.0F;
                } else if (angleY > 90.0F) {
                    angleY = 90.0F;
                }

                angleZ += event.values[2] * dt * 57.29578F;
                if (angleZ < -90.0F) {
                    angleZ = -90.0F;
                } else if (angleZ > 90.0F) {
                    angleZ = 90.0F;
                }

                // Updated after all three axes, so the next dt covers only the gap since this
                // event.
                lastTimestamp = event.timestamp;
            }

            boolean handled = false;

            // Only the configured axis is converted. An axis outside 0..2 leaves handled false, so
            // nothing is sent or redrawn.
            switch (sensorAxis) {
                case 0: {

                    float ratioX = computeNormalized(0, event);

                    sendAxisValue(axisDevice, axisType, ratioX);

                    Log.e("ds", "getRatioX " + ratioX);
                    progressRatio = ratioX;
                    handled = true;
                    break;
                }
                case 1: {

                    float ratioY = computeNormalized(1, event);

                    sendAxisValue(axisDevice, axisType, ratioY);

                    Log.e("ds", "getRatioY " + ratioY);
                    progressRatio = ratioY;
                    handled = true;
                    break;
                }
                case 2: {

                    float ratioZ = computeNormalized(2, event);

                    sendAxisValue(axisDevice, axisType, ratioZ);

                    Log.e("ds", "getRatioZ " + ratioZ);
                    progressRatio = ratioZ;
                    handled = true;
                    break;
                }
            }

            // After sendAxisValue, the output matching axisDevice is sent. Device codes other than
            // 0, 1, 2, 8 and 9 get no send call.
            if (handled) {
                switch (axisDevice) {
                    case 0:
                            MControl.Companion.getMouseOutput().send();
                        break;
                    case 1:
                            MControl.Companion.getJoystickOutput().send();

                        break;
                    case 2:
                            MControl.Companion.getKeyboardOutput().send();

                        break;
                    case 8:
                            MControl.Companion.getMouseOutput().getExtension().send();

                        break;
                    case 9:
                            MControl.Companion.getGamepadOutput().send();

                        break;
                }

                // The thumb matrix depends on progressRatio, so layout is rebuilt before
                // invalidate requests a redraw.
                updateLayout();
                invalidate();
            }

            // Only in edit mode is the raw event passed on, so the editor's range indicator
            // follows the live reading.
            if (MSlider.this.isEditMode()) {
                SensorEventListener listener = sensorListener;
                if (listener != null) {
                    listener.onSensorChanged(event);
                }
            }

        }

        // Maps the reading of the given axis to -1..1 between the configured min and max ratio.
        private float computeNormalized(int type, SensorEvent event){
            // The reading is clamped to [lower, upper] and scaled so that lower gives -1, upper
            // gives 1 and the midpoint gives 0. Types 0, 2 and 5 read event.values at the axis
            // index; type 1 reads the integrated angle.
            float currentValue = 0;

            float upper = 0, lower = 0, rSize = 0 ;

            switch (sensorType) {
                case 0: {
                   currentValue = event.values[type];

                    switch (type) {
                        case 0:
                        case 1:
                        case 2: {
                            // The full span is -9.81..9.81, which is 19.62 wide. The default
                            // ratios give a lower bound of -6.063 and an rSize of 6.063, so a
                            // reading of 3.031 yields 0.5.
                            lower = minRatio * 19.62f - 9.81f;
                            rSize = maxRatio * 19.62f - 9.81f;
                            break;
                        }
                    }

                    // Keeps at least 1.176 between the bounds. lower is capped so that lower +
                    // 1.176 stays within 9.81, and upper is raised to lower + 1.176 whenever
                    // maxRatio would put it below that, as when minRatio exceeds maxRatio.
                    if (lower + 1.176f > 9.81f) {
                        lower = 8.634001f;
                    }

                    upper = lower + 1.176f;
                    if (!(rSize < upper)) {
                        upper = rSize;
                    }
                    break;
                }
                case 1: {
                    switch (type) {
                        case 0: {
                            currentValue = angleX;
                            // Angles span -90..90. The defaults give -55.62 and 55.62, so an angle
                            // of 27.81 gives 0.5. With minRatio 0.9 and maxRatio 0.1, lower is 72
                            // and rSize is -72, so upper becomes 82.
                            lower = minRatio * 180.0f - 90.0f;
                            rSize = maxRatio * 180.0f - 90.0f;
                            break;
                        }
                        case 1: {
                            currentValue = angleY;
                            lower = minRatio * 180.0f - 90.0f;
                            rSize = maxRatio * 180.0f - 90.0f;
                            break;
                        }
                        case 2: {
                            currentValue = angleZ;
                            lower = minRatio * 180.0f - 90.0f;
                            rSize = maxRatio * 180.0f - 90.0f;
                            break;
                        }
                    }

                    if (lower + 10.0f > 90.0f) {
                        lower = 80.0f;
                    }

                    upper = lower + 10.0f;
                    if (!(rSize < upper)) {
                        upper = rSize;
                    }
                    break;
                }
                case 2: {
                    currentValue = event.values[type];

                    switch (type) {
                        case 0:
                        case 1:
                        case 2: {
                            // This type spans -49.05..49.05, which is 98.1 wide, with the same
                            // 1.176 minimum gap as type 0.
                            lower = minRatio * 98.100006f - 49.050003f;
                            rSize = maxRatio * 98.100006f - 49.050003f;
                            break;
                        }
                    }

                    if (lower + 1.176f > 49.050003f) {
                        lower = 47.874004f;
                    }

                    upper = lower + 1.176f;
                    if (!(rSize < upper)) {
                        upper = rSize;
                    }
                    break;
                }
                case 5: {
                    currentValue = event.values[type];

                    switch (type) {
                        case 0:
                        case 1:
                        case 2: {
                            // Type 5 has no minimum gap. upper is only kept from falling below
                            // lower, and lower is only capped at the top of the span.
                            lower = minRatio * 47.12389f - 23.561945f;
                            rSize = maxRatio * 47.12389f - 23.561945f;
                            break;
                        }
                    }

                    if (lower > 23.561945f) {
                        lower = 23.561945f;
                    }

                    upper = rSize < lower ? lower : rSize;
                    break;
                }
            }

            // Clamping is what limits the result to -1..1.
            if (currentValue < lower) {
                currentValue = lower;
            } else if (currentValue > upper) {
                currentValue = upper;
            }

            // Midpoint and half-width of the bounds: lower -10 and upper 30 give a midpoint of 10
            // and a half-width of 20, so a reading of 20 yields 0.5.
            float ratio = (currentValue - (upper + lower ) / 2) / ((upper - lower) / 2);

            return ratio;
        }


        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Accuracy changes are forwarded only in edit mode and otherwise ignored.
            if (MSlider.this.isEditMode()) {
                SensorEventListener listener = sensorListener;
                if (listener != null) {
                    listener.onAccuracyChanged(sensor, accuracy);
                }
            }

        }
    };

    /**
     * Turning willNotDraw off lets onDraw run for this container. The default sensorType is -1, so
     * updateToggleButton adds no button here.
     */
    public MSlider(Context context) {
        super(context);
        setWillNotDraw(false);
        updateToggleButton();
    }

    /**
     * Maps a reading to 0..100 across the full span of the current sensor type, for the editor's
     * indicator; the int cast truncates. Type 1 ignores value and uses the stored angle of the
     * axis. A gravity reading of 0 gives 50, and an angle of 45 gives (45 + 90) × 100 / 180 = 75.
     * Type -1 and unknown types give 0.
     */
    private int toProgressUnit(int axis, float value) {
        float scaled;
        float range;
        switch (sensorType) {
            case 0: {
                scaled = (value + 9.81f) * (float) 100;
                range = 19.62f;
                break;
            }
            case 1: {
                float angle = this.angleX;
                if (axis == 1) {
                    angle = this.angleY;
                } else if (axis == 2) {
                    angle = this.angleZ;
                }
                scaled = (angle - -90.0F) * (float) 100;
                range = 180.0F;
                break;
            }
            case 2: {
                scaled = (value + 49.050003f) * (float) 100;
                range = 98.100006f;
                break;
            }
            case 5: {
                scaled = (value + 23.561945f) * (float) 100;
                range = 47.12389f;
                break;
            }
            default:
                return 0;
        }

        return (int) (scaled / range);
    }

    // Projects the touch point onto the rotated bar and converts it to a -1..1 ratio.
    private void updateFromTouch(float x, float y) {
        // Offsets from the center, with y flipped so that up is positive.
        float originX = x - sliderSize / 2;
        float originY = sliderSize / 2 - y;
        // Holds the tangent, that is the slope of the bar's line through the center, for the
        // direction 360 minus sliderRotation degrees.
        double angleRadians = Math.tan(Math.toRadians(360 - sliderRotation));
        // Foot of the perpendicular from the touch offset onto the line y = slope × x. It equals
        // (ox + slope × oy) / (1 + slope²) with numerator and denominator divided by slope.
        double sx = (originY + originX / angleRadians) / (1 / angleRadians + angleRadians);
        double sy = angleRadians * sx;

        // Distance of that foot from the center over half the side, capped at 1. With side 200, a
        // touch 50 pixels along the bar from the center gives 0.5.
        float ratio = (float) (Math.sqrt(sx * sx + sy * sy) / (sliderSize / 2));
        if (ratio > 1) {
            ratio = 1.0F;
        }
        progressRatio = ratio;

        // sy picks the sign. For rotations up to 180, a foot on or above the center line (sy >= 0)
        // is negative; above 180 the test is mirrored.
        if (sliderRotation <= 180 && sy >= 0) {
            progressRatio = -ratio;

        } else if (sliderRotation <= 180 && sy < 0) {
            progressRatio = ratio;
        } else if (sliderRotation > 180 && sy >= 0) {
            progressRatio = ratio;
        } else if (sliderRotation > 180 && sy < 0) {
            progressRatio = -ratio;
        }


        Log.e("ds", "cur progress " + x + "," + y + ", " + diagonal / 2 + ", " + originX + ", " + originY + ", " + progressRatio);

        // Same send sequence as the sensor path: first the value, then the output for axisDevice.
        sendAxisValue(axisDevice, axisType, progressRatio);

        switch (axisDevice) {
            case 0:
                MControl.Companion.getMouseOutput().send();
                break;
            case 1:
                MControl.Companion.getJoystickOutput().send();

                break;
            case 2:
                MControl.Companion.getKeyboardOutput().send();

                break;
            case 8:
                MControl.Companion.getMouseOutput().getExtension().send();

                break;
            case 9:
                MControl.Companion.getGamepadOutput().send();

        }

        updateLayout();
        invalidate();
    }

    /**
     * The center projects to length 0, so updateFromTouch sends 0 and sends the output.
     * progressRatio is then forced to 0 for drawing.
     */
    private void resetProgress() {
        updateFromTouch(sliderSize / 2, sliderSize / 2);
        progressRatio = 0;
        updateLayout();
        invalidate();
    }

    /**
     * Presses are ignored in edit mode, so arranging controls cannot start the sensor.
     */
    private static final void onToggleClick(MSlider this$0, View it) {
        if (!this$0.isEditMode()) {
            this$0.toggleSensorMode();
        }

    }

    /**
     * The type is stored even for -1 or when no sensor exists, because saveTo and the editor read
     * sensorType. Types 1 and 5 both use the gyroscope, but only type 1 resets lastTimestamp to
     * restart angle integration. Unlisted types fall back to gravity.
     */
    private final void registerSensor(int type) {
        sensorType = type;

        if(type == -1) {
            unregisterSensor();
            return;
        }
        int sensorId = Sensor.TYPE_GRAVITY;

        switch (type) {
            case 0:
                sensorId = Sensor.TYPE_GRAVITY;
                break;
            case 1:
                sensorId = Sensor.TYPE_GYROSCOPE;
                lastTimestamp = 0;
                break;
            case 2:
                sensorId = Sensor.TYPE_ACCELEROMETER;
                break;
            case 5:
                sensorId = Sensor.TYPE_GYROSCOPE;
                break;
        }

        Object service = getContext().getSystemService("sensor");
        sensorManager = service instanceof SensorManager ? (SensorManager) service : null;
        // The previous sensor's registration is removed first, so switching types never leaves
        // sensorHandler registered twice.
        if (sensor != null) {

            if (sensorManager != null) {
                sensorManager.unregisterListener(sensorHandler, sensor);
            }

            sensor = null;
        }

        // If the device lacks that sensor, sensor stays null and no events arrive.
        sensor = sensorManager != null ? sensorManager.getDefaultSensor(sensorId) : null;
        if (sensor != null) {
            if (sensorManager != null) {
                sensorManager.registerListener(sensorHandler, sensor, SensorManager.SENSOR_DELAY_GAME);
            }

        }
    }

    /**
     * Without a toggle button only the flag flips; nothing is registered or released.
     */
    private final void toggleSensorMode() {
        this.toggled = this.toggled ^ true;
        if (this.toggleView != null) {
            if (this.toggled) {
                this.registerSensor(this.sensorType);
                this.toggleView.setBackground((Drawable) this.activeDrawable);
            } else {
                this.unregisterSensor();
                this.toggleView.setBackground((Drawable) this.idleDrawable);
            }
        }

    }

    /**
     * Fetches the manager here in case registerSensor never ran.
     */
    private void unregisterSensor() {

        if (sensorManager == null) {
            Object service = getContext().getSystemService(Context.SENSOR_SERVICE);
            sensorManager = service instanceof SensorManager ? (SensorManager) service : null;
        }


        if (sensor != null) {
            if (sensorManager != null) {
                sensorManager.unregisterListener(sensorHandler, sensor);
            }

            sensor = null;
        }

        // The next registration restarts gyroscope integration. The keyboard output is reset and
        // sent whatever axisDevice is, and the thumb then returns to center if autoReset is set.
        lastTimestamp = 0;
        MControl.Companion.getKeyboardOutput().reset();
        MControl.Companion.getKeyboardOutput().send();
        if (autoReset) {
            resetProgress();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until setBarImage and setThumbImage have both supplied bitmaps.
        if (barBitmap == null) {
            return;
        }
        if (thumbBitmap == null) {
            return;
        }

        if (barMatrix == null) {
            return;
        }
        if (thumbMatrix == null) {
            return;
        }

        canvas.drawBitmap(barBitmap, barMatrix, null);
        canvas.drawBitmap(thumbBitmap, thumbMatrix, null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        // The toggle is a square of 40 percent of the shorter side, centered horizontally on the
        // bottom edge. A 200 by 300 view gives an 80-pixel button at (60, 220, 140, 300).
        if (toggleView != null) {
            int width = right - left;
            int height = bottom - top;

            double length = width > height ? height : width;

            double size = length * (double) 0.4;

            this.toggleView.layout((int) ((width - size) / (double) 2), (int) ((double) height - size), (int) ((width + size) / (double) 2), height);

        }
        updateLayout();
    }

    public final boolean isAutoReset() {
        return autoReset;
    }

    public final void setAutoReset(boolean autoReset) {
        this.autoReset = autoReset;
    }

    public final void updateLayout() {
        // Only an MRatioLayout parent refreshes parentWidth and parentHeight; otherwise the last
        // known or default sizes are used.
        ViewParent vp = getParent();

        if (vp instanceof MRatioLayout) {
            vp = (MRatioLayout) vp;
        } else {
            vp = null;
        }
        if (vp != null) {
            parentWidth = ((MRatioLayout) vp).getWidth();
            parentHeight = ((MRatioLayout) vp).getHeight();
        }

        if (barBitmap == null) {
            return;
        }
        if (thumbBitmap == null) {
            return;
        }

        // The slider is a square with side sliderWidth pixels, computed from the value d.d0.d_2.d
        // returns for the parent size, times barWidth.
        float sliderWidth = d.d0.d_2.d(parentWidth, parentHeight) * barWidth;
        sliderSize = sliderWidth;
        float barHeightPixels = barHeight * sliderWidth;


        diagonal = (float) Math.sqrt(sliderWidth * sliderWidth * 2);

        // The fractions differ because the parent need not be square. A side of 300 in a 1280 by
        // 1024 parent gives 0.234 and 0.293.
        setMWidth$core_release(sliderWidth / parentWidth);
        setMHeight$core_release(sliderWidth / parentHeight);

        // The origin is derived from the stored center, so resizing keeps the control centered on
        // the same point.
        setMx$core_release(centerX - getMWidth$core_release() / 2);
        setMy$core_release(centerY - getMHeight$core_release() / 2);

        Matrix matrix = this.barMatrix;
        if (matrix != null) {
            matrix.reset();
        }

        matrix = this.barMatrix;
        if (matrix != null) {
            // The bar is scaled to sliderWidth by barHeight × sliderWidth pixels, moved down to
            // the vertical middle, then rotated about the square's center.
            matrix.postScale(sliderWidth / (float) barBitmap.getWidth(), barHeightPixels / (float) barBitmap.getHeight());
        }

        matrix = this.barMatrix;
        if (matrix != null) {
            matrix.postTranslate(0.0F, (sliderWidth - barHeightPixels) / 2);
        }

        matrix = this.barMatrix;
        if (matrix != null) {
            matrix.postRotate(sliderRotation, sliderSize / 2, sliderSize / 2);
        }

        float thumbWidthPixels = sliderSize * thumbWidth;
        float thumbHeightPixels = sliderSize * thumbHeight;

        matrix = this.thumbMatrix;
        if (matrix != null) {
            matrix.reset();
        }

        matrix = this.thumbMatrix;
        if (matrix != null) {
            matrix.postScale(thumbWidthPixels / (float) thumbBitmap.getWidth(), thumbHeightPixels / (float) thumbBitmap.getHeight());
        }

        matrix = this.thumbMatrix;
        if (matrix != null) {
            // The thumb's center runs from 0 at ratio -1 to sliderSize at ratio 1. With side 200
            // and ratio 0.5 it sits at 150, before the same rotation as the bar keeps it on the
            // bar.
            matrix.postTranslate(sliderSize * (progressRatio + 1) / 2 - thumbWidthPixels / 2, (sliderSize - thumbHeightPixels) / 2);
        }

        matrix = this.thumbMatrix;
        if (matrix != null) {
            matrix.postRotate(sliderRotation, sliderSize / 2, sliderSize / 2);

        }
    }


    /**
     * Unlike the single-axis center setters, this rebuilds the layout at once.
     */
    public final void setCenter(float centerXVal, float centerYVal) {
        this.centerX = centerXVal;
        this.centerY = centerYVal;
        this.updateLayout();
    }

    /**
     * Keeps the button in line with sensorType. It is removed when the type is -1; otherwise it is
     * created once, with both state images rendered at 100 by 100 and the idle one shown first.
     */
    public final void updateToggleButton() {
        if (this.sensorType == -1) {
            if (this.toggleView != null) {
                this.removeView(this.toggleView);
                this.toggleView = null;
            }
        } else if (this.toggleView == null) {
            Button button = new Button(this.getContext());
            this.toggleView = (View) button;
            BitmapUtils bitmapUtils = BitmapUtils.INSTANCE;
            Bitmap bitmap = bitmapUtils.fromDrawable(ContextCompat.getDrawable(this.getContext(), DrawableRes.sensor_on), 100, 100);
            this.activeDrawable = new BitmapDrawable(this.getResources(), bitmap);
            bitmap = bitmapUtils.fromDrawable(ContextCompat.getDrawable(this.getContext(), DrawableRes.sensor_off), 100, 100);
            this.idleDrawable = new BitmapDrawable(this.getResources(), bitmap);
            View toggle = this.toggleView;
            if (toggle != null) {
                toggle.setBackground((Drawable) this.idleDrawable);
            }


            if (this.toggleView != null) {

                toggleView.setOnClickListener((view) -> onToggleClick(this, view));

            }

            this.addView(this.toggleView);
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // In edit mode the base class handles touches.
        if (isEditMode()) {
            return super.dispatchTouchEvent(event);
        }
        if (event == null) {
            return super.dispatchTouchEvent(event);
        }
        // With a sensor configured, touch never drives the slider. Touches inside the toggle's
        // bounds go to it, and all others are consumed and ignored.
        if (toggleView != null) {
            Rect rc = new Rect();
            View view = toggleView;
            if (view != null) {
                view.getHitRect(rc);
            }
            return (event.getX() <= (float) rc.right && event.getX() >= (float) rc.left && event.getY() >= (float) rc.top && event.getY() <= (float) rc.bottom) ? super.dispatchTouchEvent(event) : true;
        }

        // Down and move both project the touch, and only down vibrates. Up or cancel recenters
        // when autoReset is set; otherwise the last value holds.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                updateFromTouch(event.getX(), event.getY());
                MControl.Companion.vibrate();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                updateFromTouch(event.getX(), event.getY());
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (autoReset) {
                    resetProgress();
                }
                break;
            }
        }
        // Returning true consumes the event, so this view keeps receiving the rest of the gesture.
        return true;
    }

    public final int getAxisDevice$core_release() {
        return this.axisDevice;
    }

    public final void setAxisDevice$core_release(int axisDevice) {
        this.axisDevice = axisDevice;
    }

    public final int getAxisType$core_release() {
        return this.axisType;
    }

    public final void setAxisType$core_release(int axisType) {
        this.axisType = axisType;
    }

    public final float getBarHeight() {
        return this.barHeight;
    }

    /**
     * Bar size setters relayout immediately. The thumb size setters below only store, so their
     * change shows at the next updateLayout.
     */
    public final void setBarHeight(float barHeight) {
        this.barHeight = barHeight;
        this.updateLayout();
    }

    /**
     * The decoded size comes from barWidth × parentWidth by barHeight × parentHeight. The drawn
     * size comes from barMatrix, which rescales the bitmap whatever size it ends up.
     */
    public final void setBarImage(int drawId) {
        BitmapUtils bitmapUtils = BitmapUtils.INSTANCE;

        Resources context = getResources();
        barBitmap = bitmapUtils.decodeScaled(context, drawId, (int) (this.barWidth * this.parentWidth), (int) (this.barHeight * this.parentHeight));

    }

    public final float getBarWidth() {
        return this.barWidth;
    }

    public final void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
        this.updateLayout();
    }

    public final float getCenterX$core_release() {
        return this.centerX;
    }

    /**
     * Stores only, with no relayout. layoutToParent sets the center through these two setters.
     */
    public final void setCenterX$core_release(float centerX) {
        this.centerX = centerX;
    }

    public final float getCenterY$core_release() {
        return this.centerY;
    }

    public final void setCenterY$core_release(float centerY) {
        this.centerY = centerY;
    }

    public final float getMaxRatio() {
        return this.maxRatio;
    }

    /**
     * The min and max ratios are read on every sensor event, so no relayout is needed.
     */
    public final void setMaxRatio(float maxRatio) {
        this.maxRatio = maxRatio;
    }

    public final float getMinRatio() {
        return this.minRatio;
    }

    public final void setMinRatio(float minRatio) {
        this.minRatio = minRatio;
    }


    public final int getSensorAxis$core_release() {
        return this.sensorAxis;
    }

    public final void setSensorAxis$core_release(int sensorAxis) {
        this.sensorAxis = sensorAxis;
    }

    public final int getSensorType$core_release() {
        return this.sensorType;
    }

    public final void setSensorType$core_release(int sensorType) {
        this.sensorType = sensorType;
    }

    private final float getSliderRotation() {
        return this.sliderRotation;
    }

    /**
     * This private setter relayouts; the release setter below only stores the value.
     */
    private final void setSliderRotation(float sliderRotation) {
        this.sliderRotation = sliderRotation;
        this.updateLayout();
    }

    public final float getSliderRotation$core_release() {
        return this.sliderRotation;
    }

    public final void setSliderRotation$core_release(float sliderRotation) {
        this.sliderRotation = sliderRotation;
    }

    public final float getThumbHeight() {
        return this.thumbHeight;
    }

    public final void setThumbHeight(float thumbHeight) {
        this.thumbHeight = thumbHeight;
    }

    public final void setThumbImage(int drawId) {

        BitmapUtils bitmapUtils = BitmapUtils.INSTANCE;

        Resources context = getResources();
        thumbBitmap = bitmapUtils.decodeScaled(context, drawId, (int) (this.thumbWidth * this.parentWidth), (int) (this.thumbHeight * this.parentHeight));

    }

    public final float getThumbWidth() {
        return this.thumbWidth;
    }

    public final void setThumbWidth(float thumbWidth) {
        this.thumbWidth = thumbWidth;
    }

    /**
     * Recomputes the center from the current origin and size before the base layout. Later
     * updateLayout calls derive the origin from the center, so the control stays where it was
     * placed.
     */
    @Override
    public void layoutToParent(int parentWidth, int parentHeight) {
        Log.e("ds", "selfLayout, " + this.toggleView);
        setCenterX$core_release(getMx$core_release() + (float) getMWidth$core_release() / 2);
        setCenterY$core_release(getMy$core_release() + (float) getMHeight$core_release() / 2);
        super.layoutToParent(parentWidth, parentHeight);
    }

    @Override
    public void saveTo(File savePath, XmlSerializer xmlSerializer) throws IOException {
        // Writes one slider element: empty bar and thumb children, the sensor type, shape, output
        // axis, sensor axis with its ratios, and autoReset as 1 or 0. progressRatio, the angles
        // and the toggle state are not written.
        xmlSerializer.startTag("", "slider");
        xmlSerializer.startTag("", "bar");
        xmlSerializer.text("");
        xmlSerializer.endTag("", "bar");
        xmlSerializer.startTag("", "thumb");
        xmlSerializer.text("");
        xmlSerializer.endTag("", "thumb");

        xmlSerializer.startTag("", "sensorType");
        xmlSerializer.text(String.valueOf(sensorType));
        xmlSerializer.endTag("", "sensorType");

        xmlSerializer.startTag("", "shape");
        xmlSerializer.attribute("", "centerX", String.valueOf(this.centerX));
        xmlSerializer.attribute("", "centerY", String.valueOf(this.centerY));
        xmlSerializer.attribute("", "barWidth", String.valueOf(this.barWidth));
        xmlSerializer.attribute("", "barHeight", String.valueOf(this.barHeight));
        xmlSerializer.attribute("", "thumbWidth", String.valueOf(this.thumbWidth));
        xmlSerializer.attribute("", "thumbHeight", String.valueOf(this.thumbHeight));
        xmlSerializer.attribute("", "sliderRotation", String.valueOf(this.sliderRotation));
        xmlSerializer.endTag("", "shape");


        xmlSerializer.startTag("", "axis");
        xmlSerializer.attribute("", "device", String.valueOf(this.axisDevice));
        xmlSerializer.attribute("", "type", String.valueOf(this.axisType));
        xmlSerializer.endTag("", "axis");
        xmlSerializer.startTag("", "sensorAxis");
        xmlSerializer.attribute("", "type", String.valueOf(this.sensorAxis));
        xmlSerializer.attribute("", "minRatio", String.valueOf(this.minRatio));
        xmlSerializer.attribute("", "maxRatio", String.valueOf(this.maxRatio));
        xmlSerializer.endTag("", "sensorAxis");
        xmlSerializer.startTag("", "isAutoReset");
        xmlSerializer.text(this.autoReset ? "1" : "0");
        xmlSerializer.endTag("", "isAutoReset");


        xmlSerializer.endTag("", "slider");
    }

    @Override
    public void showEditor(FragmentManager fragmentManager) {
        super.showEditor(fragmentManager);
        String tag = "slider_editor_fg";
        // The dialog comes from FACTORY bound to this slider.
        SliderEditorDialog.FACTORY.create(this).r2(fragmentManager, tag);
    }

    /**
     * Static entry points into private state for the editor and listener classes. Rotation goes
     * through the setter that relayouts.
     */
    public static final void applySliderRotation(MSlider slider, float rotation) {
        slider.setSliderRotation(rotation);
    }

    public static final float readSliderRotation(MSlider slider) {
        return slider.getSliderRotation();
    }

    public static final int computeSensorRatio(MSlider slider, int axisIndex, float value) {
        return slider.toProgressUnit(axisIndex, value);
    }

    public static final void applySensorType(MSlider slider, int sensor) {
        // Registers the sensor of that type right away, replacing any current registration.
        slider.registerSensor(sensor);
    }

    public static final void stopSensor(MSlider slider) {
        slider.unregisterSensor();
    }

    public static final void applySensorListener(MSlider slider, SensorEventListener listener) {
        slider.setSensorEventListener(listener);
    }

    private final void setSensorEventListener(SensorEventListener listener) {
        sensorListener = listener;
    }

    public static final SensorEventListener getSensorListener(MSlider el) {
        return el.sensorListener;
    }

    public static final Sensor getSensor(MSlider el) {
        return el.sensor;
    }

    public static final void setLastTimestamp(MSlider el, long timestamp) {
        el.lastTimestamp = timestamp;
    }

    public static final float getAngleX(MSlider el) {
        return el.angleX;
    }

    public static final void setAngleX(MSlider el, float angleX) {
        el.angleX = angleX;
    }

    public static final float getAngleY(MSlider el) {
        return el.angleY;
    }

    public static final void setAngleY(MSlider el, float angleY) {
        el.angleY = angleY;
    }

    public static final float getAngleZ(MSlider el) {
        return el.angleZ;
    }

    public static final void setAngleZ(MSlider el, float angleZ) {
        el.angleZ = angleZ;
    }

    public static final long getLastTimestamp(MSlider el) {
        return el.lastTimestamp;
    }

    public static final void setProgressRatio(MSlider el, float ratio) {
        el.progressRatio = ratio;
    }

    /**
     * Editor for one slider. Its spinners, seek bars and range slider write into the control given
     * to Factory.create, and the sensor is released when the dialog is dismissed.
     */
    public static final class SliderEditorDialog extends MControl.ControlEditorDialog {

        public final static SliderEditorDialog.Factory FACTORY = new SliderEditorDialog.Factory();
        /**
         * Sensor choices in spinner order. Positions index this list, so position 1 is type 2, not
         * type 1.
         */
        private final ArrayList<SensorOption> items = new ArrayList<>();

        public final ArrayList<SensorOption> getItems() {
            return this.items;
        }

        /**
         * A parent that is an MRatioLayout is told via onControlChanged; f2 is then called on the
         * dialog.
         */
        private static void onRemoveClick(MSlider slider, SliderEditorDialog dialog, View v) {
            ViewParent parent = slider.getParent();
            if (!(parent instanceof MRatioLayout)) {
                parent = null;
            }

            if (parent != null) {
                ((MRatioLayout) parent).onControlChanged(slider);
            }

            dialog.f2();
        }

        private static void onAutoResetClick(MSlider slider, SwitchCompat autoReset, View v) {
            slider.setAutoReset(autoReset.isChecked());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // A fresh axis map and list are created for each view and filled by loadAxes only when
            // a context exists. Later setup stops early if the list is null.
            View dialogView = inflater.inflate(LayoutIds.dialog_slider_editor, container, false);
            bindMoveSliders((View) dialogView);

            HashMap<String, DeviceAxis> axisMap = new HashMap<>();
            setAxisMap(axisMap);
            ArrayList<String> axisList = new ArrayList<>();
            setAxisList(axisList);

            Context context = getContext();
            if (context != null) {
                MControl.ControlEditorDialog.Companion.loadAxes(context, axisMap, axisList, false);
            }
            return dialogView;
        }

        @Override
        public void onViewCreated(final View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            Object control = this.getControl();
            if (!(control instanceof MSlider)) {
                control = null;
            }

            final MSlider mSlider = (MSlider) control;
            if (mSlider == null) {
                return;
            }

            FragmentActivity activity = this.getActivity();
            if (activity == null) {
                return;
            }

            // This order fixes both the spinner rows and the preselection loop below.
            this.items.add(new SensorOption(0, this.getString(StringIds.gsensor)));
            this.items.add(new SensorOption(2, this.getString(StringIds.acceleration_sensor)));
            this.items.add(new SensorOption(1, this.getString(StringIds.gyroscope)));
            this.items.add(new SensorOption(5, this.getString(StringIds.gyroscope_raw)));
            this.items.add(new SensorOption(-1, this.getString(StringIds.off)));

            View removeButton = view.findViewById(ViewIds.remove);
            removeButton.setOnClickListener((v) -> onRemoveClick(mSlider, this, v));

            final Spinner axisSpinner = view.findViewById(ViewIds.sensor_axis);
            axisSpinner.setAdapter(new AxisAdapter(activity));
            axisSpinner.setOnItemSelectedListener(new AxisSelectListener(mSlider));
            // Axis values outside 0..2 leave the spinner at its default row.
            switch (mSlider.getSensorAxis$core_release()) {
                case 0:
                    axisSpinner.setSelection(0);
                    break;
                case 1:
                    axisSpinner.setSelection(1);
                    break;
                case 2:
                    axisSpinner.setSelection(2);
                    break;
            }

            Spinner sensorType = view.findViewById(ViewIds.sensor_type);
            sensorType.setAdapter(new SensorTypeAdapter(activity));
            // A chosen type is stored and registered at once for live preview. The axis spinner is
            // enabled unless the type is off, and the toggle button and layout are then rebuilt.
            sensorType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    SensorOption option = (SensorOption) j.x(SliderEditorDialog.this.getItems(), position);
                    if (option != null) {
                        mSlider.setSensorType$core_release(option.getType());
                        MSlider.applySensorType(mSlider, option.getType());
                        axisSpinner.setEnabled(option.getType() != -1);
                    }

                    mSlider.updateToggleButton();
                    mSlider.relayoutToParent();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Preselects the saved type. The listener is already attached, so this path also
            // registers the saved sensor. With no matching entry, no selection is made.
            int index = 0;
            for (SensorOption option : this.items) {
                if (option.getType() == mSlider.getSensorType$core_release()) {
                    sensorType.setSelection(index);
                    break;
                }
                index++;
            }

            Spinner outputAxis = view.findViewById(ViewIds.axis);

            // The chosen display name is mapped back to a device and type. Names missing from
            // axisMap change nothing.
            outputAxis.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                    List<String> axisList = SliderEditorDialog.this.getAxisList();
                    if (axisList != null) {
                        String axisName = axisList.get(index);
                        if (axisName != null) {
                            Map<String, DeviceAxis> axisMap = SliderEditorDialog.this.getAxisMap();
                            DeviceAxis deviceAxis = axisMap != null ? axisMap.get(axisName) : null;
                            if (deviceAxis != null) {
                                mSlider.setAxisDevice$core_release(deviceAxis.getDevice());
                                mSlider.setAxisType$core_release(deviceAxis.getType());
                            }

                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });


            // Without an axis list, setup stops here and the rotation, size, auto-reset and range
            // controls stay unbound.
            List<String> axisList = SliderEditorDialog.this.getAxisList();
            if (axisList == null) {
                return;
            }

            outputAxis.setAdapter(new MControl.ControlEditorDialog.AxisSpinnerAdapter(activity, axisList, null));
            String axisName = SliderEditorDialog.this.findAxisString(mSlider.getAxisDevice$core_release(), mSlider.getAxisType$core_release());
            // If the current axis has no matching name, the last list entry is selected.
            if (axisName != null) {
                outputAxis.setSelection(this.findAxisPosition(axisName));
            } else {
                List<String> allAxes = SliderEditorDialog.this.getAxisList();
                if (allAxes != null) {
                    outputAxis.setSelection(allAxes.size() - 1);
                }
            }

            SeekBar rotationBar = view.findViewById(ViewIds.rotation);
            rotationBar.setMax(100);
            rotationBar.setOnSeekBarChangeListener(new RotationSeekListener(mSlider));
            // Rotation 90 degrees gives progress 25.
            rotationBar.setProgress((int) ((float) 100 * (MSlider.readSliderRotation(mSlider) / (float) 360)));


            SeekBar sizeBar = view.findViewById(ViewIds.size);
            sizeBar.setMax(100);


            sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    View v = (View) SliderEditorDialog.this.getView();
                    if (v != null) {
                        ((EditText) v.findViewById(ViewIds.size_value)).setText((CharSequence) (String.valueOf(progress)));
                    }

                    // Progress 30 gives a bar width of 0.3.
                    mSlider.setBarWidth((float) progress / (float) 100);
                    mSlider.updateLayout();
                    mSlider.relayoutToParent();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            EditText sizeText = view.findViewById(ViewIds.size_value);
            // The initial text is set before the watcher is attached, so it does not feed back
            // into the bar.
            sizeBar.setProgress((int) ((float) 100 * mSlider.getBarWidth()));
            sizeText.setText((CharSequence) String.valueOf((float) 100 * mSlider.getBarWidth()));
            sizeText.addTextChangedListener(new BarTextWatcher(sizeBar));

            SwitchCompat autoReset = view.findViewById(ViewIds.auto_reset);
            autoReset.setChecked(mSlider.isAutoReset());
            autoReset.setOnClickListener((v) -> onAutoResetClick(mSlider, autoReset, v));

            // Thumb 0 is the minimum, thumb 1 the live indicator, thumb 2 the maximum. Ratios are
            // shown ×100 and truncated, so 0.191 becomes 19.
            MultiSlider rangeSlider = view.findViewById(ViewIds.sensor_range);
            MultiSlider.Thumb minThumb = rangeSlider.getThumb(0);
            minThumb.setValue((int) (mSlider.getMinRatio() * 100));
            // BlendModeColorFilter needs API 29; older versions tint through the PorterDuff
            // overload.
            if (Build.VERSION.SDK_INT >= 29) {
                Drawable indicator = rangeSlider.getThumb(1).getThumbDrawable();
                if (indicator != null) {
                    indicator.setColorFilter(new BlendModeColorFilter(ContextCompat.getColor(activity, ColorIds.indicator), BlendMode.SRC_ATOP));
                }
            } else {
                Drawable indicator = rangeSlider.getThumb(1).getThumbDrawable();
                if (indicator != null) {
                    indicator.setColorFilter(ContextCompat.getColor(activity, ColorIds.indicator), PorterDuff.Mode.SRC_ATOP);
                }
            }

            MultiSlider.Thumb maxThumb = rangeSlider.getThumb(2);
            maxThumb.setValue((int) (mSlider.getMaxRatio() * 100));

            rangeSlider.setOnThumbValueChangeListener(new ThumbChangeListener(mSlider));

            // The sensor handler forwards to this listener in edit mode, so thumb 1 follows live
            // readings.
            MSlider.applySensorListener(mSlider, new SensorRatioListener(mSlider, rangeSlider));
            this.syncPositionSliders(view);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Stops the preview sensor started by the type spinner. This also resets the keyboard
            // output and, with autoReset, recenters the thumb.
            super.onDismiss(dialog);
            Object control = this.getControl();
            if (!(control instanceof MSlider)) {
                control = null;
            }

            MSlider slider = (MSlider) control;
            if (slider != null) {
                MSlider.stopSensor(slider);
            }

        }

        public static final class Factory {
            private Factory() {

            }

            /**
             * Arguments stay empty; the control is set directly on the new fragment.
             */
            public final MSlider.SliderEditorDialog create(MControl mControl) {
                Bundle args = new Bundle();
                MSlider.SliderEditorDialog fragment = new MSlider.SliderEditorDialog();
                fragment.setArguments(args);
                fragment.setStyle(0, StyleIds.editor_dialog);
                fragment.setControl(mControl);
                return fragment;
            }
        }


        /**
         * Fixed three rows, X, Y and Z; the row index equals sensorAxis.
         */
        public final class AxisAdapter extends BaseAdapter {

            private Context context;

            public AxisAdapter(Context context) {
                super();
                this.context = context;
            }

            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                View ct = view;
                if (view == null) {
                    // A recycled row view is reused; a new one is inflated only when none is
                    // given.
                    ct = LayoutInflater.from(this.context).inflate(LayoutIds.spinner_item, (ViewGroup) null);
                }

                TextView suffix = (TextView) ct.findViewById(ViewIds.item_text);
                Fragment fragment;
                int stringId;

                switch (i) {
                    case 0:
                        fragment = (Fragment) SliderEditorDialog.this;
                        stringId = StringIds.x_axis;
                        break;
                    case 1:
                        fragment = (Fragment) SliderEditorDialog.this;
                        stringId = StringIds.y_axis;
                        break;
                    case 2:
                        fragment = (Fragment) SliderEditorDialog.this;
                        stringId = StringIds.z_axis;
                        break;
                    // Any other row index falls back to the X label.
                    default:
                        fragment = (Fragment) SliderEditorDialog.this;
                        stringId = StringIds.x_axis;
                }

                suffix.setText((CharSequence) fragment.getString(stringId));

                return ct;
            }
        }

        /**
         * Rows mirror items by position, so the count follows the list.
         */
        public final class SensorTypeAdapter extends BaseAdapter {

            private Context context;

            public SensorTypeAdapter(Context context) {
                super();
                this.context = context;
            }

            @Override
            public int getCount() {
                return SliderEditorDialog.this.getItems().size();
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                View ct = view;
                if (view == null) {
                    ct = LayoutInflater.from(this.context).inflate(LayoutIds.spinner_item, (ViewGroup) null);
                }

                // When j.x yields null for the position, the row keeps its previous text.
                SensorOption sensorOption = (SensorOption) j.x(SliderEditorDialog.this.getItems(), i);
                if (sensorOption != null) {
                    TextView actualText = (TextView) ct.findViewById(ViewIds.item_text);
                    actualText.setText((CharSequence) sensorOption.getName());
                }

                return ct;
            }
        }

    }
}
