/*
 * Turns a device motion sensor into input for the shared mouse, joystick, keyboard, mouse-motion
 * and gamepad outputs, shown as an on-screen control whose overlay is tapped to switch it on and
 * off. startSensor registers the inner listener for the chosen sensor type. Each event updates
 * integrated angles or baseline deltas, runs the three axes through handleAxisInput, and then
 * sends the outputs those axes map to. stopSensor unregisters the listener, resets the keyboard
 * output and straightens the icon. SensorEditorDialog edits the per-axis ranges and mappings;
 * while it is open the sensor runs so SensorValueListener can show live values. saveTo writes the
 * settings as XML.
 */
package com.zenrimex.controls;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import common.base.axis.DeviceAxis;
import common.base.naming.ImageNaming;

import com.zenrimex.core.ColorIds;
import com.zenrimex.core.LayoutIds;
import com.zenrimex.core.StringIds;
import com.zenrimex.core.StyleIds;
import com.zenrimex.core.ViewIds;
import com.zenrimex.layout.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;

import org.xmlpull.v1.XmlSerializer;

/**
 * State falls into two groups. Settings (type, per-axis ranges, devices, key types and values) are
 * written by the setters and the editor. Running values (angles, rates, baselines, deltas) are
 * updated only by the inner listener. sensorType decides which running values a given event uses.
 */
public final class MSensor extends MControl {

    public static final Companion COMPANION = new Companion();

    /**
     * Label that shows name; onLayout stretches it over the whole control.
     */
    private final TextView nameView;
    /**
     * Tap target that toggles the sensor outside edit mode. Its background is onDrawable while
     * enabled and offDrawable otherwise, as set by toggleSensor, switchSensor and the image
     * setters.
     */
    private View overlayView;
    private BitmapDrawable onDrawable;
    private BitmapDrawable offDrawable;

    private String name;
    private int mode;
    private boolean initialEnable;
    private String triggerScript = "";
    private long holdTriggerDuration = -1L;
    /**
     * 0 uses the gravity sensor, 2 the accelerometer, and 1 and 5 the gyroscope (1 through
     * integrated angles, 5 through raw readings). startSensor(-1) stops the sensor. Any other
     * value falls back to the gravity sensor in startSensor but yields 0 in the value
     * calculations.
     */
    private int sensorType;

    private Bitmap icon;
    private View iconView;
    /**
     * Set once setIcon has added iconView as a child, so later calls only swap its background;
     * adding the same view a second time would throw.
     */
    private boolean iconAdded;

    /**
     * Fractions 0..1 of the selected sensor's full range, set from slider thumbs 0 and 2 divided
     * by 100. computeValue maps them onto the sensor's scale: for the gravity sensor, 0.191 and
     * 0.809 give -6.06..6.06 out of -9.81..9.81. handleAxisInput maps them onto ±90 degrees, which
     * caps the icon tilt at about ±55.6.
     */
    private float xMinRatioSensor = 0.191f;
    private float xMaxRatioSensor = 0.809f;

    private float yMinRatioSensor = 0.191f;
    private float yMaxRatioSensor = 0.809f;

    private float zMinRatioSensor = 0.191f;
    private float zMaxRatioSensor = 0.809f;

    /**
     * Range on the output axis, -1..1 by default. This class stores these values, exposes them and
     * saves them in saveTo, but its own calculations read only the sensor ratios.
     */
    private float xMinRatioAxis = -1.0f;
    private float xMaxRatioAxis = 1.0f;

    private float yMinRatioAxis = -1.0f;
    private float yMaxRatioAxis = 1.0f;

    private float zMinRatioAxis = -1.0f;
    private float zMaxRatioAxis = 1.0f;

    /**
     * Output device per axis. After each event, onSensorChanged sends the mouse output for 0,
     * joystick for 1, keyboard for 2, mouse motion for 8 and gamepad for 9. With 6,
     * handleAxisInput ignores the axis and the editor disables its slider.
     */
    private int xAxisDevice = 2;
    private int yAxisDevice = 2;
    private int zAxisDevice = 2;

    /**
     * Key type per axis, handed to sendAxisValue. -1 makes handleAxisInput skip the axis, so by
     * default only y is active. With device 8, key type 1 drives horizontal and 2 vertical mouse
     * motion.
     */
    private int xAxisKeyType = -1;
    private int yAxisKeyType = 4;
    private int zAxisKeyType = -1;

    /**
     * Multipliers used only on the mouse-motion path: the per-event rate or delta is scaled by
     * this value before truncation. The editor's watchers fall back to 1 when the text doesn't
     * parse.
     */
    private float xAxisKeyValue = 1;
    private float yAxisKeyValue = 1;
    private float zAxisKeyValue = 1;

    /**
     * Whether the sensor should run. Taps flip it, setInitialEnable sets it, and switchSensor
     * reads it.
     */
    private boolean enabled;

    /**
     * Fetched from the context in startSensor, or lazily in stopSensor if that runs first.
     */
    private SensorManager sensorManager;
    /**
     * Sensor the listener is registered with, or null when nothing is registered; startSensor and
     * stopSensor unregister through it.
     */
    private Sensor sensor;

    /**
     * Extra listener installed by the editor; events and accuracy changes reach it only in edit
     * mode.
     */
    private SensorEventListener sensorListener;

    /**
     * Timestamp in nanoseconds of the last gyroscope sample. Zero means the next sample restarts
     * integration: the angles go back to 0 and that sample adds nothing.
     */
    private long lastTimestamp;
    /**
     * Accumulated degrees per axis, each clamped to -90..90; type 1 reads them in computeValue and
     * toProgress.
     */
    private float angleX;
    private float angleY;
    private float angleZ;
    /**
     * Degrees turned during the last sample, used on the mouse-motion path for types 1 and 5.
     */
    private float rateX;
    private float rateY;
    private float rateZ;
    /**
     * First non-zero reading per axis for types 0 and 2. stopSensor does not clear these, so later
     * runs still measure from the same base.
     */
    private float baseX;
    private float baseY;
    private float baseZ;
    /**
     * Current reading minus its base, used on the mouse-motion path for types 0 and 2.
     */
    private float deltaX;
    private float deltaY;
    private float deltaZ;

    /**
     * Undoes startSensor and resets what the sensor drove. It also runs when nothing is
     * registered, and then only clears state.
     */
    private void stopSensor() {
        // Fetched here too because stopSensor can run before any startSensor, for example from
        // onDetachedFromWindow or the editor's onDismiss.
        if (sensorManager == null) {
            Object service = getContext().getSystemService(Context.SENSOR_SERVICE);
            sensorManager = service instanceof SensorManager ? (SensorManager) service : null;
        }
        Sensor currentSensor = sensor;
        if (currentSensor != null) {
            if (sensorManager != null) {
               // Passes the same listener instance that startSensor registered; any other instance
               // would leave the registration in place.
               sensorManager.unregisterListener(listener, currentSensor);
            }
            sensor = null;
        }
        // Makes the next gyroscope start restart integration from zero angles.
        lastTimestamp = 0L;
        // Resets the shared keyboard output and sends it at once, since with the sensor off no
        // further event would send the reset state.
        MControl.COMPANION.getKeyboardOutput().reset();
        MControl.COMPANION.getKeyboardOutput().send();

        View view;
        // Clears the three rotations that handleAxisInput sets for axes 1, 2 and 0 (rotation,
        // rotationX, rotationY).
        view = iconView;
        if (view != null) {
            view.setRotation(0f);

        }
        view = iconView;
        if (view != null) {
            view.setRotationX(0f);
        }

        view = iconView;
        if (view != null) {
            view.setRotationY(0f);
        }
    }

