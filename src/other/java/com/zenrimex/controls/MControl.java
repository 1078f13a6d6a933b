/*
 * Places an on-screen control in an MRatioLayout by fractions of the parent's size, sends its
 * bindings as output events, and hosts the dialogs that edit those bindings. While the parent is
 * editing, the control draws a dashed outline and an edit icon, swallows touches, drags itself by
 * rewriting mx and my, and reports moves and icon taps to one static EditModeListener. Bindings
 * are parallel down/up DeviceAxis lists: sendInputs picks one input per slot, mergeInputs adds
 * releases for repeated presses, and dispatchInput routes each input by device type to static
 * outputs. Picker dialogs return a down/up pair through InputsListener, which ButtonListAdapter
 * stores at the clicked row.
 */
package com.zenrimex.controls;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import shared.core.input.AxisInput;
import shared.core.input.ButtonInput;
import shared.core.input.ConsumerInput;
import shared.core.input.ConsumerOutput;
import shared.core.input.DelayInput;
import shared.core.input.DeviceAxis;
import shared.core.input.GamepadAxisInput;
import shared.core.input.GamepadOutput;
import shared.core.input.HidInput;
import shared.core.input.HidOutput;
import shared.core.input.JoystickOutput;
import shared.core.input.KeySender;
import shared.core.input.MouseInput;
import shared.core.input.MouseOutput;
import shared.core.input.NoInput;
import shared.core.input.ScriptInput;
import shared.core.input.ScriptOutput;
import shared.core.util.BitmapUtils;

import com.zenrimex.core.DrawableRes;
import com.zenrimex.core.LayoutIds;
import com.zenrimex.core.StringIds;
import com.zenrimex.core.StyleIds;
import com.zenrimex.core.ViewIds;
import com.zenrimex.layout.CameraSelectorDialog;
import com.zenrimex.layout.FunctionKeys;
import com.zenrimex.layout.NumericKeypad;
import com.zenrimex.layout.TypewriterKeyboard;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.text.StringsKt;

import org.xmlpull.v1.XmlSerializer;

/**
 * Each instance keeps its own fractional position, size and id, while the outputs, the listener,
 * the vibrator and the drawing helpers are static and shared by every control in the process. The
 * view's own bounds come only from layoutToParent, which turns the fractions into pixels from the
 * parent's size. The edit-mode behaviour in dispatchDraw and dispatchTouchEvent depends entirely
 * on the parent being an MRatioLayout that reports editing.
 */
public class MControl extends ViewGroup {
    /**
     * One listener serves all controls; setting it replaces the previous one.
     */
    private static EditModeListener editModeListener;
    /**
     * Null until Companion.initVibrator or setVibrator supplies one. While it is null,
     * Companion.vibrate skips the pulse even when vibrationEnabled is true, so both settings must
     * be in place for any feedback.
     */
    private static Vibrator vibrator;
    /**
     * Built by the first control that draws in edit mode and then reused by all of them. Because
     * it is static, a change to its colour or stroke here changes the outline of every control at
     * once.
     */
    private static Paint outlinePaint;
    /**
     * Loaded from DrawableRes.ic_edit on first use. If BitmapUtils returns null the field stays
     * null, the load is tried again on the next edit-mode draw, and until then only the dashed
     * outline is drawn.
     */
    private static Bitmap editIconBitmap;
    /**
     * One rect shared by all controls. Each control resets it to its own top-right quarter right
     * before drawing the icon, so no control depends on a value another control left behind.
     */
    private static RectF editIconRect;
    /**
     * Static helpers that reach the shared outputs, the listener and the vibrator without needing
     * a control instance.
     */
    public static final Companion Companion = new Companion();
    /**
     * The output objects are static, so every control sends through the same instances and shares
     * their state.
     */
    private static final KeySender keySender = new KeySender(true);
    /**
     * Reached only through dispatchInput for device type 5.
     */
    private static final ScriptOutput scriptOutput = new ScriptOutput();
    /**
     * Written both by sendAxisValue for device 9 and by dispatchInput for GamepadAxisInput, so
     * both paths change the same gamepad object.
     */
    private static GamepadOutput gamepadOutput = new GamepadOutput();
    /**
     * Device 2: sendAxisValue sets its axis fields directly, and dispatchInput passes AxisInput
     * objects to it.
     */
    private static JoystickOutput joystickOutput = new JoystickOutput();
    /**
     * Device 0: absolute positions come from sendAxisValue, and MouseInput events from
     * dispatchInput.
     */
    private static MouseOutput mouseOutput = new MouseOutput();
    /**
     * Receives ConsumerInput objects that report device type 3.
     */
    private static final ConsumerOutput consumerOutput = new ConsumerOutput();
    /**
     * Receives HidInput objects that report device type 4.
     */
    private static final HidOutput hidOutput = new HidOutput();
    /**
     * Checked by Companion.vibrate before every pulse and overwritten by each call to
     * initVibrator.
     */
    private static boolean vibrationEnabled = true;
    /**
     * Stays 0 until assignControlId takes a value from the parent layout's counter or
     * setId$core_release sets it directly. It is kept apart from the standard View id.
     */
    private int controlId;
    /**
     * -1 in both marks that no drag is in progress. Otherwise they hold the finger's offset within
     * the control at the down event.
     */
    private float downX = -1.0F;
    /**
     * Written together with downX: both on a down outside the edit region and both back to -1 on
     * up or cancel, so the pair is always either a grab offset or the no-drag marker.
     */
    private float downY = -1.0F;
    /**
     * Position and size as fractions of the parent ratio layout.
     */
    private float mx;
    /**
     * Nothing clamps these two values. A drag that carries the finger past the parent's edge gives
     * mx or my below 0 or above 1, and the control is then laid out partly or wholly outside the
     * parent.
     */
    private float my;
    /**
     * Width and height change only through their setters; the editor's size sliders keep them
     * between 0 and 1 in steps of 0.01.
     */
    private float mWidth;
    private float mHeight;

    /**
     * Starts with the default geometry until the setters or the editor dialog change it.
     */
    public MControl(Context context) {
        super(context);
        // Children may draw outside this control's bounds.
        setClipChildren(false);
        mx = 0.0F;
        my = 0.0F;
        // Default: the top-left corner of the parent, a tenth of its width and a tenth of its
        // height.
        mWidth = 0.1F;
        mHeight = 0.1F;
    }

    /**
     * All four values are fractions of the parent ratio layout's size.
     */
    public MControl(Context context, float mx, float my, float mWidth, float mHeight) {
        super(context);
        setClipChildren(false);
        // The fractions are stored as given, with no range check, and the view is not placed until
        // layoutToParent or relayoutToParent runs.
        this.mx = mx;
        this.my = my;
        this.mWidth = mWidth;
        this.mHeight = mHeight;
    }

    /**
     * The static getters and setters below expose the shared state, so code outside this class
     * sends through the same output objects as dispatchInput and sendAxisValue.
     */
    public static final JoystickOutput getJoystickOutput() {
        return joystickOutput;
    }

    public static final KeySender getKeySender() {
        return keySender;
    }

    public static final boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    /**
     * May be null when no vibrator has been set or the system lookup in initVibrator found none.
     */
    public static final Vibrator getVibrator() {
        return vibrator;
    }

    /**
     * Returns the one listener shared by all controls, or null when none has been set;
     * dispatchTouchEvent checks for null before each callback.
     */
    public static final EditModeListener getEditModeListener() {
        return editModeListener;
    }

    public static final MouseOutput getMouseOutput() {
        return mouseOutput;
    }

    public static final GamepadOutput getGamepadOutput() {
        return gamepadOutput;
    }

    /**
     * Read by Companion.vibrate on each call, so a change takes effect with the next pulse;
     * initVibrator also overwrites it.
     */
    public static final void setVibrationEnabled(boolean enabled) {
        vibrationEnabled = enabled;
    }

    /**
     * Replaces the vibrator unconditionally, null included, which stops all vibration feedback
     * until another vibrator is set.
     */
    public static final void setVibrator(Vibrator vibrator) {
        MControl.vibrator = vibrator;
    }

    /**
     * Replacing the listener affects every control at once, since dispatchTouchEvent reads the
     * static field on each event.
     */
    public static final void setEditModeListener(EditModeListener listener) {
        MControl.editModeListener = listener;
    }

    /**
     * return true if xy is inside the edit area
     */
    private final boolean isInEditRegion(float x, float y) {
        // Right half and top half, using integer halves: a width of 101 needs x above 50. This is
        // the same quarter where the edit icon is drawn.
        return x > getWidth() / 2 && y < getHeight() / 2;
    }

    /**
     * Runs on every redraw. The overlay follows isEditMode at draw time, so after the parent's
     * editing state changes it appears or disappears only when the control is drawn again.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The outline and icon are drawn after the children, so they sit on top.
        super.dispatchDraw(canvas);
        if (isEditMode()) {
            // The paint, icon bitmap and icon rect are static, created on first use and shared by
            // every control.
            Paint paint = outlinePaint;
            // Only the first edit-mode draw in the process reaches this branch; later draws find
            // the paint already stored.
            if (paint == null) {
                paint = new Paint();
                // -1 is opaque white as an ARGB int. The dashes are 8 px on and 8 px off.
                paint.setColor(-1);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3.0F);
                paint.setPathEffect(new DashPathEffect(new float[]{8.0F, 8.0F}, 1.0F));
            }
            // Stored back so that later draws by any control skip the setup above.
            outlinePaint = paint;
            if (paint != null) {
                // Inset by 2 px so the 3 px stroke stays inside the canvas.
                canvas.drawRect(2.0F, 2.0F, canvas.getWidth() - 2, canvas.getHeight() - 2, paint);
            }
            if (editIconBitmap == null) {
                BitmapUtils bitmapUtils = BitmapUtils.INSTANCE;
                Context context = getContext();
                // Loaded once, with the context of whichever control draws first.
                editIconBitmap = bitmapUtils.getBitmap(context, DrawableRes.ic_edit);
            }
            if (editIconRect == null) {
                editIconRect = new RectF();
            }
            RectF rect = editIconRect;
            if (rect != null) {
                // Reset on every draw because each control has its own size. The rect is the
                // top-right quarter, the area isInEditRegion tests.
                rect.set(canvas.getWidth() / 2, 0.0F, canvas.getWidth(), canvas.getHeight() / 2);
            }
            Bitmap bitmap = editIconBitmap;
            RectF iconRect = editIconRect;
            // When the bitmap could not be loaded, this check skips the icon and only the outline
            // remains.
            if (bitmap != null && iconRect != null) {
                // A null source rect scales the whole bitmap into the quarter.
                canvas.drawBitmap(bitmap, null, iconRect, null);
            }
        }
    }

    /**
     * In edit mode a touch becomes either a drag or an edit-icon tap. A down outside the top-right
     * quarter records the finger's offset and starts a drag, while a down inside it leaves the
     * offsets at -1, so the matching up or cancel reports onControlReleased. Outside edit mode the
     * event takes the normal ViewGroup path to the children.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every event is consumed in edit mode, including a null one, so children never see
        // touches while editing.
        if (isEditMode()) {
            if (event == null) {
                return true;
            }
            // in edit mode, hijack events
            int actionMasked = event.getActionMasked();
            // The nested checks sort the masked action into down, move, other pointer actions, and
            // finally up or cancel, which share the release code below.
            if (actionMasked != MotionEvent.ACTION_DOWN) {
                if (actionMasked != MotionEvent.ACTION_UP) {
                    if (actionMasked == MotionEvent.ACTION_MOVE) {
                        // Both offsets must be strictly positive, so a drag needs a down recorded
                        // outside the edit region. -1 marks that no drag is in progress.
                        if (downX > 0.0F && downY > 0.0F) {
                            // Screen-relative raw coordinates are used because the control itself
                            // moves during the drag, so coordinates relative to the view would
                            // shift with every relayout.
                            float rawX = event.getRawX();
                            float rawY = event.getRawY();
                            ViewParent parent = getParent();
                            MRatioLayout layout;
                            if (parent instanceof MRatioLayout) {
                                layout = (MRatioLayout) parent;
                            } else {
                                layout = null;
                            }
                            if (layout == null) {
                                // Without a ratio layout parent there is nothing to measure the
                                // move against, so the event goes to this view's own onTouchEvent.
                                return super.onTouchEvent(event);
                            }
                            int[] parentLocation = {0, 0};
                            // getLocationInWindow fills the array with the parent's left and top,
                            // which are subtracted so that the new fractions are measured from the
                            // parent's corner.
                            layout.getLocationInWindow(parentLocation);
                            // downX and downY hold the finger's offset inside the control, so the
                            // control's top-left corner follows the finger. Example: a parent at
                            // window x 0 that is 1000 px wide, with rawX 600 and downX 100, gives
                            // mx 0.5.
                            mx = (rawX - downX - parentLocation[0]) / layout.getWidth();
                            // Same formula for the vertical axis. Example: a parent at window y
                            // 100 and 1600 px high, with rawY 900 and downY 40, gives my (900 - 40
                            // - 100) / 1600 = 0.475.
                            my = (rawY - downY - parentLocation[1]) / layout.getHeight();
                            // Lays the control out at once so it follows the finger during the
                            // drag; the new fractions stay stored, so any later relayoutToParent
                            // keeps the control where it was dropped.
                            layoutToParent(layout.getWidth(), layout.getHeight());
                            // The listener is told only after the control has already been laid
                            // out at its new place.
                            EditModeListener listener = MControl.editModeListener;
                            if (listener == null) {
                                return true;
                            }
                            listener.onControlMoved(event);
                        }
                        // A move with no drag in progress, such as one after a down inside the
                        // icon quarter, is consumed and ignored, so tapping the icon never moves
                        // the control.
                        return true;
                    }
                    // Other actions, such as a second pointer going down, are swallowed without
                    // touching the drag state.
                    if (actionMasked != MotionEvent.ACTION_CANCEL) {
                        return true;
                    }
                }
                // A release counts as a tap on the edit icon only when the down landed in the edit
                // region and so left downX at -1. Ending a drag reports nothing here. A down
                // exactly at x 0 or y 0 is neither a drag nor a tap.
                if (downX < 0.0F || downY < 0.0F) {
                    EditModeListener listener = MControl.editModeListener;
                    if (listener != null) {
                        // The control passes itself, so one listener can tell which of many
                        // controls had its icon tapped.
                        listener.onControlReleased(this);
                    }
                }
                // Both offsets return to -1 on every up or cancel, which ends any drag.
                downY = -1.0F;
                downX = -1.0F;
            } else if (!isInEditRegion(event.getX(), event.getY())) {
                // Only ACTION_DOWN, the first pointer, enters this branch; a second finger arrives
                // as a different masked action and cannot restart or shift a drag in progress.
                downX = event.getX();
                downY = event.getY();
            }
            return true;
        }
        // Outside edit mode the normal ViewGroup dispatch runs, so children receive the touch and
        // the drag offsets are left as they are.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Returns the control's own id, kept apart from the standard View id; 0 until one is assigned.
     */
    public final int getId$core_release() {
        return controlId;
    }