    // Maps a reading of the given axis onto the 0..100 scale of the editor sliders.
    private final int toProgress(int axis, float value) {
        float scaled;
        float range;
        // Gravity readings span -9.81..9.81: 0 gives 9.81*100/19.62 = 50, and 9.81 gives 100. The
        // accelerometer (2) uses ±49.05 and the raw gyroscope (5) ±23.56 in the same way.
        if (sensorType == 0) {
            scaled = (value + 9.81f) * 100;
            range = 19.62f;
        } else if (sensorType == 1) {
            // The integrating gyroscope ignores value and uses the accumulated angle on -90..90:
            // an angle of 45 gives 135*100/180 = 75.
            float angle = angleX;
            if (axis == 1) {
                angle = angleY;
            } else if (axis == 2) {
                angle = angleZ;
            }
            scaled = (angle - -90.0f) * 100;
            range = 180.0f;
        } else if (sensorType == 2) {
            scaled = (value + 49.050003f) * 100;
            range = 98.100006f;
        } else if (sensorType == 5) {
            scaled = (value + 23.561945f) * 100;
            range = 47.12389f;
        } else {
            // Stopped or unknown sensor types put the value thumb at 0.
            return 0;
        }
        // The int cast truncates: -4.905 on gravity gives 4.905*100/19.62 = 25. Readings beyond
        // the range give results outside 0..100.
        return (int) (scaled / range);
    }

    /**
     * Static entry point that lets SensorValueListener reach the private toProgress.
     */
    public static final int progressOf(MSensor sensor, int axis, float value) {
        return sensor.toProgress(axis, value);
    }

    /**
     * The same instance is both registered and unregistered, so every register and unregister call
     * must pass this field.
     */
    private final SensorEventListener listener = new SensorEventListener() {
        // Accuracy changes are otherwise ignored; in edit mode they are passed on to the editor's
        // listener.
        public void onAccuracyChanged(Sensor sensor, int i) {
            if (MSensor.this.isEditMode()) {
                SensorEventListener sensorEventListener = MSensor.this.sensorListener;
                if (sensorEventListener != null) {
                    sensorEventListener.onAccuracyChanged(sensor, i);
                }
            }
        }

        // Applies one axis: i is the axis index 0..2, i2 its device, i3 its key type and f its key
        // value. Nothing happens for key type -1 or device 6. Device 8 with key type 1 or 2 writes
        // a mouse-motion delta from the last rate or delta. Every other mapping normalises the
        // reading with computeValue, sends it through sendAxisValue and tilts the icon.
        private final void handleAxisInput(SensorEvent sensorEvent, int i, int i2, int i3, float f) {
            if (i3 != -1 && i2 != 6) {
                if (i2 == 8) {
                    if (i3 == 1 || i3 == 2) {
                        // Stays 0 for sensor types other than 0, 1, 2 and 5. Example: a type 1
                        // gyroscope turning 1.146 degrees in one sample, with key value 10, gives
                        // 11.46, truncated to 11 mouse units.
                        float f2 = 0.0f;
                        if (i != 0) {
                            if (i != 1) {
                                if (i == 2) {
                                    if (sensorType == 1 || sensorType == 5) {
                                        f2 = rateZ * f;
                                    } else if (sensorType == 2 || sensorType == 0) {
                                        f2 = deltaZ * f;
                                    }
                                }
                            } else if (sensorType == 1 || sensorType == 5) {
                                f2 = rateY * f;
                            } else if (sensorType == 2 || sensorType == 0) {
                                f2 = deltaY * f;
                            }
                        } else if (sensorType == 1 || sensorType == 5) {
                            f2 = rateX * f;
                        } else if (sensorType == 2 || sensorType == 0) {
                            f2 = deltaX * f;
                        }
                        // Key type 1 moves horizontally and 2 vertically. The product is clamped
                        // to -128..127 before the (byte) cast, so 200 becomes 127.
                        if (i3 == 1) {
                            MControl.COMPANION.getMouseOutput().getMotion().setDeltaX((byte) Math.max(-128, Math.min(127, (int) f2)));
                        }
                        if (i3 == 2) {
                            MControl.COMPANION.getMouseOutput().getMotion().setDeltaY((byte) Math.max(-128, Math.min(127, (int) f2)));
                        }
                        return;
                    }
                }
                // Reached by devices other than mouse motion, and by mouse motion with other key
                // types; both get the normalised -1..1 value.
                float computeValue = computeValue(i, sensorEvent);
                sendAxisValue(i2, i3, computeValue);
                // The icon tilt is the value times 90, so 0.5 gives 45 degrees.
                float f3 = computeValue * 90.0f;
                if (i != 0) {
                    if (i != 1) {
                        if (i == 2) {
                            // Caps the tilt at the sensor ratios mapped onto -90..90, whatever the
                            // sensor type, so the defaults allow about ±55.6 degrees. Axis 2 tilts
                            // the icon about X.
                            float f4 = (zMinRatioSensor * 180.0f) - 90.0f;
                            float f5 = (zMaxRatioSensor * 180.0f) - 90.0f;
                            if (f3 < f4) {
                                f3 = f4;
                            } else if (f3 > f5) {
                                f3 = f5;
                            }
                            View view = iconView;
                            if (view != null) {
                                view.setRotationX(f3);
                                return;
                            }
                        }
                    } else {
                        // Axis 1 rotates the icon in its own plane, within the same kind of cap.
                        float f6 = (yMinRatioSensor * 180.0f) - 90.0f;
                        float f7 = (yMaxRatioSensor * 180.0f) - 90.0f;
                        if (f3 < f6) {
                            f3 = f6;
                        } else if (f3 > f7) {
                            f3 = f7;
                        }
                        View view2 = iconView;
                        if (view2 != null) {
                            view2.setRotation(f3);
                            return;
                        }
                    }
                } else {
                    // Axis 0 tilts the icon about Y.
                    float f8 = (xMinRatioSensor * 180.0f) - 90.0f;
                    float f9 = (xMaxRatioSensor * 180.0f) - 90.0f;
                    if (f3 < f8) {
                        f3 = f8;
                    } else if (f3 > f9) {
                        f3 = f9;
                    }
                    View view3 = iconView;
                    if (view3 != null) {
                        view3.setRotationY(f3);
                        return;
                    }
                    return;
                }
                return;
            }
        }

        // Normalises the reading of an axis to -1..1 within its configured sensor range.
        private final float computeValue(int i, SensorEvent sensorEvent) {
            float f;
            float f2;
            float f3;
            // f2 and f become the axis's lower and upper bounds on the sensor's scale, and f3 the
            // reading. Sensor types other than 0, 1, 2 and 5 leave all three at 0, which returns
            // 0.
            if (sensorType != 0) {
                if (sensorType != 1) {
                    if (sensorType == 2) {
                        // Accelerometer readings are used as they are, on a -49.05..49.05 scale.
                        f3 = sensorEvent.values[i];
                        if (i == 0) {
                            f2 = (xMinRatioSensor * 98.100006f) - 49.050003f;
                            f = (xMaxRatioSensor * 98.100006f) - 49.050003f;
                        } else if (i == 1) {
                            f2 = (yMinRatioSensor * 98.100006f) - 49.050003f;
                            f = (yMaxRatioSensor * 98.100006f) - 49.050003f;
                        } else if (i != 2) {
                            f2 = 0.0f;
                            f = 0.0f;
                        } else {
                            f2 = (zMinRatioSensor * 98.100006f) - 49.050003f;
                            f = (zMaxRatioSensor * 98.100006f) - 49.050003f;
                        }
                        // Keeps the range at least 1.176 wide: a lower bound above 47.874 is
                        // pulled down to it, and an upper bound closer than 1.176 to the lower one
                        // is pushed up.
                        if (f2 + 1.176f > 49.050003f) {
                            f2 = 49.050003f - 1.176f;
                        }
                        if (f < 1.176f + f2) {
                            f = f2 + 1.176f;
                        }
                    } else if (sensorType != 5) {
                        f2 = 0.0f;
                        f3 = 0.0f;
                        f = 0.0f;
                    } else {
                        // Raw gyroscope readings use a -23.56..23.56 scale.
                        f3 = sensorEvent.values[i];
                        if (i == 0) {
                            f2 = (xMinRatioSensor * 47.12389f) - 23.561945f;
                            f = (xMaxRatioSensor * 47.12389f) - 23.561945f;
                        } else if (i == 1) {
                            f2 = (yMinRatioSensor * 47.12389f) - 23.561945f;
                            f = (yMaxRatioSensor * 47.12389f) - 23.561945f;
                        } else if (i != 2) {
                            f2 = 0.0f;
                            f = 0.0f;
                        } else {
                            f2 = (zMinRatioSensor * 47.12389f) - 23.561945f;
                            f = (zMaxRatioSensor * 47.12389f) - 23.561945f;
                        }
                        // Only requires max ≥ min; equal bounds are caught by the guard in the
                        // return and give 0.
                        if (f2 > 23.561945f) {
                            f2 = 23.561945f;
                        }
                        if (f < f2) {
                            f = f2;
                        }
                    }
                } else if (i == 0) {
                    f2 = (xMinRatioSensor * 180.0f) - 90.0f;
                    f = (xMaxRatioSensor * 180.0f) - 90.0f;
                    f3 = angleX;
                } else if (i == 1) {
                    f2 = (yMinRatioSensor * 180.0f) - 90.0f;
                    f = (yMaxRatioSensor * 180.0f) - 90.0f;
                    f3 = angleY;
                } else if (i != 2) {
                    f2 = 0.0f;
                    f3 = 0.0f;
                    f = 0.0f;
                } else {
                    f2 = (zMinRatioSensor * 180.0f) - 90.0f;
                    f = (zMaxRatioSensor * 180.0f) - 90.0f;
                    f3 = angleZ;
                }
                if (sensorType == 1) {
                    // Keeps at least 10 degrees between the bounds, with the lower bound at most
                    // 80.
                    if (f2 + 10.0f > 90.0f) {
                        f2 = 90.0f - 10.0f;
                    }
                    if (f < f2 + 10.0f) {
                        f = f2 + 10.0f;
                    }
                }
            } else {
                // Gravity example with the default ratios: the bounds are 0.191*19.62-9.81 = -6.06
                // and 6.06.
                f3 = sensorEvent.values[i];
                if (i == 0) {
                    f2 = (xMinRatioSensor * 19.62f) - 9.81f;
                    f = (xMaxRatioSensor * 19.62f) - 9.81f;
                } else if (i == 1) {
                    f2 = (yMinRatioSensor * 19.62f) - 9.81f;
                    f = (yMaxRatioSensor * 19.62f) - 9.81f;
                } else if (i != 2) {
                    f2 = 0.0f;
                    f = 0.0f;
                } else {
                    f2 = (zMinRatioSensor * 19.62f) - 9.81f;
                    f = (zMaxRatioSensor * 19.62f) - 9.81f;
                }
                // Minimum width 1.176: with both ratios at 0.5 the bounds are 0 and 0, so the
                // upper one becomes 1.176.
                if (f2 + 1.176f > 9.81f) {
                    f2 = 9.81f - 1.176f;
                }
                if (f < 1.176f + f2) {
                    f = f2 + 1.176f;
                }
            }
            // Readings outside the bounds saturate, so gravity 8.0 with the default bounds is
            // treated as 6.06.
            if (f3 < f2) {
                f3 = f2;
            } else if (f3 > f) {
                f3 = f;
            }
            float f4 = 2;
            // Maps the clamped reading linearly, so the lower bound gives -1, the midpoint 0 and
            // the upper bound 1. With bounds -6.06..6.06, a reading of 3.0 gives 3.0/6.06 ≈ 0.49.
            return f == f2 ? 0.0f : (f3 - ((f + f2) / f4)) / ((f - f2) / f4);
        }

        // Runs for every event of the registered sensor. It first updates the running values for
        // the sensor type, then applies the x, y and z axes in that order, then sends the outputs
        // they map to.
        public void onSensorChanged(SensorEvent sensorEvent) {
            // Converts event timestamps, which are in nanoseconds, to seconds.
            float f = 1.0E-9f;
            if (sensorType != 0 && sensorType != 2) {
                if (sensorType == 1 || sensorType == 5) {
                    // Integrates the angular speed into angles clamped to +/-90 degrees.
                    if (lastTimestamp == 0) {
                        // On the first sample after a start or stop the elapsed time below is 0,
                        // so only later samples add to the angles.
                        lastTimestamp = sensorEvent.timestamp;
                        angleX = 0.0f;
                        angleY = 0.0f;
                        angleZ = 0.0f;
                    }
                    float elapsedSeconds = (float) (sensorEvent.timestamp - lastTimestamp) * f;
                    // Gyroscope readings are radians per second, so multiplying by seconds and by
                    // 57.29578 gives degrees: 1 rad/s over 0.02 s adds 1.146 degrees.
                    rateX = sensorEvent.values[0] * elapsedSeconds * 57.29578f;
                    angleX += rateX;
                    if (angleX < -90.0f) {
                        angleX = -90.0f;
                    } else if (angleX > 90.0f) {
                        angleX = 90.0f;
                    }
                    rateY = sensorEvent.values[1] * elapsedSeconds * 57.29578f;
                    angleY += rateY;
                    if (angleY < -90.0f) {
                        angleY = -90.0f;
                    } else if (angleY > 90.0f) {
                        angleY = 90.0f;
                    }

                    rateZ = sensorEvent.values[2] * elapsedSeconds * 57.29578f;
                    angleZ += rateZ;
                    if (angleZ < -90.0f) {
                        angleZ = -90.0f;
                    } else if (angleZ > 90.0f) {
                        angleZ = 90.0f;
                    }
                    // Stored after all three axes, so every axis of one sample uses the same
                    // interval.
                    lastTimestamp = sensorEvent.timestamp;
                }
            } else {
                // Readings relative to the first non-zero sample of each axis.
                if (baseX == 0f) {
                    // A reading of exactly 0 leaves the base unset, so a later sample becomes the
                    // base instead.
                    baseX = sensorEvent.values[0];
                }
                deltaX = sensorEvent.values[0] - baseX;

                if (baseY == 0f) {
                    baseY = sensorEvent.values[1];
                }
                deltaY = sensorEvent.values[1] - baseY;

                if (baseZ == 0f) {
                    baseZ = sensorEvent.values[2];
                }
                deltaZ = sensorEvent.values[2] - baseZ;
            }

            // Holds one device per axis, filled in x, y, z order alongside the calls below.
            ArrayList<Integer> arrayList = new ArrayList<>(0);
            arrayList.add(getXAxisDevice());
            handleAxisInput(sensorEvent, 0, getXAxisDevice(), getXAxisKeyType$core_release(), getXAxisKeyValue$core_release());
            arrayList.add(getYAxisDevice());
            handleAxisInput(sensorEvent, 1, getYAxisDevice(), getYAxisKeyType$core_release(), getYAxisKeyValue$core_release());
            arrayList.add(getZAxisDevice());
            handleAxisInput(sensorEvent, 2, getZAxisDevice(), getZAxisKeyType$core_release(), getZAxisKeyValue$core_release());
            // Sends the output of each listed device, so a device used by two axes is sent twice.
            // Codes not handled here, such as 6, send nothing.
            for (Integer num : arrayList) {
                int intValue = num.intValue();
                if (intValue == 0) {
                    MControl.COMPANION.getMouseOutput().send();
                } else if (intValue == 1) {
                    MControl.COMPANION.getJoystickOutput().send();
                } else if (intValue == 2) {
                    MControl.COMPANION.getKeyboardOutput().send();
                } else if (intValue == 8) {
                    MControl.COMPANION.getMouseOutput().getMotion().send();
                } else if (intValue == 9) {
                    MControl.COMPANION.getGamepadOutput().send();
                }
            }
            // The editor's listener gets the raw event after the outputs are sent, and only in
            // edit mode.
            if (isEditMode()) {
                SensorEventListener sensorEventListener = sensorListener;
                if (sensorEventListener != null) {
                    sensorEventListener.onSensorChanged(sensorEvent);
                }
            }
        }
    };