    /**
     * get the fractional height of the current MControl within its parent ratio layout control
     */
    public final float getMHeight$core_release() {
        return mHeight;
    }

    /**
     * get the fractional width of the current MControl within its parent ratio layout control
     */
    public final float getMWidth$core_release() {
        return mWidth;
    }

    /**
     * get the top left fractional position X of the current MControl within its parent ratio layout control
     */
    public final float getMx$core_release() {
        return mx;
    }

    /**
     * get the top left fractional position Y of the current MControl within its parent ratio layout control
     */
    public final float getMy$core_release() {
        return my;
    }

    /**
     * False whenever the parent is not an MRatioLayout, including while detached.
     */
    public final boolean isEditMode() {
        ViewParent parent = getParent();
        MRatioLayout layout;
        if (parent instanceof MRatioLayout) {
            layout = (MRatioLayout) parent;
        } else {
            layout = null;
        }
        // Editing is read from the parent layout, so every control in one MRatioLayout enters and
        // leaves edit mode together.
        return layout == null ? false : layout.isEditing();
    }

    /**
     * Converts the fractions to pixels and lays this view out. Left and width are truncated
     * separately, so the pixel size does not change as the control moves. Example: a parent 1080
     * wide with mx 0.25 and mWidth 0.3 gives left 270 and right 270 + 324 = 594.
     */
    public void layoutToParent(int parentWidth, int parentHeight) {
        float width = parentWidth;
        float left = mx;
        float height = parentHeight;
        float top = my;
        // Top and height are truncated separately in the same way. Example: a parent 1920 high
        // with my 0.5 and mHeight 0.1 gives top 960 and bottom 960 + 192 = 1152.
        layout((int) (width * left), (int) (height * top), (int) (mWidth * width) + (int) (width * left),
                (int) (top * height) + (int) (height * mHeight));
    }

    /**
     * Does nothing unless the parent is an MRatioLayout.
     */
    public final void relayoutToParent() {
        // Uses the parent's current size, so before the parent has been measured its width and
        // height are 0 and the control is laid out with zero size at the origin.
        ViewParent parent = getParent();
        MRatioLayout layout;
        if (parent instanceof MRatioLayout) {
            layout = (MRatioLayout) parent;
        } else {
            layout = null;
        }
        if (layout != null) {
            layoutToParent(layout.getWidth(), layout.getHeight());
        }
    }

    /**
     * Sends a value in [-1, 1] of the given axis type to the output of the given device.
     */
    public final void sendAxisValue(int device, int type, float value) {
        // Device 0 takes only the absolute mouse types 14 to 17. Device 2 takes the joystick types
        // 2 to 17, and device 9 the gamepad types 1 to 12. Any other device or type is ignored.
        // The numbers are the ones registered in addAxisInputs.
        if (device != 0) {
            if (device != 2) {
                if (device == 9) {
                    switch (type) {
                        case 1:
                            // Triggers map -1..1 to 1..255. -1 gives 1, 0 gives 128, and 1 gives
                            // 255, whose byte form is -1.
                            gamepadOutput.setLeftTrigger((byte) (int) (value * 127 + 128));
                            return;
                        case 2:
                            // Same mapping as the left trigger. Example: 0.5 gives 63.5 + 128 =
                            // 191.5, truncated to 191, whose byte form is -65.
                            gamepadOutput.setRightTrigger((byte) (int) (value * 127 + 128));
                            return;
                        case 3:
                            // Sticks map -1..1 to -32767..32767. A value outside -1..1 wraps in
                            // the short cast: 1.5 gives 49150, stored as -16386.
                            gamepadOutput.setLeftThumbX((short) (int) (value * 32767));
                            return;
                        case 4:
                            // Y is negated for the plain entries (4 and 6) and left as is for the
                            // inverted ones (10 and 12). Example: 0.5 on type 4 sends -16383.
                            gamepadOutput.setLeftThumbY((short) (int) (-value * 32767));
                            return;
                        case 5:
                            // Right stick X uses the same scale as the left one. Example: -0.25
                            // gives -8191.75, which the int cast truncates toward zero to -8191.
                            gamepadOutput.setRightThumbX((short) (int) (value * 32767));
                            return;
                        case 6:
                            // Example: -1 on type 6 gives 32767, the top of the range, because Y
                            // is negated before scaling.
                            gamepadOutput.setRightThumbY((short) (int) (-value * 32767));
                            return;
                        case 7:
                            // Inverted triggers run the other way: -1 gives 255 and 1 gives 1.
                            gamepadOutput.setLeftTrigger((byte) (int) (-value * 127 + 128));
                            return;
                        case 8:
                            // Example: 0.5 on the inverted right trigger gives -63.5 + 128 = 64.5,
                            // truncated to 64.
                            gamepadOutput.setRightTrigger((byte) (int) (-value * 127 + 128));
                            return;
                        case 9:
                            // Inverted X negates before scaling, so 1 gives -32767 and -1 gives
                            // 32767.
                            gamepadOutput.setLeftThumbX((short) (int) (-value * 32767));
                            return;
                        case 10:
                            gamepadOutput.setLeftThumbY((short) (int) (value * 32767));
                            return;
                        case 11:
                            gamepadOutput.setRightThumbX((short) (int) (-value * 32767));
                            return;
                        case 12:
                            gamepadOutput.setRightThumbY((short) (int) (value * 32767));
                            return;
                        default:
                            // Gamepad types outside 1 to 12 return without touching the output.
                            return;
                    }
                }
            } else {
                switch (type) {
                    case 2:
                        // Types 8 to 13, 16 and 17 are the negated forms of 2 to 7, 14 and 15.
                        joystickOutput.setZ((short) (int) (value * 32767));
                        return;
                    case 3:
                        joystickOutput.setRz((short) (int) (value * 32767));
                        return;
                    case 4:
                        // Example: 0.5 on type 4 sets X to 16383. Unlike the gamepad sticks,
                        // joystick Y on type 5 is not negated, so the same value sets Y to 16383
                        // as well.
                        joystickOutput.setX((short) (int) (value * 32767));
                        return;
                    case 5:
                        joystickOutput.setY((short) (int) (value * 32767));
                        return;
                    case 6:
                        joystickOutput.setRx((short) (int) (value * 32767));
                        return;
                    case 7:
                        joystickOutput.setRy((short) (int) (value * 32767));
                        return;
                    case 8:
                        joystickOutput.setZ((short) (int) (-value * 32767));
                        return;
                    case 9:
                        joystickOutput.setRz((short) (int) (-value * 32767));
                        return;
                    case 10:
                        joystickOutput.setX((short) (int) (-value * 32767));
                        return;
                    case 11:
                        joystickOutput.setY((short) (int) (-value * 32767));
                        return;
                    case 12:
                        joystickOutput.setRx((short) (int) (-value * 32767));
                        return;
                    case 13:
                        joystickOutput.setRy((short) (int) (-value * 32767));
                        return;
                    case 14:
                        // Slider and dial share the -32767..32767 scale of the other joystick
                        // axes.
                        joystickOutput.setSlider((short) (int) (value * 32767));
                        return;
                    case 15:
                        joystickOutput.setDial((short) (int) (value * 32767));
                        return;
                    case 16:
                        joystickOutput.setSlider((short) (int) (-value * 32767));
                        return;
                    case 17:
                        joystickOutput.setDial((short) (int) (-value * 32767));
                        return;
                    default:
                        // Joystick types outside 2 to 17, type 1 included, change nothing.
                        return;
                }
            }
        } else {
            switch (type) {
                case 14:
                    // Absolute mouse maps -1..1 to 0..65535. Value 0 gives 32767 after truncation.
                    mouseOutput.setAbsoluteX((int) ((value + 1) / 2.0 * 65535));
                    return;
                case 15:
                    // Example: 0.5 gives 1.5 / 2 = 0.75, and 0.75 * 65535 = 49151.25 is stored as
                    // 49151.
                    mouseOutput.setAbsoluteY((int) ((value + 1) / 2.0 * 65535));
                    return;
                case 16:
                    // Inverted: -1 gives 65535 and 1 gives 0.
                    mouseOutput.setAbsoluteX((int) ((1 - value) / 2.0 * 65535));
                    return;
                case 17:
                    // Example: 0.5 on inverted Y gives 0.25 * 65535 = 16383.75, stored as 16383.
                    mouseOutput.setAbsoluteY((int) ((1 - value) / 2.0 * 65535));
                    return;
                default:
                    // Other types on device 0 change nothing.
                    return;
            }
        }
    }

    /**
     * Children are not positioned here; the control's own bounds come from layoutToParent.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {}

    /**
     * Dispatches the inputs in list order. When a press repeats one already pressed earlier in the
     * same list, a release for it is dispatched right before the repeat. Example: [A down, A down]
     * goes out as A down, A up, A down. A null list does nothing.
     */
    public final void mergeInputs(List<? extends DeviceAxis> inputs) {
        if (inputs == null) {
            return;
        }
        // pressed inputs, so that a repeated press releases the earlier one first
        ArrayList<DeviceAxis> finalInputs = new ArrayList<>();
        // Inputs are handled strictly in list order, and a delay input blocks inside dispatchInput
        // before the next one is even compared.
        for (DeviceAxis input : inputs) {
            DeviceAxis foundSameRet = null;
            for (DeviceAxis finalInput : finalInputs) {
                // A button matches on action and key code. Only presses are recorded, so only a
                // repeated press can match.
                if (finalInput instanceof ButtonInput && input instanceof ButtonInput) {
                    ButtonInput finalButton = (ButtonInput) finalInput;
                    int action = finalButton.getAction();
                    ButtonInput button = (ButtonInput) input;
                    if (action == button.getAction() && finalButton.getKeyCode() == button.getKeyCode()) {
                        // Action 1 is the release counterpart of the recorded press, which has
                        // action 0.
                        foundSameRet = new ButtonInput(1, button.getKeyCode());
                        break;
                    }
                }
                // An axis matches only with the same input type, action and index. The synthetic
                // release keeps that input type and index.
                if (!(finalInput instanceof AxisInput) || !(input instanceof AxisInput)
                        || finalInput.getInputType() != input.getInputType()) {
                    continue;
                }
                AxisInput finalAxis = (AxisInput) finalInput;
                int action = finalAxis.getAction();
                AxisInput axis = (AxisInput) input;
                if (action == axis.getAction() && finalAxis.getIndex() == axis.getIndex()) {
                    // Example: with AxisInput(1, 0, 3) already tracked, a second AxisInput(1, 0,
                    // 3) first sends AxisInput(1, 1, 3) and then itself.
                    foundSameRet = new AxisInput(input.getInputType(), 1, axis.getIndex());
                    break;
                }
            }
            // A matched input is not recorded a second time, and recorded entries are never
            // removed during the loop, so a release in between does not reset the tracking.
            if (foundSameRet != null) {
                dispatchInput(foundSameRet);
            } else if (input instanceof ButtonInput ? ((ButtonInput) input).getAction() == 0
                    : input instanceof AxisInput && input.getInputType() == 1 && ((AxisInput) input).getAction() == 0) {
                // Only button presses, and axis presses of input type 1, both with action 0, are
                // tracked. Everything else passes straight through.
                finalInputs.add(input);
            }
            // The input itself is always dispatched, after any synthetic release.
            dispatchInput(input);
        }
    }

    /**
     * Routes by device type: 0 mouse, 1 keys, 2 joystick, 3 consumer, 4 HID, 5 script, 7 delay, 9
     * gamepad. Any other type, such as 6 or 8, is dropped without error. So is any input whose
     * class does not fit its type.
     */
    public final void dispatchInput(DeviceAxis input) {
        try {
            int deviceType = input.getDeviceType();
            if (deviceType != 0) {
                if (deviceType != 1) {
                    if (deviceType != 2) {
                        if (deviceType != 3) {
                            if (deviceType != 4) {
                                if (deviceType != 5) {
                                    if (deviceType != 7) {
                                        // Type 9 needs a GamepadAxisInput, the class the gamepad
                                        // button picker builds for its button and trigger pairs.
                                        if (deviceType == 9 && input instanceof GamepadAxisInput) {
                                            gamepadOutput.sendInput((GamepadAxisInput) input);
                                        }
                                    } else if (input instanceof DelayInput) {
                                        // Blocks the calling thread for the duration in
                                        // milliseconds, so later inputs in the same list wait
                                        // behind it. A negative duration counts as 0.
                                        Thread.sleep(Math.max(0L, ((DelayInput) input).getDuration()));
                                    }
                                } else if (input instanceof ScriptInput) {
                                    // Script inputs go to the one ScriptOutput shared by every
                                    // control.
                                    scriptOutput.sendInput((ScriptInput) input);
                                }
                            } else if (input instanceof HidInput) {
                                // HID inputs, such as those built by the consumer and helper
                                // dialogs, go to the shared HidOutput when they report type 4.
                                hidOutput.sendInput((HidInput) input);
                            }
                        } else if (input instanceof ConsumerInput) {
                            consumerOutput.sendInput((ConsumerInput) input);
                        }
                    } else if (input instanceof AxisInput) {
                        joystickOutput.sendInput((AxisInput) input);
                    }
                } else if (input instanceof ButtonInput) {
                    // Type 1 button inputs go to the KeySender shared by every control.
                    keySender.sendInput((ButtonInput) input);
                }
            } else if (input instanceof MouseInput) {
                // Mouse button pairs from MouseInputDialog pass through here when they report
                // device type 0.
                mouseOutput.sendInput((MouseInput) input);
            }
        } catch (Throwable thrown) {
            // Any throwable leaves unchanged and undeclared, checked ones like
            // InterruptedException included.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Builds one input per slot from the parallel down and up lists, taking the up input wherever
     * the down one is NoInput. Extra entries in the longer list are ignored. Example: down
     * [NoInput, A down] with up [consumer 1, A up] sends consumer 1, then A down. Neither list may
     * be null.
     */
    public final void sendInputs(List<? extends DeviceAxis> downInputs, List<? extends DeviceAxis> upInputs) {
        // A new list is built, so the binding's own lists are only read and never changed while
        // sending.
        ArrayList<DeviceAxis> finalInputs = new ArrayList<>();
        int size;
        if (downInputs.size() <= upInputs.size()) {
            size = downInputs.size();
        } else {
            size = upInputs.size();
        }
        for (int i = 0; i < size; i++) {
            // Only a NoInput down defers to up. Example: a slot with a DelayInput down and a
            // NoInput up sends the delay, while a slot holding NoInput in both lists passes a
            // NoInput on.
            finalInputs.add(downInputs.get(i) instanceof NoInput ? upInputs.get(i) : downInputs.get(i));
        }
        // mergeInputs then adds releases for presses repeated among the chosen inputs and
        // dispatches everything in order.
        mergeInputs(finalInputs);
    }

    public void saveTo(File savePath, XmlSerializer xmlSerializer) throws IOException {
    }

    /**
     * Sets the id directly and leaves the parent layout's counter alone, unlike assignControlId.
     */
    public final void setId$core_release(int controlId) {
        this.controlId = controlId;
    }

    /**
     * set the fractional height of the current MControl within its parent ratio layout control
     */
    public final void setMHeight$core_release(float mHeight) {
        // The view keeps its old size until layoutToParent or relayoutToParent runs; the editor's
        // sliders call relayoutToParent right after each set.
        this.mHeight = mHeight;
    }

    /**
     * set the fractional width of the current MControl within its parent ratio layout control
     */
    public final void setMWidth$core_release(float mWidth) {
        this.mWidth = mWidth;
    }

    /**
     * set the top left fractional position X of the current MControl within its parent ratio layout control
     */
    public final void setMx$core_release(float mx) {
        // Like the size setters, this stores the fraction only; the control moves at the next
        // layout.
        this.mx = mx;
    }

    /**
     * set the top left fractional position Y of the current MControl within its parent ratio layout control
     */
    public final void setMy$core_release(float my) {
        this.my = my;
    }

    public void showEditor(FragmentManager fragmentManager) {
    }

    /**
     * Assign an ID for the current control, the ID will be automatically increased and assigned to the next control
     * @param mRatioLayout MRatioLayout that holds this current control
     */
    public final void assignControlId(MRatioLayout mRatioLayout) {
        // Takes the layout's current counter as this control's id and advances the counter by one,
        // so counter 5 gives id 5 and leaves 6. Each call takes a new id.
        mRatioLayout.setCurrentControlID((controlId = mRatioLayout.getCurrentControlID()) + 1);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, and the erased cast does nothing at
        // run time, so the original throwable propagates. The method never returns; its return
        // type only lets callers write throw.
        throw (T) thrown;
    }

    /**
     * Receives edit-mode events from every control. dispatchTouchEvent decides when the move and
     * release callbacks fire.
     */
    public interface EditModeListener {
        void onControlSelected(MControl control);

        void onControlReleased(MControl control);

        void onControlMoved(MotionEvent moveEvent);
    }

    /**
     * Down and up inputs are parallel lists: entry i of each belongs to the same binding, and the
     * editor keeps their lengths equal. A non-empty script opens the editor in script mode.
     */
    public interface ControlBinding {
        /**
         * The editor adds, replaces and removes entries in the returned lists directly, so they
         * must be modifiable and must be the binding's own lists rather than copies.
         */
        List<DeviceAxis> getDownInputs();

        String getScript();

        /**
         * Must keep the same length as the down list; the editor only ever changes both lists
         * together at the same index.
         */
        List<DeviceAxis> getUpInputs();

        void setScript(String script);
    }

    /**
     * Edits one MControl and its binding. The bind methods wire a view's sliders, text fields,
     * radios and list to the control and binding, the sync methods copy the control's fractions
     * into the sliders, and the nested dialogs produce the down/up pairs that the list stores.
     */
    public static class ControlEditorDialog extends AppCompatDialogFragment {
        public static final Companion Companion = new Companion();
        /**
         * Created by bindEditor; each call replaces it, and the list is refreshed through its own
         * notifyDataSetChanged.
         */
        private ButtonListAdapter buttonAdapter;
        /**
         * Null until setControl. The slider listeners and the sync methods skip every change to
         * the control while it is null.
         */
        private MControl control;
        /**
         * Searched by getAxisStringFromDeviceAndType; null until setAxisMap, in which case every
         * lookup gives null.
         */
        private Map<String, ? extends DeviceAxis> axisMap;
        /**
         * Ordered names whose positions are spinner positions; null until setAxisList, in which
         * case every lookup gives position 0.
         */
        private List<String> axisList;
        /**
         * Set by bindEditor and read by the list adapter's click handlers to turn a row view into
         * its position.
         */
        private RecyclerView recyclerView;

        /**
         * Acts only on a change to checked, so an uncheck event changes nothing and the visible
         * panel always follows the radio checked last.
         */
        private static final void onScriptRadioChecked(View view, CompoundButton button, boolean isChecked) {
            if (isChecked) {
                view.findViewById(ViewIds.recycler_list).setVisibility(View.GONE);
                view.findViewById(ViewIds.script).setVisibility(View.VISIBLE);
            }
        }

        /**
         * Mirror of onScriptRadioChecked: shows the input list and hides the script field.
         */
        private static final void onListRadioChecked(View view, CompoundButton button, boolean isChecked) {
            if (isChecked) {
                view.findViewById(ViewIds.recycler_list).setVisibility(View.VISIBLE);
                view.findViewById(ViewIds.script).setVisibility(View.GONE);
            }
        }

        protected final void setAxisMap(Map<String, ? extends DeviceAxis> axisMap) {
            this.axisMap = axisMap;
        }

        protected final void setAxisList(List<String> axisList) {
            this.axisList = axisList;
        }

        public final void setControl(MControl control) {
            this.control = control;
        }

        /**
         * Does nothing once the fragment has no activity.
         */
        public final void bindEditor(View view, ControlBinding mButton) {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            RadioButton listRadio = (RadioButton) view.findViewById(ViewIds.edit_radio_list);
            RadioButton scriptRadio = (RadioButton) view.findViewById(ViewIds.edit_radio_script);
            EditText scriptEdit = (EditText) view.findViewById(ViewIds.script);
            // Every edit is written back to the binding. That includes the setText below and
            // clearing the field, which stores an empty script.
            scriptEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    mButton.setScript(String.valueOf(s));
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            // The listeners are attached before a radio is checked, so the initial check already
            // decides whether the list or the script is visible.
            scriptRadio.setOnCheckedChangeListener((button, isChecked) -> onScriptRadioChecked(view, button, isChecked));
            listRadio.setOnCheckedChangeListener((button, isChecked) -> onListRadioChecked(view, button, isChecked));
            // Read once to choose the starting mode; afterwards the text watcher keeps the
            // binding's script up to date.
            CharSequence script = mButton.getScript();
            // A null or empty script starts in list mode.
            if (script == null || script.length() == 0) {
                // Checking the radio fires the listener set just above, which shows the list and
                // hides the script field.
                listRadio.setChecked(true);
            } else {
                scriptRadio.setChecked(true);
                String currentScript = mButton.getScript();
                if (currentScript != null) {
                    scriptEdit.setText(currentScript);
                }
            }
            RecyclerView list = (RecyclerView) view.findViewById(ViewIds.recycler_list);
            this.recyclerView = list;
            if (list != null) {
                // A vertical, non-reversed list: one row per down/up pair plus the add row at the
                // end.
                list.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
            }
            RecyclerView recyclerView = this.recyclerView;
            if (recyclerView != null) {
                recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
            }
            // A new adapter replaces any earlier one. Its rows read the binding's lists on every
            // bind, so edits made through it show after notifyDataSetChanged.
            ButtonListAdapter adapter = buttonAdapter = new ButtonListAdapter(mButton);
            RecyclerView recyclerView1 = this.recyclerView;
            if (recyclerView1 != null) {
                recyclerView1.setAdapter(adapter);
            }
        }

        /**
         * Links each position slider with its text field in both directions and with the control:
         * a drag writes the number into the field, typing moves the slider through
         * SliderTextWatcher, and every progress change stores progress / 100 and lays the control
         * out again.
         */
        public final void bindMoveSliders(View view) {
            SeekBar xSlider = (SeekBar) view.findViewById(ViewIds.xSlider);
            SeekBar ySlider = (SeekBar) view.findViewById(ViewIds.ySlider);
            // Progress 0..100 is the fraction in percent, so 25 sets 0.25.
            xSlider.setMax(100);
            ySlider.setMax(100);
            xSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // getView is null after the fragment's view is destroyed, and then a late
                    // progress change does nothing.
                    View rootView = ControlEditorDialog.this.getView();
                    if (rootView != null) {
                        ControlEditorDialog dialog = ControlEditorDialog.this;
                        // Only user drags rewrite the text field. A progress change coming from
                        // the text watcher arrives with fromUser false, so the text is not
                        // rewritten and the two cannot feed each other.
                        if (fromUser) {
                            ((EditText) rootView.findViewById(ViewIds.edit_left)).setText(String.valueOf(progress));
                        }
                        // Example: progress 40 stores mx 0.4, which in a 1080 px wide parent puts
                        // the left edge at 432.
                        MControl control = dialog.getControl();
                        if (control != null) {
                            control.setMx$core_release(progress / 100.0F);
                        }
                        MControl control1 = dialog.getControl();
                        if (control1 != null) {
                            // The control is laid out again on every change, so it moves live.
                            control1.relayoutToParent();
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            ((EditText) view.findViewById(ViewIds.edit_left)).addTextChangedListener(new SliderTextWatcher(xSlider));
            // The y slider follows the same pattern, writing into the edit_top field and my.
            ySlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (ControlEditorDialog.this.getView() != null) {
                        ControlEditorDialog dialog = ControlEditorDialog.this;
                        if (fromUser) {
                            ((EditText) view.findViewById(ViewIds.edit_top)).setText(String.valueOf(progress));
                        }
                        MControl control = dialog.getControl();
                        if (control != null) {
                            // Example: progress 75 stores my 0.75, so the control's top sits three
                            // quarters of the way down the parent.
                            control.setMy$core_release(progress / 100.0F);
                        }
                        MControl control1 = dialog.getControl();
                        if (control1 != null) {
                            control1.relayoutToParent();
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            ((EditText) view.findViewById(ViewIds.edit_top)).addTextChangedListener(new SliderTextWatcher(ySlider));
        }

        public final void bindSizeSliders(View view) {
            SeekBar widthSlider = (SeekBar) view.findViewById(ViewIds.widthSlider);
            SeekBar heightSlider = (SeekBar) view.findViewById(ViewIds.heightSlider);
            // Width and height use the same percent scale and text-to-slider sync as the position
            // sliders.
            widthSlider.setMax(100);
            heightSlider.setMax(100);
            widthSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (ControlEditorDialog.this.getView() != null) {
                        ControlEditorDialog dialog = ControlEditorDialog.this;
                        if (fromUser) {
                            ((EditText) view.findViewById(ViewIds.edit_width)).setText(String.valueOf(progress));
                        }
                        MControl control = dialog.getControl();
                        if (control != null) {
                            // Example: progress 30 stores mWidth 0.3, so a 1080 px wide parent
                            // makes the control 324 px wide.
                            control.setMWidth$core_release(progress / 100.0F);
                        }
                        MControl control1 = dialog.getControl();
                        if (control1 != null) {
                            control1.relayoutToParent();
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            ((EditText) view.findViewById(ViewIds.edit_width)).addTextChangedListener(new SliderTextWatcher(widthSlider));
            heightSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    View rootView = ControlEditorDialog.this.getView();
                    if (rootView != null) {
                        ControlEditorDialog dialog = ControlEditorDialog.this;
                        if (fromUser) {
                            ((EditText) rootView.findViewById(ViewIds.edit_height)).setText(String.valueOf(progress));
                        }
                        MControl control = dialog.getControl();
                        if (control != null) {
                            // Progress 0 stores a height of 0, which lays the control out with no
                            // height at all.
                            control.setMHeight$core_release(progress / 100.0F);
                        }
                        MControl control1 = dialog.getControl();
                        if (control1 != null) {
                            control1.relayoutToParent();
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            ((EditText) view.findViewById(ViewIds.edit_height)).addTextChangedListener(new SliderTextWatcher(heightSlider));
        }

        /**
         * Shows the control's fractions as whole percents, truncated, so 0.257 shows 25. If the
         * slider listeners are already bound and the view is attached, setProgress calls them, and
         * the control's fraction is overwritten with the truncated 0.25.
         */
        public final void syncPositionSliders(View view) {
            MControl control = this.control;
            if (control != null) {
                SeekBar xSlider = (SeekBar) view.findViewById(ViewIds.xSlider);
                SeekBar ySlider = (SeekBar) view.findViewById(ViewIds.ySlider);
                EditText leftEdit = (EditText) view.findViewById(ViewIds.edit_left);
                EditText topEdit = (EditText) view.findViewById(ViewIds.edit_top);
                float mx = control.getMx$core_release();
                float percent = 100;
                int left = (int) (mx * percent);
                // The slider is set before the text. If the watcher is bound, re-parsing the text
                // gives the same whole number, so the slider stays where it is.
                xSlider.setProgress(left);
                leftEdit.setText(String.valueOf(left));
                // Example: my 0.999 shows 99, because the cast truncates instead of rounding.
                int top = (int) (control.getMy$core_release() * percent);
                ySlider.setProgress(top);
                topEdit.setText(String.valueOf(top));
            }
        }

        /**
         * Same truncation, and the same effect on already bound listeners, as syncPositionSliders.
         */
        public final void syncSizeSliders(View view) {
            MControl control = this.control;
            if (control != null) {
                SeekBar widthSlider = (SeekBar) view.findViewById(ViewIds.widthSlider);
                SeekBar heightSlider = (SeekBar) view.findViewById(ViewIds.heightSlider);
                EditText widthEdit = (EditText) view.findViewById(ViewIds.edit_width);
                EditText heightEdit = (EditText) view.findViewById(ViewIds.edit_height);
                float mWidth = control.getMWidth$core_release();
                float percent = 100;
                // Example: mWidth 0.1 shows 10, and when the listener is bound it stores 0.1 back.
                int width = (int) (mWidth * percent);
                widthSlider.setProgress(width);
                widthEdit.setText(String.valueOf(width));
                int height = (int) (control.getMHeight$core_release() * percent);
                heightSlider.setProgress(height);
                heightEdit.setText(String.valueOf(height));
            }
        }

        /**
         * The unchecked cast hands out the stored map as a DeviceAxis map; that holds only if the
         * map given to setAxisMap has DeviceAxis values.
         */
        @SuppressWarnings("unchecked")
        protected final Map<String, DeviceAxis> getAxisMap() {
            return (Map<String, DeviceAxis>) axisMap;
        }

        /**
         * Returns the first name, in the map's iteration order, whose entry has this device type
         * and input type. Returns null when nothing matches or no map is set.
         */
        public final String getAxisStringFromDeviceAndType(int deviceType, int inputType) {
            Map<String, ? extends DeviceAxis> axisMap = this.axisMap;
            String axisString = null;
            if (axisMap != null) {
                for (Map.Entry<String, ? extends DeviceAxis> entry : axisMap.entrySet()) {
                    DeviceAxis axisInput = entry.getValue();
                    // Matching on both numbers turns a stored input back into its spinner name.
                    // Example: device 2 with type 4 finds the name addAxisInputs registered for
                    // the joystick X axis.
                    if (axisInput.getDeviceType() == deviceType && axisInput.getInputType() == inputType) {
                        axisString = entry.getKey();
                        break;
                    }
                }
            }
            // Every lookup is logged at error level with tag ds, misses included, where the name
            // appears as null.
            Log.e("ds", "getAxisStringFromDeviceAndType " + deviceType + ", " + inputType + ", " + axisString);
            return axisString;
        }

        protected final List<String> getAxisList() {
            return axisList;
        }

        public final RecyclerView getRecyclerView() {
            return recyclerView;
        }

        public final MControl getControl() {
            return control;
        }

        /**
         * Gives the index of the first equal entry. A name not in the list gives the list's size,
         * one past the last index, and a missing list gives 0. axisString must not be null while
         * the list has entries.
         */
        public final int getSpinnerPositionFromAxisString(String axisString) {
            List<String> axisList = this.axisList;
            int position = 0;
            if (axisList != null) {
                Iterator<String> iterator = axisList.iterator();
                // Counts the entries before the first match; the loop stops right after next()
                // returns the match, so position is not incremented for it. Example: [a, b, c]
                // with b gives 1, and with z gives 3.
                while (iterator.hasNext() && !axisString.equals(iterator.next())) {
                    position++;
                }
            }
            // Logged at error level with tag ds, like the reverse lookup above.
            Log.e("ds", "getSpinnerPositionFromAxisString " + axisString + ", " + position);
            return position;
        }

        // keeps a slider in step with the number typed into its text field
        private static final class SliderTextWatcher implements TextWatcher {
            /**
             * Each watcher drives exactly one slider; bindMoveSliders and bindSizeSliders create
             * one per text field.
             */
            private final SeekBar seekBar;

            SliderTextWatcher(SeekBar seekBar) {
                this.seekBar = seekBar;
            }

            @Override
            public void afterTextChanged(Editable s) {
                int progress;
                try {
                    // Empty or non-numeric text counts as 0, and the value is clamped to the
                    // slider's 0..100: 150 gives 100 and -3 gives 0. The text itself is left as
                    // typed.
                    progress = Integer.parseInt(String.valueOf(s));
                } catch (NumberFormatException e) {
                    progress = 0;
                }
                // Example: typing 42 moves the slider to 42, and the slider's listener then stores
                // 0.42 in the control.
                seekBar.setProgress(Math.max(0, Math.min(100, progress)));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        }

        /**
         * Spinner adapter over axis names that disables an entry while one of the given spinners
         * already selects it; the last entry follows its own rule in isEnabled.
         */
        public static final class AxisSpinnerAdapter extends BaseAdapter {
            private Context context;
            private List<String> axisStrings;
            /**
             * Spinners whose current selections decide which entries are disabled; may be null.
             */
            private List<? extends Spinner> spinners;

            public AxisSpinnerAdapter(Context context, List<String> axisesStringList, List<? extends Spinner> spinners) {
                super();
                this.context = context;
                this.axisStrings = axisesStringList;
                this.spinners = spinners;
            }

            @Override
            public int getCount() {
                // Every name is a row, including the last one, which isEnabled handles on its own.
                return axisStrings.size();
            }

            @Override
            public Object getItem(int position) {
                // Selection works by position only; items carry no object and no id.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0L;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null) {
                    // A recycled view is reused as it is; only its text and enabled state are
                    // reset below, so both must be set on every call.
                    view = LayoutInflater.from(context).inflate(LayoutIds.item_spinner_layout, null);
                }
                TextView text = (TextView) view.findViewById(ViewIds.spinner_text);
                text.setText(axisStrings.get(position));
                // Disabled entries are drawn in the disabled state.
                text.setEnabled(isEnabled(position));
                return view;
            }

            /**
             * An entry other than the last is disabled while any listed spinner has it selected,
             * so one axis cannot be picked twice. With no spinner list, every other entry is
             * enabled and the last one is disabled, because selectedEverywhere stays true.
             */
            @Override
            public boolean isEnabled(int position) {
                List<? extends Spinner> spinners = this.spinners;
                boolean notSelectedElsewhere = true;
                boolean selectedEverywhere = true;
                if (spinners != null) {
                    for (Spinner spinner : spinners) {
                        // Both flags compare each spinner's selection with this position. Example:
                        // spinners at 2 and 5 make notSelectedElsewhere false for position 2,
                        // while selectedEverywhere is false for every position because the two
                        // selections differ.
                        notSelectedElsewhere &= spinner.getSelectedItemPosition() != position;
                        selectedEverywhere &= spinner.getSelectedItemPosition() == position;
                    }
                }
                // the last entry is "off"; it is disabled only when every spinner already selects it
                boolean isLast = position == getCount() - 1;
                // Example with 10 entries and spinners at 3 and 9: position 3 is disabled, the
                // last position 9 stays enabled because not every spinner selects it, and all
                // other positions are enabled.
                return (!isLast || !selectedEverywhere) && (isLast || notSelectedElsewhere);
            }
        }

        /**
         * Shows one row per down/up pair, plus a final add row at index size.
         */
        public final class ButtonListAdapter extends RecyclerView.Adapter<ButtonListAdapter.ButtonItemHolder> {
            /**
             * Read on every bind and click, so the rows always show the binding's current lists.
             */
            private ControlBinding inputsProvider;

            public ButtonListAdapter(ControlBinding inputsProvider) {
                super();
                this.inputsProvider = inputsProvider;
            }

            /**
             * Removes the pair at the clicked row from both lists and refreshes the whole list.
             */
            private void onDeleteClick(View view) {
                // The delete button's tag holds its row view, set in onCreateViewHolder, so the
                // row position can be found.
                Object tag = view.getTag();
                View itemView;
                if (tag instanceof View) {
                    itemView = (View) tag;
                } else {
                    itemView = null;
                }
                if (itemView == null) {
                    return;
                }
                Integer position = null;
                RecyclerView recyclerView = ControlEditorDialog.this.getRecyclerView();
                if (recyclerView != null) {
                    position = recyclerView.getChildAdapterPosition(itemView);
                }
                // NO_POSITION means the row has no adapter position right now, such as during a
                // removal; such clicks are ignored.
                if (position == null || position == RecyclerView.NO_POSITION) {
                    return;
                }
                int index = position;
                ControlBinding provider = getInputsProvider();
                if (provider == null) {
                    return;
                }
                List<DeviceAxis> downInputs = provider.getDownInputs();
                ControlBinding provider1 = getInputsProvider();
                if (provider1 == null) {
                    return;
                }
                List<DeviceAxis> upInputs = provider1.getUpInputs();
                // The add row has no pair, so a delete on it does nothing. Otherwise both lists
                // lose the same index, which keeps them parallel.
                if (index < downInputs.size()) {
                    downInputs.remove(index);
                    upInputs.remove(index);
                    // A full refresh rebinds every row, and the add row moves up by one.
                    notifyDataSetChanged();
                }
            }

            /**
             * Opens the input source chooser for the clicked row; the add row works the same way,
             * because its index equals the list size.
             */
            private void onItemClick(View view) {
                RecyclerView recyclerView = ControlEditorDialog.this.getRecyclerView();
                Integer position;
                if (recyclerView == null) {
                    position = null;
                } else {
                    position = recyclerView.getChildAdapterPosition(view);
                }
                if (position == null || position == RecyclerView.NO_POSITION) {
                    return;
                }
                // The index is fixed at click time, and the selector's result lands at that index.
                int index = position;
                // The listener keeps index and this adapter, so the chosen pair reaches this
                // binding even after the chooser hands off to another picker dialog.
                DialogFragment fragment = InputDevicesSelectorDialog.Companion.newInstance(
                        new InputDevicesSelectorDialog.InputsListener() {
                            @Override
                            public void onInputsSelected(DeviceAxis downInput, DeviceAxis upInput) {
                                ControlBinding provider = getInputsProvider();
                                if (provider == null) {
                                    return;
                                }
                                List<DeviceAxis> downInputs = provider.getDownInputs();
                                ControlBinding provider1 = getInputsProvider();
                                if (provider1 == null) {
                                    return;
                                }
                                List<DeviceAxis> upInputs = provider1.getUpInputs();
                                // The add row appends a new pair; any other row replaces its pair
                                // in both lists.
                                if (index == downInputs.size()) {
                                    // Appending to both lists keeps them the same length, and
                                    // after the refresh the add row sits one position lower.
                                    downInputs.add(downInput);
                                    upInputs.add(upInput);
                                } else {
                                    downInputs.set(index, downInput);
                                    upInputs.set(index, upInput);
                                }
                                notifyDataSetChanged();
                            }
                        });
                // Null once the fragment is detached, and then no chooser opens.
                FragmentManager fragmentManager = ControlEditorDialog.this.getFragmentManager();
                if (fragmentManager != null) {
                    fragment.show(fragmentManager, "input_devices_selector_dlg");
                }
            }

            public final ControlBinding getInputsProvider() {
                return inputsProvider;
            }

            @Override
            public void onBindViewHolder(ButtonItemHolder holder, int position) {
                ControlBinding provider = this.inputsProvider;
                // The row at index size is the add row.
                if (provider != null && provider.getDownInputs().size() == position) {
                    // INVISIBLE keeps the hidden view's space in the row's layout, unlike GONE.
                    holder.getKeyStrokeItem().setVisibility(View.INVISIBLE);
                    holder.getAddButton().setVisibility(View.VISIBLE);
                } else {
                    holder.getKeyStrokeItem().setVisibility(View.VISIBLE);
                    holder.getAddButton().setVisibility(View.INVISIBLE);
                    ControlBinding provider1 = this.inputsProvider;
                    DeviceAxis input;
                    if (provider1 == null) {
                        input = null;
                    } else {
                        input = provider1.getDownInputs().get(position);
                    }
                    // A binding whose down input is NoInput is labelled with its up input, which
                    // is the one sendInputs uses.
                    if (input instanceof NoInput) {
                        ControlBinding provider2 = this.inputsProvider;
                        input = provider2 != null ? provider2.getUpInputs().get(position) : null;
                    }
                    // String.valueOf shows the input's toString, or the text null when no input is
                    // found.
                    holder.getKeyStroke().setText(String.valueOf(input));
                }
            }

            @Override
            public ButtonItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Inflated with the parent for its layout parameters but not attached, as
                // RecyclerView requires.
                View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.button_list_item, parent, false);
                View deleteButton = view.findViewById(ViewIds.deleteKeyStroke);
                deleteButton.setTag(view);
                deleteButton.setOnClickListener(this::onDeleteClick);
                view.setOnClickListener(this::onItemClick);
                return new ButtonItemHolder(view);
            }

            @Override
            public int getItemCount() {
                ControlBinding provider = this.inputsProvider;
                int count;
                if (provider == null) {
                    // No provider gives -1 + 1 = 0 rows. Otherwise the extra row is the add row.
                    count = -1;
                } else {
                    count = provider.getDownInputs().size();
                }
                count++;
                return count;
            }

            /**
             * Looks up the three views once, so each bind only changes text and visibility.
             */
            public final class ButtonItemHolder extends RecyclerView.ViewHolder {
                private ImageView addButton;
                private View keyStrokeItem;
                private TextView keyStroke;

                public ButtonItemHolder(View itemView) {
                    super(itemView);
                    addButton = (ImageView) itemView.findViewById(ViewIds.add);
                    keyStrokeItem = itemView.findViewById(ViewIds.keyStrokeItem);
                    keyStroke = (TextView) itemView.findViewById(ViewIds.keyStroke);
                }

                public final ImageView getAddButton() {
                    return addButton;
                }

                public final TextView getKeyStroke() {
                    return keyStroke;
                }

                public final View getKeyStrokeItem() {
                    return keyStrokeItem;
                }
            }
        }

        /**
         * input stays null unless OK is pressed, so cancel or back yields no binding.
         */
        private static final class DelayInputDialog extends Dialog {
            private DeviceAxis input;

            /**
             * Builds its content in the constructor, so the dialog is ready once created; showing
             * it is left to the caller.
             */
            public DelayInputDialog(Context context, int themeResId) {
                super(context, themeResId);
                // layout_inflater is the name of Context.LAYOUT_INFLATER_SERVICE. Without an
                // inflater, or if inflation returns null, the dialog has no content.
                Object systemService = context.getSystemService("layout_inflater");
                LayoutInflater inflater;
                if (systemService instanceof LayoutInflater) {
                    inflater = (LayoutInflater) systemService;
                } else {
                    inflater = null;
                }
                if (inflater != null) {
                    View view = inflater.inflate(LayoutIds.dialog_delay_input, null);
                    if (view != null) {
                        DelayInputDialog dialog = this;
                        // Both handlers get the dialog; OK also gets the content view so it can
                        // read the duration field.
                        view.findViewById(ViewIds.button_ok).setOnClickListener(v -> onOkClick(dialog, view, v));
                        view.findViewById(ViewIds.button_cancel).setOnClickListener(v -> onCancelClick(dialog, v));
                        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
                        addContentView(view, new WindowManager.LayoutParams(-1, -2));
                    }
                }
            }

            private static final void onOkClick(DelayInputDialog dialog, View dialogView, View view) {
                // Empty or non-numeric text gives 0. Any value toLongOrNull accepts is kept,
                // including a negative one.
                Long duration = StringsKt.toLongOrNull(
                        ((EditText) dialogView.findViewById(ViewIds.et_duration)).getText().toString());
                // Example: text 250 gives DelayInput(250), which dispatchInput later turns into a
                // 250 ms sleep; text 2.5 or a blank field gives 0.
                dialog.setInput(new DelayInput(duration == null ? 0L : duration.longValue()));
                // Dismissing fires the dismiss listener set by InputDevicesSelectorDialog, which
                // then reads input.
                dialog.dismiss();
            }

            private static final void onCancelClick(DelayInputDialog dialog, View view) {
                // Cancel dismisses as well, so the same listener runs and finds input still null.
                dialog.dismiss();
            }

            public final DeviceAxis getInput() {
                return input;
            }

            public final void setInput(DeviceAxis input) {
                this.input = input;
            }
        }

        /**
         * Both inputs stay null unless a button is pressed. Each button gives a down/up pair that
         * differ only in the second argument: 0 for down, 1 for up.
         */
        private static final class MouseInputDialog extends Dialog {
            private DeviceAxis downInput;
            private DeviceAxis upInput;

            public MouseInputDialog(Context context, int themeResId) {
                super(context, themeResId);
                Object systemService = context.getSystemService("layout_inflater");
                LayoutInflater inflater;
                if (systemService instanceof LayoutInflater) {
                    inflater = (LayoutInflater) systemService;
                } else {
                    inflater = null;
                }
                if (inflater != null) {
                    View view = inflater.inflate(LayoutIds.dialog_mouse_input, null);
                    if (view != null) {
                        MouseInputDialog dialog = this;
                        // Each of the three buttons fills both inputs and dismisses, which hands
                        // the pair to the dismiss listener.
                        view.findViewById(ViewIds.left_click).setOnClickListener(v -> onLeftClick(dialog, v));
                        view.findViewById(ViewIds.right_click).setOnClickListener(v -> onRightClick(dialog, v));
                        view.findViewById(ViewIds.middle_click).setOnClickListener(v -> onMiddleClick(dialog, v));
                        addContentView(view, new WindowManager.LayoutParams(-1, -2));
                    }
                }
            }

            private static final void onLeftClick(MouseInputDialog dialog, View view) {
                // The three buttons differ only in the third argument: 0 for left, 1 for right and
                // 2 for middle.
                dialog.downInput = new MouseInput(0, 0, 0);
                dialog.upInput = new MouseInput(0, 1, 0);
                dialog.dismiss();
            }

            private static final void onRightClick(MouseInputDialog dialog, View view) {
                dialog.downInput = new MouseInput(0, 0, 1);
                dialog.upInput = new MouseInput(0, 1, 1);
                dialog.dismiss();
            }

            private static final void onMiddleClick(MouseInputDialog dialog, View view) {
                dialog.downInput = new MouseInput(0, 0, 2);
                dialog.upInput = new MouseInput(0, 1, 2);
                dialog.dismiss();
            }

            public final DeviceAxis getDownInput() {
                return downInput;
            }

            public final DeviceAxis getUpInput() {
                return upInput;
            }
        }

        /**
         * Entries with a NoInput down act only through their up input in sendInputs. The HID
         * entries pair a down value with an up input of zeros.
         */
        private static final class HelperKeyInputDialog extends Dialog {
            private DeviceAxis downInput;
            private DeviceAxis upInput;

            public HelperKeyInputDialog(Context context, int themeResId) {
                super(context, themeResId);
                Object systemService = context.getSystemService("layout_inflater");
                LayoutInflater inflater;
                if (systemService instanceof LayoutInflater) {
                    inflater = (LayoutInflater) systemService;
                } else {
                    inflater = null;
                }
                if (inflater != null) {
                    View view = inflater.inflate(LayoutIds.dialog_helper_key_input, null);
                    if (view != null) {
                        HelperKeyInputDialog dialog = this;
                        // Twelve buttons, each wired to a handler that fills the pair and
                        // dismisses.
                        view.findViewById(ViewIds.helper_consumer_1).setOnClickListener(v -> onConsumer1Click(dialog, v));
                        view.findViewById(ViewIds.helper_consumer_2).setOnClickListener(v -> onConsumer2Click(dialog, v));
                        view.findViewById(ViewIds.helper_consumer_3).setOnClickListener(v -> onConsumer3Click(dialog, v));
                        view.findViewById(ViewIds.helper_hid_first_128).setOnClickListener(v -> onHidFirst128Click(dialog, v));
                        view.findViewById(ViewIds.helper_hid_second_1).setOnClickListener(v -> onHidSecond1Click(dialog, v));
                        view.findViewById(ViewIds.helper_consumer_6).setOnClickListener(v -> onConsumer6Click(dialog, v));
                        view.findViewById(ViewIds.helper_consumer_11).setOnClickListener(v -> onConsumer11Click(dialog, v));
                        view.findViewById(ViewIds.helper_consumer_12).setOnClickListener(v -> onConsumer12Click(dialog, v));
                        view.findViewById(ViewIds.helper_consumer_4).setOnClickListener(v -> onConsumer4Click(dialog, v));
                        view.findViewById(ViewIds.helper_consumer_10).setOnClickListener(v -> onConsumer10Click(dialog, v));
                        view.findViewById(ViewIds.helper_consumer_9).setOnClickListener(v -> onConsumer9Click(dialog, v));
                        view.findViewById(ViewIds.helper_consumer_13).setOnClickListener(v -> onConsumer13Click(dialog, v));
                        addContentView(view, new WindowManager.LayoutParams(-1, -2));
                    }
                }
            }

            private static final void onConsumer1Click(HelperKeyInputDialog dialog, View view) {
                // Example: a binding holding only this pair makes sendInputs produce the single
                // input ConsumerInput(1).
                dialog.downInput = new NoInput();
                dialog.upInput = new ConsumerInput(1);
                dialog.dismiss();
            }

            private static final void onConsumer2Click(HelperKeyInputDialog dialog, View view) {
                dialog.downInput = new NoInput();
                dialog.upInput = new ConsumerInput(2);
                dialog.dismiss();
            }

            private static final void onConsumer9Click(HelperKeyInputDialog dialog, View view) {
                dialog.downInput = new NoInput();
                dialog.upInput = new ConsumerInput(9);
                dialog.dismiss();
            }

            private static final void onConsumer13Click(HelperKeyInputDialog dialog, View view) {
                dialog.downInput = new NoInput();
                dialog.upInput = new ConsumerInput(13);
                dialog.dismiss();
            }

            private static final void onConsumer3Click(HelperKeyInputDialog dialog, View view) {
                dialog.downInput = new NoInput();
                dialog.upInput = new ConsumerInput(3);
                dialog.dismiss();
            }

            private static final void onHidFirst128Click(HelperKeyInputDialog dialog, View view) {
                // Down carries 128 in the first field, and up sets both fields to 0.
                dialog.downInput = new HidInput(128, 0);
                dialog.upInput = new HidInput(0, 0);
                dialog.dismiss();
            }

            private static final void onHidSecond1Click(HelperKeyInputDialog dialog, View view) {
                // Same shape, with 1 in the second field instead.
                dialog.downInput = new HidInput(0, 1);
                dialog.upInput = new HidInput(0, 0);
                dialog.dismiss();
            }

            private static final void onConsumer6Click(HelperKeyInputDialog dialog, View view) {
                dialog.downInput = new NoInput();
                dialog.upInput = new ConsumerInput(6);
                dialog.dismiss();
            }

            private static final void onConsumer11Click(HelperKeyInputDialog dialog, View view) {
                dialog.downInput = new NoInput();
                dialog.upInput = new ConsumerInput(11);
                dialog.dismiss();
            }

            private static final void onConsumer12Click(HelperKeyInputDialog dialog, View view) {
                dialog.downInput = new NoInput();
                dialog.upInput = new ConsumerInput(12);
                dialog.dismiss();
            }

            private static final void onConsumer4Click(HelperKeyInputDialog dialog, View view) {
                dialog.downInput = new NoInput();
                dialog.upInput = new ConsumerInput(4);
                dialog.dismiss();
            }

            private static final void onConsumer10Click(HelperKeyInputDialog dialog, View view) {
                dialog.downInput = new NoInput();
                dialog.upInput = new ConsumerInput(10);
                dialog.dismiss();
            }

            public final DeviceAxis getDownInput() {
                return downInput;
            }

            public final DeviceAxis getUpInput() {
                return upInput;
            }
        }

        /**
         * Each HID entry sets a single power-of-two value in one of the two fields and pairs it
         * with an up input of zeros. Both inputs stay null unless a button is pressed.
         */
        private static final class ConsumerInputDialog extends Dialog {
            private DeviceAxis downInput;
            private DeviceAxis upInput;

            public ConsumerInputDialog(Context context, int themeResId) {
                super(context, themeResId);
                Object systemService = context.getSystemService("layout_inflater");
                LayoutInflater inflater;
                if (systemService instanceof LayoutInflater) {
                    inflater = (LayoutInflater) systemService;
                } else {
                    inflater = null;
                }
                if (inflater != null) {
                    View view = inflater.inflate(LayoutIds.dialog_consumer_input, null);
                    if (view != null) {
                        ConsumerInputDialog dialog = this;
                        // Fifteen buttons: seven put a value in the first field, seven in the
                        // second, and one gives a consumer code.
                        view.findViewById(ViewIds.consumer_hid_first_1).setOnClickListener(v -> onFirst1Click(dialog, v));
                        view.findViewById(ViewIds.consumer_hid_first_2).setOnClickListener(v -> onFirst2Click(dialog, v));
                        view.findViewById(ViewIds.consumer_hid_first_4).setOnClickListener(v -> onFirst4Click(dialog, v));
                        view.findViewById(ViewIds.consumer_hid_first_8).setOnClickListener(v -> onFirst8Click(dialog, v));
                        view.findViewById(ViewIds.consumer_hid_first_16).setOnClickListener(v -> onFirst16Click(dialog, v));
                        view.findViewById(ViewIds.consumer_hid_first_32).setOnClickListener(v -> onFirst32Click(dialog, v));
                        view.findViewById(ViewIds.consumer_hid_first_64).setOnClickListener(v -> onFirst64Click(dialog, v));
                        view.findViewById(ViewIds.consumer_code_8).setOnClickListener(v -> onConsumer8Click(dialog, v));
                        view.findViewById(ViewIds.consumer_hid_second_2).setOnClickListener(v -> onSecond2Click(dialog, v));
                        view.findViewById(ViewIds.consumer_hid_second_4).setOnClickListener(v -> onSecond4Click(dialog, v));
                        view.findViewById(ViewIds.consumer_hid_second_8).setOnClickListener(v -> onSecond8Click(dialog, v));
                        view.findViewById(ViewIds.consumer_hid_second_16).setOnClickListener(v -> onSecond16Click(dialog, v));
                        view.findViewById(ViewIds.consumer_hid_second_32).setOnClickListener(v -> onSecond32Click(dialog, v));
                        view.findViewById(ViewIds.consumer_hid_second_64).setOnClickListener(v -> onSecond64Click(dialog, v));
                        view.findViewById(ViewIds.consumer_hid_second_128).setOnClickListener(v -> onSecond128Click(dialog, v));
                        addContentView(view, new WindowManager.LayoutParams(-1, -2));
                    }
                }
            }

            private static final void onFirst16Click(ConsumerInputDialog dialog, View view) {
                dialog.downInput = new HidInput(16, 0);
                dialog.upInput = new HidInput(0, 0);
                dialog.dismiss();
            }

            private static final void onFirst32Click(ConsumerInputDialog dialog, View view) {
                dialog.downInput = new HidInput(32, 0);
                dialog.upInput = new HidInput(0, 0);
                dialog.dismiss();
            }

            private static final void onFirst64Click(ConsumerInputDialog dialog, View view) {
                dialog.downInput = new HidInput(64, 0);
                dialog.upInput = new HidInput(0, 0);
                dialog.dismiss();
            }

            private static final void onConsumer8Click(ConsumerInputDialog dialog, View view) {
                // The only non-HID entry here, built like the consumer entries of
                // HelperKeyInputDialog.
                dialog.downInput = new NoInput();
                dialog.upInput = new ConsumerInput(8);
                dialog.dismiss();
            }

            private static final void onSecond2Click(ConsumerInputDialog dialog, View view) {
                dialog.downInput = new HidInput(0, 2);
                dialog.upInput = new HidInput(0, 0);
                dialog.dismiss();
            }

            private static final void onSecond4Click(ConsumerInputDialog dialog, View view) {
                dialog.downInput = new HidInput(0, 4);
                dialog.upInput = new HidInput(0, 0);
                dialog.dismiss();
            }

            private static final void onFirst1Click(ConsumerInputDialog dialog, View view) {
                dialog.downInput = new HidInput(1, 0);
                dialog.upInput = new HidInput(0, 0);
                dialog.dismiss();
            }

            private static final void onFirst2Click(ConsumerInputDialog dialog, View view) {
                dialog.downInput = new HidInput(2, 0);
                dialog.upInput = new HidInput(0, 0);
                dialog.dismiss();
            }

            private static final void onSecond8Click(ConsumerInputDialog dialog, View view) {
                dialog.downInput = new HidInput(0, 8);
                dialog.upInput = new HidInput(0, 0);
                dialog.dismiss();
            }

            private static final void onSecond16Click(ConsumerInputDialog dialog, View view) {
                dialog.downInput = new HidInput(0, 16);
                dialog.upInput = new HidInput(0, 0);
                dialog.dismiss();
            }

            private static final void onSecond32Click(ConsumerInputDialog dialog, View view) {
                dialog.downInput = new HidInput(0, 32);
                dialog.upInput = new HidInput(0, 0);
                dialog.dismiss();
            }

            private static final void onSecond64Click(ConsumerInputDialog dialog, View view) {
                dialog.downInput = new HidInput(0, 64);
                dialog.upInput = new HidInput(0, 0);
                dialog.dismiss();
            }

            private static final void onSecond128Click(ConsumerInputDialog dialog, View view) {
                dialog.downInput = new HidInput(0, 128);
                dialog.upInput = new HidInput(0, 0);
                dialog.dismiss();
            }

            private static final void onFirst4Click(ConsumerInputDialog dialog, View view) {
                dialog.downInput = new HidInput(4, 0);
                dialog.upInput = new HidInput(0, 0);
                dialog.dismiss();
            }

            private static final void onFirst8Click(ConsumerInputDialog dialog, View view) {
                dialog.downInput = new HidInput(8, 0);
                dialog.upInput = new HidInput(0, 0);
                dialog.dismiss();
            }

            public final DeviceAxis getDownInput() {
                return downInput;
            }

            public final DeviceAxis getUpInput() {
                return upInput;
            }
        }

        /**
         * Picker for 17 gamepad buttons, shown as a three-column grid.
         */
        public static final class X360ControllerButtonsInputGetterDialog extends DialogFragment {
            public static final X360ControllerButtonsInputGetterDialog.Companion Companion =
                    new X360ControllerButtonsInputGetterDialog.Companion();
            /**
             * Set by newInstance and read on each click; while it is null, clicks send nothing but
             * still close the dialog.
             */
            private InputDevicesSelectorDialog.InputsListener inputsListener;
            /**
             * Set in onViewCreated and read by the adapter through accessRecyclerView to find a
             * clicked row's position.
             */
            private RecyclerView recyclerView;

            public static final RecyclerView accessRecyclerView(X360ControllerButtonsInputGetterDialog dialog) {
                return dialog.recyclerView;
            }

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                // Uses the same layout as GamePadButtonsInputGetterDialog.
                return inflater.inflate(LayoutIds.dialog_xb360_buttons_selectors, container, false);
            }

            @Override
            public void onViewCreated(View view, Bundle savedInstanceState) {
                super.onViewCreated(view, savedInstanceState);
                this.recyclerView = (RecyclerView) view.findViewById(ViewIds.recycler_view_button_selector);
                // Three columns: the 17 buttons fill five full rows and two cells of a sixth.
                StaggeredGridLayoutManager layoutManager =
                        new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
                RecyclerView recyclerView = this.recyclerView;
                if (recyclerView != null) {
                    recyclerView.setLayoutManager(layoutManager);
                }
                RecyclerView recyclerView1 = this.recyclerView;
                if (recyclerView1 != null) {
                    recyclerView1.setAdapter(new Xbox360ButtonAdapter());
                }
            }

            public final InputDevicesSelectorDialog.InputsListener getInputsListener() {
                return inputsListener;
            }

            public final void setInputsListener(InputDevicesSelectorDialog.InputsListener inputsListener) {
                this.inputsListener = inputsListener;
            }

            /**
             * Acts as the click listener of every button it creates; onClick maps the row to the
             * pair it sends.
             */
            public final class Xbox360ButtonAdapter extends RecyclerView.Adapter<Xbox360ButtonAdapter.Xbox360ButtonHolder>
                    implements View.OnClickListener {
                public Xbox360ButtonAdapter() {
                    super();
                }

                /**
                 * Labels follow position. The order must match the position switch in onClick and
                 * the count of 17.
                 */
                @Override
                public void onBindViewHolder(Xbox360ButtonHolder holder, int position) {
                    Button button;
                    String label;
                    switch (position) {
                        case 0:
                            button = holder.getButton();
                            label = "A";
                            break;
                        case 1:
                            button = holder.getButton();
                            label = "B";
                            break;
                        case 2:
                            button = holder.getButton();
                            label = "X";
                            break;
                        case 3:
                            button = holder.getButton();
                            label = "Y";
                            break;
                        case 4:
                            button = holder.getButton();
                            label = "LB";
                            break;
                        case 5:
                            button = holder.getButton();
                            label = "RB";
                            break;
                        case 6:
                            button = holder.getButton();
                            label = "LT";
                            break;
                        case 7:
                            button = holder.getButton();
                            label = "RT";
                            break;
                        case 8:
                            button = holder.getButton();
                            label = "Back";
                            break;
                        case 9:
                            button = holder.getButton();
                            label = "Start";
                            break;
                        case 10:
                            button = holder.getButton();
                            label = "Left Stick";
                            break;
                        case 11:
                            button = holder.getButton();
                            label = "Right Stick";
                            break;
                        case 12:
                            button = holder.getButton();
                            label = "UP";
                            break;
                        case 13:
                            button = holder.getButton();
                            label = "Down";
                            break;
                        case 14:
                            button = holder.getButton();
                            label = "Left";
                            break;
                        case 15:
                            button = holder.getButton();
                            label = "Right";
                            break;
                        case 16:
                            button = holder.getButton();
                            label = "Home";
                            break;
                        default:
                            // Positions past 16 are never bound, since getItemCount returns 17;
                            // this path sets no label.
                            return;
                    }
                    button.setText(label);
                }

                @Override
                public Xbox360ButtonHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View view = LayoutInflater.from(parent.getContext())
                            .inflate(LayoutIds.item_button_selector_layout, parent, false);
                    return new Xbox360ButtonHolder(view);
                }

                @Override
                public int getItemCount() {
                    return 17;
                }

                @Override
                public void onClick(View view) {
                    // The button's tag holds its row view, set in Xbox360ButtonHolder, so the
                    // adapter position can be found.
                    Object tag = view.getTag();
                    Integer position = null;
                    View itemView;
                    if (tag instanceof View) {
                        itemView = (View) tag;
                    } else {
                        itemView = null;
                    }
                    if (itemView == null) {
                        return;
                    }
                    RecyclerView recyclerView =
                            X360ControllerButtonsInputGetterDialog.accessRecyclerView(X360ControllerButtonsInputGetterDialog.this);
                    if (recyclerView != null) {
                        position = recyclerView.getChildAdapterPosition(itemView);
                    }
                    // list position to XInput button bit; the triggers are sent as axes instead
                    int buttonIndex;
                    // No recycler view gives -1, which sends nothing; the dialog still closes.
                    int listPosition = position == null ? -1 : position;
                    switch (listPosition) {
                        case 0:
                            // Example: row 0, labelled A, sends button index 12 as a down and up
                            // pair.
                            buttonIndex = 12;
                            break;
                        case 1:
                            buttonIndex = 13;
                            break;
                        case 2:
                            buttonIndex = 14;
                            break;
                        case 3:
                            buttonIndex = 15;
                            break;
                        case 4:
                            buttonIndex = 8;
                            break;
                        case 5:
                            buttonIndex = 9;
                            break;
                        case 6: {
                            InputDevicesSelectorDialog.InputsListener listener =
                                    X360ControllerButtonsInputGetterDialog.this.getInputsListener();
                            if (listener != null) {
                                // The left trigger row sends GamepadAxisInput(1, -1) down and
                                // GamepadAxisInput(1, 0) up; the two differ only in the second
                                // argument.
                                listener.onInputsSelected(new GamepadAxisInput(1, -1), new GamepadAxisInput(1, 0));
                            }
                            buttonIndex = -1;
                            break;
                        }
                        case 7: {
                            InputDevicesSelectorDialog.InputsListener listener =
                                    X360ControllerButtonsInputGetterDialog.this.getInputsListener();
                            if (listener != null) {
                                // The right trigger row is the same with 2 in place of 1.
                                listener.onInputsSelected(new GamepadAxisInput(2, -1), new GamepadAxisInput(2, 0));
                            }
                            buttonIndex = -1;
                            break;
                        }
                        case 8:
                            // Rows 8 and 9 map to 5 and 4, so list order and index order differ;
                            // this switch alone defines the mapping.
                            buttonIndex = 5;
                            break;
                        case 9:
                            buttonIndex = 4;
                            break;
                        case 10:
                            buttonIndex = 6;
                            break;
                        case 11:
                            buttonIndex = 7;
                            break;
                        case 12:
                            buttonIndex = 0;
                            break;
                        case 13:
                            buttonIndex = 1;
                            break;
                        case 14:
                            buttonIndex = 2;
                            break;
                        case 15:
                            buttonIndex = 3;
                            break;
                        case 16:
                            buttonIndex = 10;
                            break;
                        default:
                            buttonIndex = -1;
                            break;
                    }
                    // The trigger rows set -1 above, so only button rows send a press/release pair
                    // here.
                    if (buttonIndex >= 0) {
                        InputDevicesSelectorDialog.InputsListener listener =
                                X360ControllerButtonsInputGetterDialog.this.getInputsListener();
                        if (listener != null) {
                            // Example: row 12, labelled UP, sends GamepadAxisInput(0, 0, 0) down
                            // and GamepadAxisInput(0, 1, 0) up.
                            listener.onInputsSelected(new GamepadAxisInput(0, 0, buttonIndex),
                                    new GamepadAxisInput(0, 1, buttonIndex));
                        }
                    }
                    // Closes on every click, whether or not anything was sent.
                    X360ControllerButtonsInputGetterDialog.this.dismiss();
                }

                public final class Xbox360ButtonHolder extends RecyclerView.ViewHolder {
                    private Button button;

                    public Xbox360ButtonHolder(View itemView) {
                        super(itemView);
                        // Each holder ties its button to the row view and to the adapter's
                        // onClick.
                        button = (Button) itemView.findViewById(ViewIds.button);
                        button.setTag(itemView);
                        button.setOnClickListener(Xbox360ButtonAdapter.this);
                    }

                    public final Button getButton() {
                        return button;
                    }
                }
            }

            public static final class Companion {
                private Companion() {}

                /**
                 * Builds the dialog with an empty arguments bundle and the CustomDialog style; the
                 * listener is kept only in a field.
                 */
                public final X360ControllerButtonsInputGetterDialog newInstance(
                        InputDevicesSelectorDialog.InputsListener getOnInputsSelectedListener) {
                    Bundle args = new Bundle();
                    X360ControllerButtonsInputGetterDialog dialog = new X360ControllerButtonsInputGetterDialog();
                    dialog.setArguments(args);
                    // Style 0 is DialogFragment.STYLE_NORMAL, combined with the CustomDialog
                    // theme.
                    dialog.setStyle(0, StyleIds.CustomDialog);
                    dialog.setInputsListener(getOnInputsSelectedListener);
                    return dialog;
                }
            }
        }

        /**
         * Picker for 32 numbered buttons and four POV directions, shown in the same three-column
         * layout as the other button picker.
         */
        public static final class GamePadButtonsInputGetterDialog extends DialogFragment {
            public static final GamePadButtonsInputGetterDialog.Companion Companion =
                    new GamePadButtonsInputGetterDialog.Companion();
            private InputDevicesSelectorDialog.InputsListener inputsListener;
            private RecyclerView recyclerView;
            private GamepadButtonAdapter adapter;

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                return inflater.inflate(LayoutIds.dialog_xb360_buttons_selectors, container, false);
            }

            @Override
            public void onViewCreated(View view, Bundle savedInstanceState) {
                super.onViewCreated(view, savedInstanceState);
                this.recyclerView = (RecyclerView) view.findViewById(ViewIds.recycler_view_button_selector);
                StaggeredGridLayoutManager layoutManager =
                        new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
                RecyclerView recyclerView = this.recyclerView;
                if (recyclerView != null) {
                    recyclerView.setLayoutManager(layoutManager);
                }
                GamepadButtonAdapter buttonAdapter = adapter = new GamepadButtonAdapter();
                RecyclerView recyclerView1 = this.recyclerView;
                if (recyclerView1 != null) {
                    recyclerView1.setAdapter(buttonAdapter);
                }
            }

            public final InputDevicesSelectorDialog.InputsListener getInputsListener() {
                return inputsListener;
            }

            public final RecyclerView getRecyclerView() {
                return recyclerView;
            }

            public final void setInputsListener(InputDevicesSelectorDialog.InputsListener inputsListener) {
                this.inputsListener = inputsListener;
            }

            /**
             * 36 rows: buttons 0 to 31, then four POV directions at 32 to 35. Labels, count and
             * onClick must all use the same positions.
             */
            public final class GamepadButtonAdapter extends RecyclerView.Adapter<GamepadButtonAdapter.GamepadButtonHolder>
                    implements View.OnClickListener {
                public GamepadButtonAdapter() {
                    super();
                }

                @Override
                public void onBindViewHolder(GamepadButtonHolder holder, int position) {
                    Button button;
                    String label;
                    // Positions 0 to 31 are labelled with their own number.
                    if (position < 32) {
                        button = holder.getButton();
                        label = String.valueOf(position);
                    } else {
                        switch (position) {
                            case 32:
                                button = holder.getButton();
                                label = "POV UP";
                                break;
                            case 33:
                                button = holder.getButton();
                                label = "POV Down";
                                break;
                            case 34:
                                button = holder.getButton();
                                label = "POV Left";
                                break;
                            case 35:
                                button = holder.getButton();
                                label = "POV Right";
                                break;
                            default:
                                return;
                        }
                    }
                    button.setText(label);
                }

                @Override
                public GamepadButtonHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View view = LayoutInflater.from(parent.getContext())
                            .inflate(LayoutIds.item_button_selector_layout, parent, false);
                    return new GamepadButtonHolder(view);
                }

                @Override
                public int getItemCount() {
                    return 36;
                }

                @Override
                public void onClick(View view) {
                    Object tag = view.getTag();
                    Integer position = null;
                    View itemView;
                    if (tag instanceof View) {
                        itemView = (View) tag;
                    } else {
                        itemView = null;
                    }
                    if (itemView == null) {
                        return;
                    }
                    RecyclerView recyclerView = GamePadButtonsInputGetterDialog.this.getRecyclerView();
                    if (recyclerView != null) {
                        position = recyclerView.getChildAdapterPosition(itemView);
                    }
                    // A missing position returns before dismiss, so nothing is sent and the dialog
                    // stays open.
                    if (position == null) {
                        return;
                    }
                    // Numbered rows use their position as the button index. Example: row 7 sends
                    // AxisInput(1, 0, 7) down and AxisInput(1, 1, 7) up.
                    int buttonIndex = position;
                    int povCode = -1;
                    if (buttonIndex >= 32) {
                        switch (buttonIndex) {
                            case 32:
                                buttonIndex = -1;
                                // POV rows clear the button index, so only the POV branch below
                                // can run.
                                povCode = 1;
                                break;
                            case 33:
                                buttonIndex = -1;
                                povCode = 129;
                                break;
                            case 34:
                                buttonIndex = -1;
                                povCode = 193;
                                break;
                            case 35:
                                buttonIndex = -1;
                                povCode = 65;
                                break;
                            default:
                                buttonIndex = -1;
                                break;
                        }
                    }
                    if (buttonIndex >= 0) {
                        InputDevicesSelectorDialog.InputsListener listener = GamePadButtonsInputGetterDialog.this.getInputsListener();
                        if (listener != null) {
                            // Numbered buttons use input type 1, with action 0 for down and 1 for
                            // up. These are the axis presses mergeInputs tracks.
                            listener.onInputsSelected(new AxisInput(1, 0, buttonIndex), new AxisInput(1, 1, buttonIndex));
                        }
                    } else if (povCode > 0) {
                        InputDevicesSelectorDialog.InputsListener listener = GamePadButtonsInputGetterDialog.this.getInputsListener();
                        if (listener != null) {
                            // POV rows send their code on down and 0 on up.
                            listener.onInputsSelected(new AxisInput(0, povCode), new AxisInput(0, 0));
                        }
                    }
                    // Also reached when getChildAdapterPosition returned NO_POSITION, -1: that
                    // passes the null check, sends nothing, and still closes the dialog.
                    GamePadButtonsInputGetterDialog.this.dismiss();
                }

                public final class GamepadButtonHolder extends RecyclerView.ViewHolder {
                    private Button button;

                    public GamepadButtonHolder(View itemView) {
                        super(itemView);
                        button = (Button) itemView.findViewById(ViewIds.button);
                        button.setTag(itemView);
                        button.setOnClickListener(GamepadButtonAdapter.this);
                    }

                    public final Button getButton() {
                        return button;
                    }
                }
            }

            public static final class Companion {
                private Companion() {}

                public final GamePadButtonsInputGetterDialog newInstance(
                        InputDevicesSelectorDialog.InputsListener getOnInputsSelectedListener) {
                    Bundle args = new Bundle();
                    GamePadButtonsInputGetterDialog dialog = new GamePadButtonsInputGetterDialog();
                    dialog.setArguments(args);
                    dialog.setStyle(0, StyleIds.CustomDialog);
                    dialog.setInputsListener(getOnInputsSelectedListener);
                    return dialog;
                }
            }
        }

        /**
         * Picks an axis and a value with a slider. axisType starts at 4 and axisValue at 0.
         */
        public static final class AxisInputGetterDialog extends DialogFragment {
            public static final AxisInputGetterDialog.Companion Companion = new AxisInputGetterDialog.Companion();
            /**
             * Last value picked with thumb 1, in -1..1; stays 0 until that thumb moves.
             */
            private float axisValue;
            private InputDevicesSelectorDialog.InputsListener inputsListener;
            /**
             * Filled by addAxisInputs in onCreateView; spinner positions index axisNames, and each
             * name finds its entry here.
             */
            private Map<String, DeviceAxis> axisMap = new HashMap<>();
            private List<String> axisNames = new ArrayList<>();
            /**
             * Input type of the selected spinner entry; onOkClick builds both inputs from it.
             */
            private int axisType = 4;

            private static final void onOkClick(AxisInputGetterDialog dialog, View view) {
                // The listener is called after dismiss, with the values read from this fragment's
                // fields.
                dialog.dismiss();
                MControl.Companion companion = MControl.Companion;
                // Example: type 4 with value 0.5 gives down 16383 and up 0. Type 2 with 0.5 gives
                // the same.
                int downValue = MControl.Companion.accessComputeAxisValue(companion, dialog.getAxisType(), dialog.getAxisValue());
                AxisInput input = new AxisInput(dialog.getAxisType(), downValue);
                // The up input uses value 0, which computeAxisValue turns into 0 for every type,
                // so the release always carries 0.
                int upValue = MControl.Companion.accessComputeAxisValue(companion, dialog.getAxisType(), 0.0F);
                AxisInput input1 = new AxisInput(dialog.getAxisType(), upValue);
                InputDevicesSelectorDialog.InputsListener listener = dialog.getInputsListener();
                if (listener != null) {
                    listener.onInputsSelected(input, input1);
                }
            }

            private static final void onCancelClick(AxisInputGetterDialog dialog, View view) {
                dialog.dismiss();
            }

            public static final float accessToAxisValue(AxisInputGetterDialog dialog, int value) {
                return dialog.toAxisValue(value);
            }

            // maps a 0..100 slider value to -1..1
            private final float toAxisValue(int value) {
                // Example: 75 gives 0.5 and 0 gives -1.
                return (value - 50.0F) / 50;
            }

            public final void setAxisValue(float axisValue) {
                this.axisValue = axisValue;
            }

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                Context context = getContext();
                // Without a context the lists stay empty, and the spinner then has no entries.
                if (context != null) {
                    // Relative mouse axes are left out of this list.
                    ControlEditorDialog.Companion.addAxisInputs(context, getAxisMap(), getAxisNames(), false);
                }
                return inflater.inflate(LayoutIds.dialog_axis_input, container, false);
            }

            public final void setInputsListener(InputDevicesSelectorDialog.InputsListener inputsListener) {
                this.inputsListener = inputsListener;
            }

            public final void setAxisType(int axisType) {
                this.axisType = axisType;
            }

            @Override
            public void onViewCreated(View view, Bundle savedInstanceState) {
                super.onViewCreated(view, savedInstanceState);
                // Shows the current value as text whenever thumb 1 moves.
                TextView selectedText = (TextView) view.findViewById(ViewIds.textView_axis_input_selected);
                Spinner spinner = (Spinner) view.findViewById(ViewIds.spn_axis_input);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                        // The position indexes axisNames, the same list the adapter shows, so the
                        // name matches the entry picked.
                        String axisName = AxisInputGetterDialog.this.getAxisNames().get(position);
                        DeviceAxis axisInput = AxisInputGetterDialog.this.getAxisMap().get(axisName);
                        // A name missing from the map falls back to type 4.
                        AxisInputGetterDialog.this.setAxisType(axisInput == null ? 4 : axisInput.getInputType());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                // Without an activity no adapter is set and the spinner stays empty.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // No spinner list is passed, so the adapter disables only the last entry, off.
                    spinner.setAdapter(new ControlEditorDialog.AxisSpinnerAdapter(activity, getAxisNames(), null));
                }
                MultiSlider slider = (MultiSlider) view.findViewById(ViewIds.controller_input_slider);
                slider.g(0).i(true);
                slider.g(2).i(true);
                slider.setOnThumbValueChangeListener(new MultiSlider.b_2() {
                    @Override
                    public void a(MultiSlider multiSlider, MultiSlider.c_2 thumb, int thumbIndex) {
                    }

                    @Override
                    public void b(MultiSlider multiSlider, MultiSlider.c_2 thumb, int thumbIndex) {
                    }

                    @Override
                    public void c(MultiSlider multiSlider, MultiSlider.c_2 thumb, int thumbIndex, int value) {
                        // Only thumb 1 carries the value; moves of the other thumbs are ignored.
                        if (thumbIndex == 1) {
                            AxisInputGetterDialog dialog = AxisInputGetterDialog.this;
                            // The value passes through toAxisValue. Example: 25 stores and shows
                            // -0.5.
                            dialog.setAxisValue(AxisInputGetterDialog.accessToAxisValue(dialog, value));
                            selectedText.setText(String.valueOf(AxisInputGetterDialog.this.getAxisValue()));
                        }
                    }
                });
                AxisInputGetterDialog dialog = this;
                // Both buttons dismiss; only OK builds a pair and forwards it.
                view.findViewById(ViewIds.button_ok).setOnClickListener(v -> onOkClick(dialog, v));
                view.findViewById(ViewIds.button_cancel).setOnClickListener(v -> onCancelClick(dialog, v));
            }

            public final Map<String, DeviceAxis> getAxisMap() {
                return axisMap;
            }

            public final float getAxisValue() {
                return axisValue;
            }

            public final List<String> getAxisNames() {
                return axisNames;
            }

            public final InputDevicesSelectorDialog.InputsListener getInputsListener() {
                return inputsListener;
            }

            public final int getAxisType() {
                return axisType;
            }

            public static final class Companion {
                private Companion() {}

                /**
                 * Same construction as the other pickers; axisType and axisValue start at their
                 * field defaults.
                 */
                public final AxisInputGetterDialog newInstance(InputDevicesSelectorDialog.InputsListener getInputsListener) {
                    Bundle args = new Bundle();
                    AxisInputGetterDialog dialog = new AxisInputGetterDialog();
                    dialog.setArguments(args);
                    dialog.setStyle(0, StyleIds.CustomDialog);
                    dialog.setInputsListener(getInputsListener);
                    return dialog;
                }
            }
        }

        /**
         * Lists eleven input sources. The positions in onItemClick must match the order of the
         * list built in onViewCreated.
         */
        public static final class InputDevicesSelectorDialog extends DialogFragment {
            public static final InputDevicesSelectorDialog.Companion Companion = new InputDevicesSelectorDialog.Companion();
            /**
             * Passed on to whichever picker is opened, so every picker reports to the same
             * listener.
             */
            private InputsListener inputsListener;

            /**
             * The mouse, camera, consumer and helper handlers forward nothing unless both inputs
             * were set. Closing those dialogs without a choice therefore leaves the binding
             * unchanged.
             */
            private static final void onMouseDialogDismissed(ControlEditorDialog.MouseInputDialog mouseInputDialog,
                    InputDevicesSelectorDialog dialog, DialogInterface dialogInterface) {
                DeviceAxis downInput = mouseInputDialog.getDownInput();
                if (downInput == null) {
                    return;
                }
                DeviceAxis upInput = mouseInputDialog.getUpInput();
                if (upInput == null) {
                    return;
                }
                InputsListener listener = dialog.getInputsListener();
                if (listener != null) {
                    listener.onInputsSelected(downInput, upInput);
                }
            }

            private static final void onCameraDialogDismissed(CameraSelectorDialog cameraDialog,
                    InputDevicesSelectorDialog dialog, DialogInterface dialogInterface) {
                // Same rule for the camera selector, whose pair is read from its own getters.
                DeviceAxis downInput = cameraDialog.getDownInput();
                if (downInput == null) {
                    return;
                }
                DeviceAxis upInput = cameraDialog.getUpInput();
                if (upInput == null) {
                    return;
                }
                InputsListener listener = dialog.getInputsListener();
                if (listener != null) {
                    listener.onInputsSelected(downInput, upInput);
                }
            }

            private static final void onConsumerDialogDismissed(ControlEditorDialog.ConsumerInputDialog consumerInputGetterDialog,
                    InputDevicesSelectorDialog dialog, DialogInterface dialogInterface) {
                DeviceAxis downInput = consumerInputGetterDialog.getDownInput();
                if (downInput == null) {
                    return;
                }
                DeviceAxis upInput = consumerInputGetterDialog.getUpInput();
                if (upInput == null) {
                    return;
                }
                InputsListener listener = dialog.getInputsListener();
                if (listener != null) {
                    listener.onInputsSelected(downInput, upInput);
                }
            }

            private static final void onHelperDialogDismissed(ControlEditorDialog.HelperKeyInputDialog helperInputGetterDialog,
                    InputDevicesSelectorDialog dialog, DialogInterface dialogInterface) {
                DeviceAxis downInput = helperInputGetterDialog.getDownInput();
                if (downInput == null) {
                    return;
                }
                DeviceAxis upInput = helperInputGetterDialog.getUpInput();
                if (upInput == null) {
                    return;
                }
                InputsListener listener = dialog.getInputsListener();
                if (listener != null) {
                    listener.onInputsSelected(downInput, upInput);
                }
            }

            private static final void onDelayDialogDismissed(ControlEditorDialog.DelayInputDialog delayInputDialog,
                    InputDevicesSelectorDialog dialog, DialogInterface dialogInterface) {
                // A dismiss without OK leaves the input null and forwards nothing.
                DeviceAxis input = delayInputDialog.getInput();
                if (input == null) {
                    return;
                }
                InputsListener listener = dialog.getInputsListener();
                if (listener != null) {
                    // A delay has no release, so NoInput fills the up slot.
                    listener.onInputsSelected(input, new NoInput());
                }
            }

            /**
             * Positions 0 to 2 open a follow-up fragment dialog through the parent fragment
             * manager, and only while this fragment is still added. Positions 3 to 5 start a
             * keyboard activity for a result and keep this dialog open until onActivityResult.
             * Positions 6 to 10 close this dialog and open a plain dialog on the activity, whose
             * dismiss listener forwards the result to this dialog's listener.
             */
            private static final void onItemClick(InputDevicesSelectorDialog dialog, AdapterView<?> parent, View view,
                    int position, long id) {
                Intent intent;
                DialogFragment fragment;
                FragmentManager fragmentManager;
                String tag;
                switch (position) {
                    case 0:
                        dialog.dismiss();
                        // getParentFragmentManager needs the fragment to still be added, so the
                        // picker opens only then.
                        if (dialog.isAdded()) {
                            // The picker gets this dialog's listener rather than the dialog, so it
                            // can report after this chooser is gone.
                            fragment = X360ControllerButtonsInputGetterDialog.Companion.newInstance(dialog.getInputsListener());
                            fragmentManager = dialog.getParentFragmentManager();
                            tag = "x360ctl_btn_input_getter_dlg";
                            break;
                        }
                        return;
                    case 1:
                        dialog.dismiss();
                        if (dialog.isAdded()) {
                            fragment = GamePadButtonsInputGetterDialog.Companion.newInstance(dialog.getInputsListener());
                            fragmentManager = dialog.getParentFragmentManager();
                            tag = "gp_btn_input_getter_dlg";
                            break;
                        }
                        return;
                    case 2:
                        dialog.dismiss();
                        if (dialog.isAdded()) {
                            fragment = AxisInputGetterDialog.Companion.newInstance(dialog.getInputsListener());
                            fragmentManager = dialog.getParentFragmentManager();
                            tag = "axis_input_getter_dlg";
                            break;
                        }
                        return;
                    case 3: {
                        intent = new Intent(dialog.getActivity(), TypewriterKeyboard.class);
                        // Request code 0 is the only one onActivityResult accepts.
                        intent.putExtra("forResult", true);
                        // Started from this fragment, so the result comes back to its
                        // onActivityResult with request code 0.
                        dialog.startActivityForResult(intent, 0);
                        return;
                    }
                    case 4: {
                        intent = new Intent(dialog.getActivity(), FunctionKeys.class);
                        intent.putExtra("forResult", true);
                        dialog.startActivityForResult(intent, 0);
                        return;
                    }
                    case 5: {
                        intent = new Intent(dialog.getActivity(), NumericKeypad.class);
                        intent.putExtra("forResult", true);
                        dialog.startActivityForResult(intent, 0);
                        return;
                    }
                    case 6: {
                        // Closes the chooser first; the mouse dialog belongs to the activity, not
                        // to this fragment.
                        dialog.dismiss();
                        FragmentActivity activity = dialog.getActivity();
                        if (activity == null) {
                            return;
                        }
                        ControlEditorDialog.MouseInputDialog mouseInputDialog =
                                new ControlEditorDialog.MouseInputDialog(activity, StyleIds.CustomDialog);
                        // The dismiss listener runs on every dismissal, whether a button was
                        // pressed or the dialog was cancelled.
                        mouseInputDialog.setOnDismissListener(di -> onMouseDialogDismissed(mouseInputDialog, dialog, di));
                        mouseInputDialog.show();
                        return;
                    }
                    case 7: {
                        dialog.dismiss();
                        FragmentActivity activity = dialog.getActivity();
                        if (activity == null) {
                            return;
                        }
                        CameraSelectorDialog cameraDialog = new CameraSelectorDialog(activity, StyleIds.CustomDialog, true);
                        // Its getters are read only on dismiss, after the user has picked or
                        // closed the selector.
                        cameraDialog.setOnDismissListener(di -> onCameraDialogDismissed(cameraDialog, dialog, di));
                        cameraDialog.show();
                        return;
                    }
                    case 8: {
                        dialog.dismiss();
                        FragmentActivity activity = dialog.getActivity();
                        if (activity == null) {
                            return;
                        }
                        ControlEditorDialog.ConsumerInputDialog consumerInputDialog =
                                new ControlEditorDialog.ConsumerInputDialog(activity, StyleIds.CustomDialog);
                        consumerInputDialog.setOnDismissListener(di -> onConsumerDialogDismissed(consumerInputDialog, dialog, di));
                        consumerInputDialog.show();
                        return;
                    }
                    case 9: {
                        dialog.dismiss();
                        FragmentActivity activity = dialog.getActivity();
                        if (activity == null) {
                            return;
                        }
                        ControlEditorDialog.HelperKeyInputDialog helperKeyInputDialog =
                                new ControlEditorDialog.HelperKeyInputDialog(activity, StyleIds.CustomDialog);
                        helperKeyInputDialog.setOnDismissListener(di -> onHelperDialogDismissed(helperKeyInputDialog, dialog, di));
                        helperKeyInputDialog.show();
                        return;
                    }
                    case 10: {
                        dialog.dismiss();
                        FragmentActivity activity = dialog.getActivity();
                        if (activity == null) {
                            return;
                        }
                        ControlEditorDialog.DelayInputDialog delayInputDialog =
                                new ControlEditorDialog.DelayInputDialog(activity, StyleIds.CustomDialog);
                        delayInputDialog.setOnDismissListener(di -> onDelayDialogDismissed(delayInputDialog, dialog, di));
                        delayInputDialog.show();
                        return;
                    }
                    default:
                        return;
                }
                // Reached only from cases 0 to 2, each of which sets fragment, manager and tag
                // before breaking.
                fragment.show(fragmentManager, tag);
            }

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                return inflater.inflate(LayoutIds.dialog_input_devices_selector, container, false);
            }

            public final void setInputsListener(InputsListener inputsListener) {
                this.inputsListener = inputsListener;
            }

            @Override
            public void onViewCreated(View view, Bundle savedInstanceState) {
                super.onViewCreated(view, savedInstanceState);
                ListView listView = (ListView) view.findViewById(ViewIds.controller_input_list);
                InputDevicesSelectorDialog dialog = this;
                listView.setOnItemClickListener((parent, itemView, position, id) -> onItemClick(dialog, parent, itemView, position, id));
                // Each row is a one-entry map read by SimpleAdapter under the key text.
                List<Map<String, String>> list = new ArrayList<>();
                Map<String, String> map = new HashMap<>();
                // Row 0: the gamepad button picker.
                map.put("text", getResources().getString(StringIds.x360_controller));
                list.add(map);
                Map<String, String> map1 = new HashMap<>();
                // Row 1: numbered buttons and POV directions.
                map1.put("text", getResources().getString(StringIds.ms_title_joystick));
                list.add(map1);
                Map<String, String> map2 = new HashMap<>();
                // Row 2: the axis picker.
                map2.put("text", getResources().getString(StringIds.axis));
                list.add(map2);
                Map<String, String> map3 = new HashMap<>();
                // Rows 3 to 5 start keyboard activities for a result.
                map3.put("text", getResources().getString(StringIds.kb_typewriter));
                list.add(map3);
                Map<String, String> map4 = new HashMap<>();
                map4.put("text", getResources().getString(StringIds.kb_function));
                list.add(map4);
                Map<String, String> map5 = new HashMap<>();
                map5.put("text", getResources().getString(StringIds.kb_numeric));
                list.add(map5);
                Map<String, String> map6 = new HashMap<>();
                // Rows 6 to 10 open plain dialogs on the activity.
                map6.put("text", getResources().getString(StringIds.mouse));
                list.add(map6);
                Map<String, String> map7 = new HashMap<>();
                map7.put("text", getResources().getString(StringIds.camera_uvc));
                list.add(map7);
                Map<String, String> map8 = new HashMap<>();
                map8.put("text", getResources().getString(StringIds.media_web_browser));
                list.add(map8);
                Map<String, String> map9 = new HashMap<>();
                map9.put("text", getResources().getString(StringIds.quick_launch_power));
                list.add(map9);
                Map<String, String> map10 = new HashMap<>();
                map10.put("text", getResources().getString(StringIds.duration));
                list.add(map10);
                // Rows reuse the spinner item layout, binding the text key to spinner_text.
                listView.setAdapter(new SimpleAdapter(getActivity(), list, LayoutIds.item_spinner_layout,
                        new String[]{"text"}, new int[]{ViewIds.spinner_text}));
            }

            public final InputsListener getInputsListener() {
                return inputsListener;
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
                // -1 is RESULT_OK. An OK result missing either input returns before the dismiss
                // below and leaves this dialog open; any other result closes it.
                if (resultCode == -1 && requestCode == 0) {
                    DeviceAxis upInput = null;
                    Bundle bundle;
                    if (data == null) {
                        bundle = null;
                    } else {
                        // Reads a bundle extra named inputs holding downInput and upInput as
                        // Serializable values.
                        bundle = data.getBundleExtra("inputs");
                    }
                    if (bundle == null) {
                        return;
                    }
                    Serializable serializable = bundle.getSerializable("downInput");
                    DeviceAxis downInput;
                    // instanceof also rejects null, so a missing key returns here.
                    if (serializable instanceof DeviceAxis) {
                        downInput = (DeviceAxis) serializable;
                    } else {
                        downInput = null;
                    }
                    if (downInput == null) {
                        return;
                    }
                    Serializable serializable1 = bundle.getSerializable("upInput");
                    if (serializable1 instanceof DeviceAxis) {
                        upInput = (DeviceAxis) serializable1;
                    }
                    if (upInput == null) {
                        return;
                    }
                    InputsListener listener = this.inputsListener;
                    if (listener != null) {
                        listener.onInputsSelected(downInput, upInput);
                    }
                }
                // Closes the chooser after a delivered result and after any non-OK result, such as
                // a cancelled keyboard.
                dismiss();
            }

            public interface InputsListener {
                /**
                 * Every caller here passes two non-null inputs.
                 */
                void onInputsSelected(DeviceAxis downInput, DeviceAxis upInput);
            }

            public static final class Companion {
                private Companion() {}

                public final InputDevicesSelectorDialog newInstance(InputsListener getInputsListener) {
                    Bundle args = new Bundle();
                    InputDevicesSelectorDialog dialog = new InputDevicesSelectorDialog();
                    dialog.setArguments(args);
                    dialog.setStyle(0, StyleIds.CustomDialog);
                    dialog.setInputsListener(getInputsListener);
                    return dialog;
                }
            }
        }

        public static final class Companion {
            private Companion() {}

            /**
             * Adds each axis to the map under its display name and appends the name to the list,
             * so list order is spinner order. Off must stay last, because AxisSpinnerAdapter
             * treats the last entry specially. A repeated name overwrites its map entry but
             * appears twice in the list.
             */
            public final void addAxisInputs(Context context, Map<String, DeviceAxis> axisInputMap,
                    List<String> axisesStringList, boolean includeRelatives) {
                // Device 9 entries use sendAxisValue's gamepad types, device 2 its joystick types
                // and device 0 its absolute mouse types. The inverted entries use the negated
                // types.
                axisInputMap.put("XBOX 360 controller left stick X", new DeviceAxis(9, 3));
                axisesStringList.add("XBOX 360 controller left stick X");
                axisInputMap.put("XBOX 360 controller left stick Y", new DeviceAxis(9, 4));
                axisesStringList.add("XBOX 360 controller left stick Y");
                axisInputMap.put("XBOX 360 controller right stick X", new DeviceAxis(9, 5));
                axisesStringList.add("XBOX 360 controller right stick X");
                axisInputMap.put("XBOX 360 controller right stick Y", new DeviceAxis(9, 6));
                axisesStringList.add("XBOX 360 controller right stick Y");
                // Triggers are listed after the sticks, so their spinner positions are 4 and 5
                // although their types are 1 and 2.
                axisInputMap.put("XBOX 360 controller left trigger", new DeviceAxis(9, 1));
                axisesStringList.add("XBOX 360 controller left trigger");
                axisInputMap.put("XBOX 360 controller right trigger", new DeviceAxis(9, 2));
                axisesStringList.add("XBOX 360 controller right trigger");
                axisInputMap.put("Inverted XBOX 360 controller left stick X", new DeviceAxis(9, 9));
                axisesStringList.add("Inverted XBOX 360 controller left stick X");
                axisInputMap.put("Inverted XBOX 360 controller left stick Y", new DeviceAxis(9, 10));
                axisesStringList.add("Inverted XBOX 360 controller left stick Y");
                axisInputMap.put("Inverted XBOX 360 controller right stick X", new DeviceAxis(9, 11));
                axisesStringList.add("Inverted XBOX 360 controller right stick X");
                axisInputMap.put("Inverted XBOX 360 controller right stick Y", new DeviceAxis(9, 12));
                axisesStringList.add("Inverted XBOX 360 controller right stick Y");
                axisInputMap.put("Inverted XBOX 360 controller left trigger", new DeviceAxis(9, 7));
                axisesStringList.add("Inverted XBOX 360 controller left trigger");
                axisInputMap.put("Inverted XBOX 360 controller right trigger", new DeviceAxis(9, 8));
                axisesStringList.add("Inverted XBOX 360 controller right trigger");
                // Joystick names come from string resources and follow the device language, while
                // the gamepad and mouse names are fixed English text.
                String xAxis = context.getString(StringIds.x_axis);
                axisInputMap.put(xAxis, new DeviceAxis(2, 4));
                axisesStringList.add(xAxis);
                String yAxis = context.getString(StringIds.y_axis);
                axisInputMap.put(yAxis, new DeviceAxis(2, 5));
                axisesStringList.add(yAxis);
                String zAxis = context.getString(StringIds.z_axis);
                // Example: the Z axis name maps to joystick type 2, which sendAxisValue writes
                // with setZ.
                axisInputMap.put(zAxis, new DeviceAxis(2, 2));
                axisesStringList.add(zAxis);
                String xRotation = context.getString(StringIds.x_rotation);
                axisInputMap.put(xRotation, new DeviceAxis(2, 6));
                axisesStringList.add(xRotation);
                String yRotation = context.getString(StringIds.y_rotation);
                axisInputMap.put(yRotation, new DeviceAxis(2, 7));
                axisesStringList.add(yRotation);
                String zRotation = context.getString(StringIds.z_rotation);
                axisInputMap.put(zRotation, new DeviceAxis(2, 3));
                axisesStringList.add(zRotation);
                axisInputMap.put("Slider", new DeviceAxis(2, 14));
                axisesStringList.add("Slider");
                axisInputMap.put("Dial", new DeviceAxis(2, 15));
                axisesStringList.add("Dial");
                String ixAxis = context.getString(StringIds.ix_axis);
                // Inverted X maps to 10, the negated form of 4.
                axisInputMap.put(ixAxis, new DeviceAxis(2, 10));
                axisesStringList.add(ixAxis);
                String iyAxis = context.getString(StringIds.iy_axis);
                axisInputMap.put(iyAxis, new DeviceAxis(2, 11));
                axisesStringList.add(iyAxis);
                String izAxis = context.getString(StringIds.iz_axis);
                axisInputMap.put(izAxis, new DeviceAxis(2, 8));
                axisesStringList.add(izAxis);
                String ixRotation = context.getString(StringIds.ix_rotation);
                axisInputMap.put(ixRotation, new DeviceAxis(2, 12));
                axisesStringList.add(ixRotation);
                String iyRotation = context.getString(StringIds.iy_rotation);
                axisInputMap.put(iyRotation, new DeviceAxis(2, 13));
                axisesStringList.add(iyRotation);
                String izRotation = context.getString(StringIds.iz_rotation);
                axisInputMap.put(izRotation, new DeviceAxis(2, 9));
                axisesStringList.add(izRotation);
                axisInputMap.put("Inverted Slider", new DeviceAxis(2, 16));
                axisesStringList.add("Inverted Slider");
                axisInputMap.put("Inverted Dial", new DeviceAxis(2, 17));
                axisesStringList.add("Inverted Dial");
                // Mouse entries use device 0, the only device sendAxisValue accepts for types 14
                // to 17.
                axisInputMap.put("Mouse abs X", new DeviceAxis(0, 14));
                axisesStringList.add("Mouse abs X");
                axisInputMap.put("Mouse abs Y", new DeviceAxis(0, 15));
                axisesStringList.add("Mouse abs Y");
                axisInputMap.put("Mouse abs inverted X", new DeviceAxis(0, 16));
                axisesStringList.add("Mouse abs inverted X");
                axisInputMap.put("Mouse abs inverted Y", new DeviceAxis(0, 17));
                axisesStringList.add("Mouse abs inverted Y");
                if (includeRelatives) {
                    // Relative mouse axes, device 8, are added only when asked for.
                    axisInputMap.put("Mouse relative X", new DeviceAxis(8, 1));
                    axisesStringList.add("Mouse relative X");
                    axisInputMap.put("Mouse relative Y", new DeviceAxis(8, 2));
                    axisesStringList.add("Mouse relative Y");
                }
                // Looked up last, so off is appended after every other name, the relative axes
                // included.
                String off = context.getString(StringIds.off);
                // Device 6 is handled by neither sendAxisValue nor dispatchInput, so off sends
                // nothing.
                axisInputMap.put(off, new DeviceAxis(6, 0));
                axisesStringList.add(off);
            }
        }
    }

    public static final class Companion {
        private Companion() {}

        /**
         * Static bridge used by AxisInputGetterDialog to reach the private computeAxisValue.
         */
        public static final int accessComputeAxisValue(Companion companion, int type, float value) {
            return companion.computeAxisValue(type, value);
        }

        // converts a value in [-1, 1] to the raw value of the given axis type
        private final int computeAxisValue(int type, float value) {
            // The result depends on the type alone. Any type outside 2 to 17 gives 0, and value 0
            // gives 0 for every type.
            switch (type) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 14:
                case 15:
                    // Example: value 0.5 gives 16383.
                    return (short) (int) (value * 32767);
                case 8:
                case 9:
                    // Types 8 to 13, 16 and 17 reverse 2 to 7, 14 and 15.
                case 10:
                case 11:
                case 12:
                case 13:
                case 16:
                case 17:
                    // Example: type 10 with 0.5 gives -16383.
                    return (short) (int) (-value * 32767);
                default:
                    return 0;
            }
        }

        /**
         * Instance forwarders to MControl's static accessors, for callers that hold the Companion.
         */
        public final JoystickOutput getJoystickOutput() {
            return MControl.getJoystickOutput();
        }

        public final KeySender getKeySender() {
            return MControl.getKeySender();
        }

        public final EditModeListener getEditModeListener() {
            return MControl.getEditModeListener();
        }

        public final MouseOutput getMouseOutput() {
            return MControl.getMouseOutput();
        }

        public final GamepadOutput getGamepadOutput() {
            return MControl.getGamepadOutput();
        }

        /**
         * Sends a 20 ms pulse, only when vibration is enabled and a vibrator is set.
         * VibrationEffect needs API 26, so older versions pass the duration directly. -1 is the
         * default amplitude.
         */
        public final void vibrate() {
            if (MControl.isVibrationEnabled()) {
                if (Build.VERSION.SDK_INT >= 26) {
                    Vibrator vibrator = MControl.getVibrator();
                    if (vibrator != null) {
                        vibrator.vibrate(VibrationEffect.createOneShot(20L, -1));
                    }
                } else {
                    Vibrator vibrator = MControl.getVibrator();
                    if (vibrator != null) {
                        vibrator.vibrate(20L);
                    }
                }
            }
        }

        /**
         * Same effect as setEditModeListener; both end in MControl.setEditModeListener.
         */
        public final void setOnEditModeListener(EditModeListener onEditModeListener) {
            MControl.Companion.setEditModeListener(onEditModeListener);
        }

        public final void setEditModeListener(EditModeListener listener) {
            MControl.setEditModeListener(listener);
        }

        /**
         * Keeps a vibrator that is already set and looks one up only when none is. The enabled
         * flag is always replaced.
         */
        public final void initVibrator(Context context, boolean enabled) {
            Vibrator vibrator = MControl.getVibrator();
            if (vibrator == null) {
                // "vibrator" is Context.VIBRATOR_SERVICE. Any other result leaves no vibrator.
                Object systemService = context.getSystemService("vibrator");
                if (systemService instanceof Vibrator) {
                    vibrator = (Vibrator) systemService;
                } else {
                    vibrator = null;
                }
            }
            // A failed lookup stores null, so vibrate does nothing until a later call finds a
            // vibrator.
            MControl.setVibrator(vibrator);
            MControl.setVibrationEnabled(enabled);
        }
    }
}