    /**
     * Registers the listener for the sensor matching type i, after removing any earlier
     * registration; i = -1 stops instead. sensorType is stored first, so the listener reads the
     * new type from the first event.
     */
    private void startSensor(int i) {
        sensorType = i;
        if (i == -1) {
            stopSensor();
        } else {
            int androidSensorType;
            if (i == 0) {
                androidSensorType = Sensor.TYPE_GRAVITY;
            } else if (i == 1) {
                androidSensorType = Sensor.TYPE_GYROSCOPE;
                // Restarts integration so the gyroscope's angles start at 0.
                lastTimestamp = 0;
            } else if (i == 2) {
                androidSensorType = Sensor.TYPE_ACCELEROMETER;
            } else if (i == 5) {
                androidSensorType = Sensor.TYPE_GYROSCOPE;
                lastTimestamp = 0;
            } else {
                androidSensorType = Sensor.TYPE_GRAVITY;
            }
            // If the system returns no sensor manager, nothing is registered and sensor stays
            // null.
            Object service = getContext().getSystemService(Context.SENSOR_SERVICE);
            sensorManager = service instanceof SensorManager ? (SensorManager) service : null;
            // Unregisters the previous sensor so a type change leaves a single registration.
            Sensor currentSensor = sensor;
            if (currentSensor != null) {
                if (sensorManager != null) {
                    sensorManager.unregisterListener(listener, currentSensor);
                }
                sensor = null;
            }
            // Null when the device has no sensor of that type; then no events arrive.
            sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(androidSensorType);
            if (sensor != null) {
                if (sensorManager != null) {
                    // SENSOR_DELAY_GAME sets the requested event rate.
                    sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME);
                }
            }
        }
    }

    /**
     * Flips enabled before branching, so a tap on a disabled control starts the sensor. When
     * overlayView is null, enabled still flips but the start or stop and the background change are
     * both skipped.
     */
    private final void toggleSensor() {
        enabled = !enabled;
        View view;
        view = overlayView;
        if (view != null) {
            BitmapDrawable bitmapDrawable;
            if (enabled) {
                startSensor(sensorType);
                bitmapDrawable = onDrawable;
            } else {
                stopSensor();
                bitmapDrawable = offDrawable;
            }
            view.setBackground(bitmapDrawable);
        }
    }

    /**
     * Called by the editor so it receives events in edit mode.
     */
    private void setSensorEventListener(SensorEventListener sensorEventListener) {
        sensorListener = sensorEventListener;
    }

    /**
     * name is still null here, so the label starts empty; TextView shows null text as empty.
     */
    public MSensor(Context context) {
        super(context);
        nameView = new TextView(getContext());
        addView(nameView);

        overlayView = new View(getContext());
        addView(overlayView);

        TextView textView = nameView;
        if (textView != null) {
            textView.setText(name);
        }

        if (textView != null) {
            textView.setGravity(Gravity.CENTER);
        }
        if (textView != null) {
            textView.setTextColor(Color.WHITE);
        }

        // initialEnable is still false at this point, so a new control starts disabled until
        // setInitialEnable is called.
        enabled = initialEnable;
        View view = overlayView;
        if (view != null) {
            // In edit mode taps do nothing here, leaving the control to the editor.
            view.setOnClickListener(new View.OnClickListener() {
               @Override
                public void onClick(View view) {
                   if (!isEditMode()) {
                       toggleSensor();
                   }
               }
            });
        }
    }

    /**
     * Creates a control named str, passing f to f4 to the MControl constructor. The name is
     * applied last, once the label exists.
     */
    public MSensor(Context context, String str, float f, float f2, float f3, float f4) {
        super(context, f, f2, f3, f4);
        nameView = new TextView(getContext());
        addView(nameView);
        overlayView = new View(getContext());
        addView(overlayView);

        TextView textView = nameView;
        if (textView != null) {
            textView.setText(name);
        }
        TextView textView2 = nameView;
        if (textView2 != null) {
            textView2.setGravity(Gravity.CENTER);
        }
        TextView textView3 = nameView;
        if (textView3 != null) {
            textView3.setTextColor(Color.WHITE);
        }

        enabled = initialEnable;
        View view = overlayView;
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isEditMode()) {
                        toggleSensor();
                    }
                }
            });
        }
        setName$core_release(str);
    }

    public final boolean getInitialEnable() {
        return initialEnable;
    }

    public final long getHoldTriggerDuration() {
        return holdTriggerDuration;
    }

    public final int getMode() {
        return mode;
    }

    public final String getName$core_release() {
        return name;
    }

    public final float getXAxisKeyValue$core_release() {
        return xAxisKeyValue;
    }

    public final float getXMaxRatioAxis() {
        return xMaxRatioAxis;
    }

    public final int getXAxisKeyType$core_release() {
        return xAxisKeyType;
    }

    public final float getXMaxRatioSensor() {
        return xMaxRatioSensor;
    }

    public final float getXMinRatioAxis() {
        return xMinRatioAxis;
    }

    public final float getXMinRatioSensor() {
        return xMinRatioSensor;
    }

    public final float getYAxisKeyValue$core_release() {
        return yAxisKeyValue;
    }

    public final int getXAxisDevice() {
        return xAxisDevice;
    }

    public final int getYAxisDevice() {
        return yAxisDevice;
    }

    public final int getZAxisKeyType$core_release() {
        return zAxisKeyType;
    }

    public final float getZMaxRatioAxis() {
        return zMaxRatioAxis;
    }

    public final int getYAxisKeyType$core_release() {
        return yAxisKeyType;
    }

    public final float getZAxisKeyValue$core_release() {
        return zAxisKeyValue;
    }

    public final float getZMaxRatioSensor() {
        return zMaxRatioSensor;
    }

    public final int getZAxisDevice() {
        return zAxisDevice;
    }

    public final float getYMinRatioAxis() {
        return yMinRatioAxis;
    }

    public final int getSensorType$core_release() {
        return sensorType;
    }

    public final float getYMaxRatioAxis() {
        return yMaxRatioAxis;
    }

    public final float getZMinRatioAxis() {
        return zMinRatioAxis;
    }

    public final float getYMaxRatioSensor() {
        return yMaxRatioSensor;
    }

    public final float getZMinRatioSensor() {
        return zMinRatioSensor;
    }

    public final String getTriggerScript$core_release() {
        return triggerScript;
    }

    public final float getYMinRatioSensor() {
        return yMinRatioSensor;
    }

    /**
     * Brings the background and the sensor in line with enabled without flipping it. It starts the
     * sensor of the stored type when enabled and stops it otherwise. The background changes only
     * when both images are set.
     */
    public final void switchSensor() {
        BitmapDrawable bitmapDrawable = onDrawable;
        if (bitmapDrawable != null) {
            BitmapDrawable bitmapDrawable1 = offDrawable;
            if (bitmapDrawable1 != null) {
                View view = overlayView;
                if (view != null) {
                    view.setBackground(enabled ? bitmapDrawable : bitmapDrawable1);
                }
            }
        }

        if (enabled) {
            Log.e("dsd", "switchSensor");
            startSensor(sensorType);
        } else {
            stopSensor();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopSensor();
    }

    @Override
    protected void onLayout(boolean z, int i, int i2, int i3, int i4) {
        super.onLayout(z, i, i2, i3, i4);
        TextView textView = nameView;
        if (textView != null) {
            textView.layout(0, 0, i3 - i, i4 - i2);
        }
        View view = iconView;
        if (view != null) {
            view.layout(0, 0, i3 - i, i4 - i2);
        }
        if (iconView != null) {
            int width = i3 - i;
            int height = i4 - i2;
            double dMin = (width > height ? height : width) * 0.4d;
            View view2 = overlayView;
            if (view2 != null) {
                double d = width;
                double half = 2;
                double d2 = height;
                view2.layout((int) ((d - dMin) / half), (int) ((d2 - dMin) / half), (int) ((d + dMin) / half), (int) ((d2 + dMin) / half));
            }
        } else {
            View view3 = overlayView;
            if (view3 != null) {
                view3.layout(0, 0, i3 - i, i4 - i2);
            }
        }
    }

    @Override
    public void saveTo(File file, XmlSerializer xmlSerializer) throws IOException {
        String str2;
        xmlSerializer.startTag("", "sensor");
        xmlSerializer.startTag("", "name");
        xmlSerializer.text(name);
        xmlSerializer.endTag("", "name");
        xmlSerializer.startTag("", "mode");
        xmlSerializer.text(String.valueOf(mode));
        xmlSerializer.endTag("", "mode");
        xmlSerializer.startTag("", "isInitialEnable");
        xmlSerializer.text(initialEnable ? "1" : "0");
        xmlSerializer.endTag("", "isInitialEnable");
        xmlSerializer.startTag("", "triggerScript");
        xmlSerializer.text(triggerScript);
        xmlSerializer.endTag("", "triggerScript");
        xmlSerializer.startTag("", "holdTriggerDuration");
        xmlSerializer.text(String.valueOf(holdTriggerDuration));
        xmlSerializer.endTag("", "holdTriggerDuration");
        xmlSerializer.startTag("", "sensorType");
        xmlSerializer.text(String.valueOf(sensorType));
        xmlSerializer.endTag("", "sensorType");
        // onImage and offImage are written empty, so the on and off drawables are not saved.
        xmlSerializer.startTag("", "onImage");
        xmlSerializer.text("");
        xmlSerializer.endTag("", "onImage");
        xmlSerializer.startTag("", "offImage");
        xmlSerializer.text("");
        xmlSerializer.endTag("", "offImage");
        Bitmap bitmap = icon;
        // Without an icon, visualIcon is written empty.
        if (bitmap == null) {
            str2 = "";
        } else {
            String imageName = ImageNaming.COMPANION.imageName();
            str2 = LayoutRepository.INSTANCE.saveBitmap(file, imageName, bitmap);
        }
        xmlSerializer.startTag("", "visualIcon");
        xmlSerializer.text(str2);
        xmlSerializer.endTag("", "visualIcon");
        xmlSerializer.startTag("", "shape");
        // XmlSerializer requires attributes right after startTag and before any text or child,
        // hence this order.
        xmlSerializer.attribute("", "left", String.valueOf(getMx$core_release()));
        xmlSerializer.attribute("", "top", String.valueOf(getMy$core_release()));
        xmlSerializer.attribute("", "width", String.valueOf(getMWidth$core_release()));
        xmlSerializer.attribute("", "height", String.valueOf(getMHeight$core_release()));
        xmlSerializer.endTag("", "shape");
        xmlSerializer.startTag("", "xAxis");
        xmlSerializer.attribute("", "device", String.valueOf(xAxisDevice));
        xmlSerializer.attribute("", "keyType", String.valueOf(xAxisKeyType));
        xmlSerializer.attribute("", "minRatioSensor", String.valueOf(xMinRatioSensor));
        xmlSerializer.attribute("", "maxRatioSensor", String.valueOf(xMaxRatioSensor));
        xmlSerializer.attribute("", "minRatioAxis", String.valueOf(xMinRatioAxis));
        xmlSerializer.attribute("", "maxRatioAxis", String.valueOf(xMaxRatioAxis));
        xmlSerializer.attribute("", "keyValue", String.valueOf(xAxisKeyValue));
        xmlSerializer.endTag("", "xAxis");
        xmlSerializer.startTag("", "yAxis");
        xmlSerializer.attribute("", "device", String.valueOf(yAxisDevice));
        xmlSerializer.attribute("", "keyType", String.valueOf(yAxisKeyType));
        xmlSerializer.attribute("", "minRatioSensor", String.valueOf(yMinRatioSensor));
        xmlSerializer.attribute("", "maxRatioSensor", String.valueOf(yMaxRatioSensor));
        xmlSerializer.attribute("", "minRatioAxis", String.valueOf(yMinRatioAxis));
        xmlSerializer.attribute("", "maxRatioAxis", String.valueOf(yMaxRatioAxis));
        xmlSerializer.attribute("", "keyValue", String.valueOf(yAxisKeyValue));
        xmlSerializer.endTag("", "yAxis");
        xmlSerializer.startTag("", "zAxis");
        xmlSerializer.attribute("", "device", String.valueOf(zAxisDevice));
        xmlSerializer.attribute("", "keyType", String.valueOf(zAxisKeyType));
        xmlSerializer.attribute("", "minRatioSensor", String.valueOf(zMinRatioSensor));
        xmlSerializer.attribute("", "maxRatioSensor", String.valueOf(zMaxRatioSensor));
        xmlSerializer.attribute("", "minRatioAxis", String.valueOf(zMinRatioAxis));
        xmlSerializer.attribute("", "maxRatioAxis", String.valueOf(zMaxRatioAxis));
        xmlSerializer.attribute("", "keyValue", String.valueOf(zAxisKeyValue));
        xmlSerializer.endTag("", "zAxis");
        xmlSerializer.endTag("", "sensor");
    }

    public final void setHoldTriggerDuration(long j) {
        holdTriggerDuration = j;
    }

    /**
     * Creates iconView on first use and reuses it afterwards. The bitmap becomes its background,
     * so onLayout stretches it to the control's size.
     */
    public final void setIcon(Bitmap bitmap) {
        icon = bitmap;
        View view = iconView;
        if (view == null) {
            view = new View(getContext());
        }
        iconView = view;
        if (view != null) {
            Resources resources = getResources();
            BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, bitmap);
            view.setBackground(bitmapDrawable);
            // Adds the view only once; later calls just replace the background.
            if (!iconAdded) {
                addView(iconView);
                iconAdded = true;
            }
        }
    }

    /**
     * Sets both the saved initial state and the current state and picks the matching background,
     * but does not start or stop the sensor.
     */
    public final void setInitialEnable$core_release(boolean z) {
        initialEnable = z;
        enabled = z;
        View view = overlayView;
        if (view != null) {
            BitmapDrawable bitmapDrawable = z ? onDrawable : offDrawable;
            view.setBackground(bitmapDrawable);
        }
    }

    public final void setMode(int i) {
        mode = i;
    }

    public final void setName$core_release(String str) {
        name = str;
        TextView textView = nameView;
        if (textView != null) {
            textView.setText(str);
        }
    }

    /**
     * A null bitmap clears the off drawable. The overlay shows the new image only while the
     * control is disabled.
     */
    public final void setOffImage(Bitmap bitmap) {
        BitmapDrawable bitmapDrawable;
        if (bitmap == null) {
            bitmapDrawable = null;
        } else {
            Resources resources = getResources();
            BitmapDrawable bitmapDrawable1 = new BitmapDrawable(resources, bitmap);
            bitmapDrawable = bitmapDrawable1;
        }
        offDrawable = bitmapDrawable;
        View view;
        view = overlayView;
        if (view != null) {
            BitmapDrawable bitmapDrawable2 = enabled ? onDrawable : bitmapDrawable;
            view.setBackground(bitmapDrawable2);
        }
    }

    /**
     * Works like setOffImage for the enabled image: the overlay shows it only while the control is
     * enabled.
     */
    public final void setOnImage(Bitmap bitmap) {
        BitmapDrawable bitmapDrawable;
        if (bitmap == null) {
            bitmapDrawable = null;
        } else {
            Resources resources = getResources();
            BitmapDrawable bitmapDrawable1 = new BitmapDrawable(resources, bitmap);
            bitmapDrawable = bitmapDrawable1;
        }
        onDrawable = bitmapDrawable;

        View view = overlayView;
        if (view != null) {
            BitmapDrawable bitmapDrawable2 = enabled ? bitmapDrawable : offDrawable;
            view.setBackground(bitmapDrawable2);
        }
    }

    /**
     * Only stores the type; the sensor is registered by startSensor or switchSensor.
     */
    public final void setSensorType$core_release(int i) {
        sensorType = i;
    }

    public final void setTriggerScript$core_release(String str) {
        triggerScript = str;
    }

    public final void setXAxisDevice(int i) {
        xAxisDevice = i;
    }

    public final void setXAxisKeyType$core_release(int i) {
        xAxisKeyType = i;
    }

    public final void setXAxisKeyValue$core_release(float f) {
        xAxisKeyValue = f;
    }

    public final void setXMaxRatioAxis(float f) {
        xMaxRatioAxis = f;

    }

    public final void setXMaxRatioSensor(float f) {
        xMaxRatioSensor = f;
    }

    public final void setXMinRatioAxis(float f) {
        xMinRatioAxis = f;
    }

    /**
     * Receives the thumb value divided by 100 from XRatioListener; the Y and Z ratio setters get
     * the same from their listeners.
     */
    public final void setXMinRatioSensor(float f) {
        xMinRatioSensor = f;
    }

    public final void setYAxisDevice(int i) {
        yAxisDevice = i;
    }

    public final void setYAxisKeyType$core_release(int i) {
        yAxisKeyType = i;
    }

    public final void setYAxisKeyValue$core_release(float f) {
        yAxisKeyValue = f;
    }

    public final void setYMaxRatioAxis(float f) {
        yMaxRatioAxis = f;
    }

    public final void setYMaxRatioSensor(float f) {
        yMaxRatioSensor = f;
    }

    public final void setYMinRatioAxis(float f) {
        yMinRatioAxis = f;
    }

    public final void setYMinRatioSensor(float f) {
        yMinRatioSensor = f;
    }

    public final void setZAxisDevice(int i) {
        zAxisDevice = i;
    }

    public final void setZAxisKeyType$core_release(int i) {
        zAxisKeyType = i;
    }

    public final void setZAxisKeyValue$core_release(float f) {
        zAxisKeyValue = f;
    }

    public final void setZMaxRatioAxis(float f) {
        zMaxRatioAxis = f;
    }

    public final void setZMaxRatioSensor(float f) {
        zMaxRatioSensor = f;
    }

    public final void setZMinRatioAxis(float f) {
        zMinRatioAxis = f;
    }

    public final void setZMinRatioSensor(float f) {
        zMinRatioSensor = f;
    }

    @Override
    public void showEditor(FragmentManager fragmentManager) {
        super.showEditor(fragmentManager);
        SensorEditorDialog.COMPANION.newInstance(this).show(fragmentManager, "sensor_editor_dlg");
    }

    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * Editor fragment for one MSensor, created through COMPANION.newInstance. onCreateView
     * inflates the layout and fills the axis options. onViewCreated binds the fields to the
     * control and starts the chosen sensor so the sliders show live readings. onDismiss stops the
     * sensor again.
     */
    public static final class SensorEditorDialog extends ControlEditorDialog {
        public static final Companion COMPANION = new Companion();
        /**
         * Options of the type spinner in position order 0, 2, 1, 5; spinner positions index this
         * list.
         */
        private final ArrayList<SensorOption> sensorTypes = new ArrayList<>();

        public static final class Companion {
            private Companion() {
            }

            /**
             * Passes an empty argument bundle and attaches the control with setControl.
             */
            public final SensorEditorDialog newInstance(MControl mControl) {
                Bundle bundle = new Bundle();
                SensorEditorDialog dialog = new SensorEditorDialog();
                dialog.setArguments(bundle);
                dialog.setStyle(0, StyleIds.editor_dialog);
                dialog.setControl(mControl);
                return dialog;
            }
        }

        public final ArrayList<SensorOption> getSensorTypes() {
            return sensorTypes;
        }

        @Override
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
            View inflate = layoutInflater.inflate(LayoutIds.sensor_editor_dialog, viewGroup, false);
            Context context = getContext();
            if (context == null) {
                return inflate;
            }
            View view = inflate;
            bindSizeSliders(view);
            bindMoveSliders(view);

            HashMap<String, DeviceAxis> hashMap = new HashMap<>();
            setAxisMap(hashMap);
            ArrayList<String> arrayList = new ArrayList<>();
            setAxisList(arrayList);
            dialogHelper.fillAxisOptions(context, hashMap, arrayList, true);
            return view;
        }

        /**
         * Spinner adapter over sensorTypes. Selection is handled by position, so getItem and
         * getItemId carry no data.
         */
        public final class SensorTypeAdapter extends BaseAdapter {
            private Context context;

            public SensorTypeAdapter(Context context) {
                super();
                this.context = context;

            }

            @Override
            public int getCount() {
                return sensorTypes.size();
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
                View view2;
                if (view == null) {
                    // Reuses the recycled row when one is given, otherwise inflates
                    // sensor_type_item.
                    view2 = LayoutInflater.from(context).inflate(LayoutIds.sensor_type_item, null);
                } else {
                    view2 = view;
                }
                // getOrNull returns null past the end of the list, leaving the row's text
                // unchanged.
                SensorOption sensorOption = CollectionsKt.getOrNull(sensorTypes, i);
                if (sensorOption != null) {
                    TextView textView = view2.findViewById(ViewIds.item_text);
                    textView.setText(sensorOption.getName());
                }
                return view2;
            }
        }

        /**
         * Removes the control only when its parent is an MRatioLayout, but closes the dialog
         * either way.
         */
        private static final void removeSensor(MSensor mSensor, SensorEditorDialog sensorEditorDialog, View view) {
            ViewParent parent2 = mSensor.getParent();
            MRatioLayout layout = parent2 instanceof MRatioLayout ? (MRatioLayout) parent2 : null;
            if (layout != null) {
                layout.removeControl(mSensor);
            }
            sensorEditorDialog.dismiss();
        }

        /**
         * Acts only when the button ends up checked after the click.
         */
        private static final void onEnableChecked(RadioButton radioButton, MSensor mSensor, View view) {
            if (radioButton.isChecked()) {
                mSensor.setInitialEnable$core_release(true);
            }
        }

        private static final void onDisableChecked(RadioButton radioButton, MSensor mSensor, View view) {
            if (radioButton.isChecked()) {
                mSensor.setInitialEnable$core_release(false);
            }
        }

        /**
         * Asks for any image; request code 2 is matched in onActivityResult.
         */
        private static final void onPickIconClick(SensorEditorDialog dialog, View view) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction("android.intent.action.GET_CONTENT");
            dialog.startActivityForResult(intent, 2);
        }

        @Override
        public void onViewCreated(View view, Bundle bundle) {
            Drawable drawable;
            super.onViewCreated(view, bundle);
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            MControl control = getControl();
            MSensor mSensor = control instanceof MSensor ? (MSensor) control : null;
            if (mSensor == null) {
                return;
            }
            List<String> axisList = getAxisList();
            if (axisList == null) {
                return;
            }
            // The text is set before the watcher is added, so filling in the current name doesn't
            // call the setter.
            EditText editText = view.findViewById(ViewIds.name_edit);
            editText.setText(mSensor.getName$core_release());
            editText.addTextChangedListener(new NameWatcher(mSensor));

            view.findViewById(ViewIds.remove_button).setOnClickListener((View.OnClickListener)
                    (View view2) -> removeSensor(mSensor, this, view2));

            RadioButton radioButton = view.findViewById(ViewIds.enable_radio);
            radioButton.setOnClickListener((View.OnClickListener) (View view3) ->
                    onEnableChecked(radioButton, mSensor, view3));

            RadioButton radioButton2 = view.findViewById(ViewIds.disable_radio);
            radioButton2.setOnClickListener((View.OnClickListener) (View view3) ->
                    onDisableChecked(radioButton2, mSensor, view3));

            // Both buttons are set explicitly, so exactly one of them matches initialEnable.
            if (mSensor.getInitialEnable()) {
                radioButton.setChecked(true);
                radioButton2.setChecked(false);
            } else {
                radioButton2.setChecked(true);
                radioButton.setChecked(false);
            }

            ((EditText) view.findViewById(ViewIds.x_key_value_edit)).setText(String.valueOf(mSensor.getXAxisKeyValue$core_release()));
            ((EditText) view.findViewById(ViewIds.y_key_value_edit)).setText(String.valueOf(mSensor.getYAxisKeyValue$core_release()));
            ((EditText) view.findViewById(ViewIds.z_key_value_edit)).setText(String.valueOf(mSensor.getZAxisKeyValue$core_release()));

            // Each slider has three thumbs: 0 and 2 hold the min and max ratios times 100, and 1
            // holds the live reading. The key value fields above are filled before their watchers
            // are added further down, so filling them stores nothing.
            final MultiSlider multiSlider = view.findViewById(ViewIds.x_slider);
            final MultiSlider multiSlider2 = view.findViewById(ViewIds.y_slider);
            final MultiSlider multiSlider3 = view.findViewById(ViewIds.z_slider);

            // Live events reach the sliders only through this listener, which MSensor calls in
            // edit mode.
            mSensor.setSensorEventListener(new SensorValueListener(mSensor, multiSlider, multiSlider2, multiSlider3));

            // The order of these additions decides the spinner positions.
            ArrayList<SensorOption> arrayList = sensorTypes;
            String seneorName = getString(StringIds.gsensor);
            arrayList.add(new SensorOption(0, seneorName));
            sensorTypes.add(new SensorOption(2, getString(StringIds.acceleration_sensor)));
            sensorTypes.add(new SensorOption(1, getString(StringIds.gyroscope)));
            sensorTypes.add(new SensorOption(5, getString(StringIds.gyroscope_raw)));

            multiSlider.setOnThumbValueChangeListener(new XRatioListener(mSensor));

            MultiSlider.Thumb thumb = multiSlider.getThumb(0);
            // 0.191 * 100 = 19.1, which truncates to 19.
            thumb.setValue((int) (mSensor.getXMinRatioSensor() * 100));
            // Tints the middle thumb so the live reading stands out from the range thumbs.
            Drawable axisSelectors = multiSlider.getThumb(1).getDrawable();
            if (axisSelectors  != null) {
                axisSelectors.setColorFilter(ContextCompat.getColor(activity, ColorIds.value_thumb), PorterDuff.Mode.SRC_ATOP);
            }
            multiSlider.getThumb(2).setValue((int) (mSensor.getXMaxRatioSensor() * 100));

            multiSlider2.setOnThumbValueChangeListener(new YRatioListener(mSensor));
            multiSlider2.getThumb(0).setValue((int) (mSensor.getYMinRatioSensor() * 100));
            drawable = multiSlider2.getThumb(1).getDrawable();
            if (drawable != null) {
                drawable.setColorFilter(ContextCompat.getColor(activity, ColorIds.value_thumb), PorterDuff.Mode.SRC_ATOP);
            }
            multiSlider2.getThumb(2).setValue((int) (mSensor.getYMaxRatioSensor() * 100));

            multiSlider3.setOnThumbValueChangeListener(new ZRatioListener(mSensor));
            multiSlider3.getThumb(0).setValue((int) (mSensor.getZMinRatioSensor() * 100));
            drawable = multiSlider3.getThumb(1).getDrawable();
            if (drawable != null) {
                drawable.setColorFilter(ContextCompat.getColor(activity, ColorIds.value_thumb), PorterDuff.Mode.SRC_ATOP);
            }
            multiSlider3.getThumb(2).setValue((int) (mSensor.getZMaxRatioSensor() * 100));


            final Spinner spinner = view.findViewById(ViewIds.sensor_type_spinner);
            spinner.setAdapter(new SensorTypeAdapter(activity));

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                    SensorOption option = CollectionsKt.getOrNull(sensorTypes, position);
                    if (option != null) {
                        // Choosing a type starts that sensor at once, so the sliders move while
                        // editing; onDismiss stops it.
                        mSensor.startSensor(option.getType());
                        TextView textView;
                        String str;
                        // The labels say per m/s2 for gravity and the accelerometer and per degree
                        // for both gyroscope types, matching what the key value multiplies on the
                        // mouse-motion path.
                        switch (option.getType()) {
                            case 2:
                                textView = view.findViewById(ViewIds.x_key_value_label);
                                str = "value(per m/s2):";
                                textView.setText(str);
                                textView = view.findViewById(ViewIds.y_key_value_label);
                                textView.setText(str);

                                textView = view.findViewById(ViewIds.z_key_value_label);
                                textView.setText(str);
                                break;
                            case 0:
                                textView = view.findViewById(ViewIds.x_key_value_label);
                                str = "value(per m/s2):";
                                textView.setText(str);
                                textView = view.findViewById(ViewIds.y_key_value_label);
                                textView.setText(str);

                                textView = view.findViewById(ViewIds.z_key_value_label);
                                textView.setText(str);
                                break;
                            case 1:
                                textView = view.findViewById(ViewIds.x_key_value_label);
                                str = "value(per degree):";
                                textView.setText(str);
                                textView = view.findViewById(ViewIds.y_key_value_label);
                                textView.setText(str);

                                textView = view.findViewById(ViewIds.z_key_value_label);
                                textView.setText(str);
                                break;
                            case 5:
                                textView = view.findViewById(ViewIds.x_key_value_label);
                                str = "value(per degree):";
                                textView.setText(str);
                                textView = view.findViewById(ViewIds.y_key_value_label);
                                textView.setText(str);

                                textView = view.findViewById(ViewIds.z_key_value_label);
                                textView.setText(str);
                                break;
                            default:
                                break;
                        }
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Selecting an axis entry stores its device and key type on the control.
            final Spinner spinner2 = view.findViewById(ViewIds.x_axis_spinner);
            spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                    List<String> names = getAxisList();
                    // Unlike the y and z handlers, this one looks up a null name in the map as it
                    // is.
                    String str = names == null ? null : names.get(position);
                    Map<String, DeviceAxis> map = getAxisMap();
                    if (map != null) {
                        DeviceAxis deviceAxis = map.get(str);
                        if (deviceAxis != null) {
                            // Device 6 disables the slider, matching handleAxisInput ignoring that
                            // axis.
                            multiSlider.setEnabled(deviceAxis.getDevice() != 6);
                            mSensor.setXAxisKeyType$core_release(deviceAxis.getKeyType());
                            mSensor.setXAxisDevice(deviceAxis.getDevice());

                            // Mouse motion with key type 1 or 2 uses the key value rather than the
                            // ratios, so the value field replaces the slider.
                            if (deviceAxis.getDevice() == 8 && (deviceAxis.getKeyType() == 1 || deviceAxis.getKeyType() == 2)) {
                                view.findViewById(ViewIds.x_key_value_label).setVisibility(View.VISIBLE);
                                view.findViewById(ViewIds.x_key_value_edit).setVisibility(View.VISIBLE);
                                view.findViewById((ViewIds.x_slider)).setVisibility(View.INVISIBLE);
                            } else {
                                view.findViewById(ViewIds.x_key_value_label).setVisibility(View.INVISIBLE);
                                view.findViewById(ViewIds.x_key_value_edit).setVisibility(View.INVISIBLE);
                                view.findViewById(ViewIds.x_slider).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            final Spinner spinner3 = view.findViewById(ViewIds.y_axis_spinner);
            spinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                    List<String> names = getAxisList();
                    String str = names == null ? null : names.get(position);
                    if (str == null) {
                        return;
                    }
                    Map<String, DeviceAxis> map = getAxisMap();
                    if (map != null) {
                        DeviceAxis deviceAxis = map.get(str);
                        if (deviceAxis == null) {
                            return;
                        }
                        // Same rules as the x spinner, applied to the y slider and the y settings.
                        multiSlider2.setEnabled(deviceAxis.getDevice() != 6);
                        mSensor.setYAxisKeyType$core_release(deviceAxis.getKeyType());
                        mSensor.setYAxisDevice(deviceAxis.getDevice());
                        if (deviceAxis.getDevice() == 8 && (deviceAxis.getKeyType() == 1 || deviceAxis.getKeyType() == 2)) {
                            view.findViewById(ViewIds.y_key_value_label).setVisibility(View.VISIBLE);
                            view.findViewById(ViewIds.y_key_value_edit).setVisibility(View.VISIBLE);
                            view.findViewById(ViewIds.y_slider).setVisibility(View.INVISIBLE);
                        } else {
                            view.findViewById(ViewIds.y_key_value_label).setVisibility(View.INVISIBLE);
                            view.findViewById(ViewIds.y_key_value_edit).setVisibility(View.INVISIBLE);
                            view.findViewById(ViewIds.y_slider).setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            final Spinner spinner4 = view.findViewById(ViewIds.z_axis_spinner);
            spinner4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                    List<String> names = getAxisList();
                    final String str = names == null ? null : names.get(position);
                    if (str == null) {
                        return;
                    }
                    Map<String, DeviceAxis> map = getAxisMap();
                    if (map != null) {
                        DeviceAxis _deviceAxis = map.get(str);
                        if (_deviceAxis == null) {
                            return;
                        }
                        // Same rules as the x spinner, applied to the z slider and the z settings.
                        multiSlider3.setEnabled(_deviceAxis.getDevice() != 6);
                        mSensor.setZAxisKeyType$core_release(_deviceAxis.getKeyType());
                        mSensor.setZAxisDevice(_deviceAxis.getDevice());
                        if (_deviceAxis.getDevice() == 8 && (_deviceAxis.getKeyType() == 1 || _deviceAxis.getKeyType() == 2)) {
                            view.findViewById(ViewIds.z_key_value_label).setVisibility(View.VISIBLE);
                            view.findViewById(ViewIds.z_key_value_edit).setVisibility(View.VISIBLE);
                            view.findViewById(ViewIds.z_slider).setVisibility(View.INVISIBLE);
                        } else {
                            view.findViewById(ViewIds.z_key_value_label).setVisibility(View.INVISIBLE);
                            view.findViewById(ViewIds.z_key_value_edit).setVisibility(View.INVISIBLE);
                            view.findViewById(ViewIds.z_slider).setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            ((EditText) view.findViewById(ViewIds.x_key_value_edit)).addTextChangedListener(new XAxisKeyValueWatcher(mSensor));

            ((EditText) view.findViewById(ViewIds.y_key_value_edit)).addTextChangedListener(new YAxisKeyValueWatcher(mSensor));

            ((EditText) view.findViewById(ViewIds.z_key_value_edit)).addTextChangedListener(new ZAxisKeyValueWatcher(mSensor));

            // Each axis adapter gets the other two spinners.
            List linkedSpinners = new ArrayList<>();
            linkedSpinners.add(spinner3);
            linkedSpinners.add(spinner4);
            spinner2.setAdapter(new AxisSpinnerAdapter(activity, axisList, (List) linkedSpinners));

            linkedSpinners = new ArrayList<>();
            linkedSpinners.add(spinner2);
            linkedSpinners.add(spinner4);
            spinner3.setAdapter(new AxisSpinnerAdapter(activity, axisList, (List) linkedSpinners));

            linkedSpinners = new ArrayList<>();
            linkedSpinners.add(spinner2);
            linkedSpinners.add(spinner3);
            spinner4.setAdapter(new AxisSpinnerAdapter(activity, axisList, (List) linkedSpinners));

            // Selects each spinner's saved mapping. When findAxisString finds none, the last entry
            // in the list is selected.
            String axisName = findAxisString(mSensor.getXAxisDevice(), mSensor.getXAxisKeyType$core_release());
            List names;
            if (axisName != null) {
                spinner2.setSelection(findAxisPosition(axisName));
            } else {
                names = getAxisList();
                if (names != null) {
                    spinner2.setSelection(names.size() - 1);
                }
            }

            axisName = findAxisString(mSensor.getYAxisDevice(), mSensor.getYAxisKeyType$core_release());
            if (axisName != null) {
                spinner3.setSelection(findAxisPosition(axisName));
            } else {
                names = getAxisList();
                if (names != null) {
                    spinner3.setSelection(names.size() - 1);
                }
            }

            axisName = findAxisString(mSensor.getZAxisDevice(), mSensor.getZAxisKeyType$core_release());
            if (axisName != null) {
                spinner4.setSelection(findAxisPosition(axisName));
            } else {
                names = getAxisList();
                if (names != null) {
                    spinner4.setSelection(names.size() - 1);
                }
            }

            // Selects the spinner entry whose type equals the stored one. With no match, the
            // spinner stays at its first entry.
            Iterator<SensorOption> local = sensorTypes.iterator();
            int i = 0;
            while (true) {
                int position = i;
                if (!local.hasNext()) {
                    break;
                }
                if (((SensorOption) local.next()).getType() == mSensor.getSensorType$core_release()) {
                    spinner.setSelection(position);
                    break;
                }
                i = position + 1;

            }


            final ImageView imageView = view.findViewById(ViewIds.icon_image);
            // Tapping the preview opens the image picker.
            imageView.setOnClickListener((View.OnClickListener) (View view4) ->
                    onPickIconClick(this, view4));
            Bitmap iconBitmap = mSensor.icon;
            if (iconBitmap != null) {
                imageView.setImageBitmap(iconBitmap);
            }

            bindCommonViews(view);
            bindShapeViews(view);
        }

        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            super.onDismiss(dialogInterface);
            MControl mc = getControl();
            MSensor mSensor = mc instanceof MSensor ? (MSensor) mc : null;
            if (mSensor != null) {
                mSensor.stopSensor();
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            super.onActivityResult(requestCode, resultCode, intent);
            if (resultCode == -1 && requestCode == 2) {
                Context ctx = getContext();
                if (ctx == null) {
                    return;
                }
                if (intent != null) {
                    Uri uri = intent.getData();
                    if (uri != null) {
                        ImageLoader.INSTANCE.loadBitmap(ctx, uri, new ImageLoader.BitmapCallback() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap) {
                                MControl mc = getControl();
                                MSensor sensor = mc instanceof MSensor ? (MSensor) mc : null;
                                if (sensor != null) {
                                    sensor.setIcon(bitmap);
                                }

                                View view = getView();
                                if (view != null) {
                                    ImageView ImageViewImage = view.findViewById(ViewIds.icon_image);
                                    if (ImageViewImage != null) {
                                        ImageViewImage.setImageBitmap(bitmap);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
    }
}
