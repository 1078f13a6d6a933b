/*
 * Implements an on-screen joystick control made of a background view and a ball view. Touches move
 * the ball, and its offset becomes either two analog axis values or up to four direction inputs.
 * onLayout computes the pad center and radii that moveBall relies on. dispatchTouchEvent drives
 * moveBall and releaseInputs. In button mode, syncDownIndexes compares the held direction indexes
 * with the new ones, so only changes dispatch down or up inputs. saveTo writes the setup as XML,
 * and the nested JoystickEditorDialog edits the axes, the mode and four direction input slots
 * directly on the joystick it was given.
 */
package com.zenrimex.controls;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import input.devices.axis.DeviceAxis;

import com.zenrimex.core.LayoutIds;
import com.zenrimex.core.StyleIds;
import com.zenrimex.core.ViewIds;

import kotlin.collections.CollectionsKt;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public final class MJoystick extends MControl {

    public static final MJoystick.Companion companion = new MJoystick.Companion();
    /**
     * Radius of the ball view, set in onLayout to 0.3 of the background diameter.
     */
    private float ballRadius;
    /**
     * Distance the ball's center may travel from the pad center, set in onLayout to half the
     * background diameter; it also scales axis values to the range -1 to 1.
     */
    private float radius;
    /**
     * Pad center in this view's own coordinates, set in onLayout from integer-halved width and
     * height; until the first layout it is zero.
     */
    private float centerX;
    private float centerY;
    private boolean touching;
    private View ballView;
    private View backView;
    /**
     * Device and type that x axis values are sent to; both constructors start at device 2, type 4
     * for x and type 5 for y, and the editor spinners or the setters replace them.
     */
    private int xAxisDevice;
    private int xAxisType;
    private int yAxisDevice;
    private int yAxisType;
    /**
     * Inputs dispatched when a direction index is pressed (downInputList) or released
     * (upInputList), looked up by index 0 to 3; when null, button mode dispatches nothing.
     */
    private List<DeviceAxis> downInputList;
    private List<DeviceAxis> upInputList;
    /**
     * Selects what moveBall produces: "axis" sends analog values, "button" dispatches direction
     * inputs, and any other value only moves the ball.
     */
    private String inputType;
    /**
     * Direction indexes currently held down; it never holds duplicates because it is only filled
     * from targetDownIndex, which has at most two distinct entries.
     */
    private final ArrayList<Integer> curDownIndex;
    /**
     * Direction indexes the ball's current sector asks for, rebuilt on each move that leaves the
     * dead zone.
     */
    private final ArrayList<Integer> targetDownIndex;
    /**
     * Snapshot of targetDownIndex, taken because syncDownIndexes strips entries from
     * targetDownIndex while comparing.
     */
    private final ArrayList<Integer> tempIndex;

    /**
     * Places the ball at the touch point, clamped to the pad's circle, then reports the ball's
     * position according to inputType. Touch down, touch move and releaseInputs all call it.
     */
    private final void moveBall(float x, float y) {
        int ballX = 0;
        int ballY = 0;

        // Offset of the raw touch from the pad center; button mode uses these unclamped values,
        // and only the axis branch reuses the variables for clamped values.
        float deltaX = x - centerX;
        float deltaY = y - centerY;
        float dist = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        // Example with center (100, 100) and radius 50: a touch at (125, 100) is 25 away and is
        // used as is, while a touch at (200, 100) is 100 away and is pulled back to (150, 100).
        if (dist <= radius) {
            ballX = (int) x;
            ballY = (int) y;
        } else {
            // keep the ball on the edge of the pad
            ballX = (int) (deltaX / dist * radius + centerX);
            ballY = (int) (deltaY / dist * radius + centerY);
        }

        View ball = ballView;
        if (ball != null) {
            // The ball view is laid out directly around the clamped point, 2 * ballRadius wide,
            // without waiting for a layout pass.
            ball.layout((int) ((float) ballX - ballRadius), (int) ((float) ballY - ballRadius), (int) ((float) ballX + ballRadius), (int) ((float) ballY + ballRadius));
        }

        if ("axis".equals(inputType)) {
            ArrayList<Integer> needUpdateIds;
            needUpdateIds = new ArrayList<>(0);
            // The axis value is the ball's offset divided by radius; in the example above, ballX
            // 125 gives 0.5 and ballX 150 gives 1.0. The clamp below keeps truncation effects
            // inside the range -1 to 1.
            deltaX = ((float) ballX - centerX) / radius;
            dist = Math.abs(deltaX);

            if (dist > 1.0f)
                deltaX = deltaX > 0.0f ? 1.0f : -1.0f;
            sendAxisValue(xAxisDevice, xAxisType, deltaX);
            // Device ids are gathered so each affected device receives sendUpdate after both
            // values are set; with the default both axes on device 2, so device 2 is updated
            // twice.
            needUpdateIds.add(xAxisDevice);

            dist = ((float) ballY - centerY) / radius;
            deltaY = Math.abs(dist);
            if (deltaY > 1.0f)
                dist = dist > 0.0f ? 1f : -1f;
            sendAxisValue(yAxisDevice, yAxisType, dist);
            needUpdateIds.add(yAxisDevice);

            Iterator<Integer> idIterator = needUpdateIds.iterator();
            while (idIterator.hasNext()) {

                int id = idIterator.next();
                // Only ids 0, 1, 2, 8 and 9 trigger an update. Id 8 updates the sub device of
                // device 0, and any other id sends its values without an update call.
                switch (id) {
                    case 0:
                        MControl.Companion.getDevice0().sendUpdate();
                        break;
                    case 1:
                        MControl.Companion.getDevice1().sendUpdate();
                        break;
                    case 2:
                        MControl.Companion.getDevice2().sendUpdate();
                        break;
                    case 8:
                        MControl.Companion.getDevice0().getSubDevice().sendUpdate();
                        break;
                    case 9:
                        MControl.Companion.getDevice9().sendUpdate();
                }
            }

        } else if ("button".equals(inputType)) {
            // Dead zone: the angle is evaluated only when the raw touch lies at least a third of
            // the center coordinate away on either axis. Inside the dead zone targetDownIndex is
            // left alone and held inputs stay down.
            if (Math.abs(deltaX) >= centerX / 3 || Math.abs(deltaY) >= centerY / 3) {
                // The angle works like atan2 in screen coordinates, where y grows downward: 0
                // points right, pi/2 points down, pi points left, and up is -pi/2. The result lies
                // in (-pi/2, 3pi/2].
                double angle = 0;
                if (deltaX > 0.0f)
                    angle = Math.atan(deltaY / deltaX);
                else if (deltaX < 0.0F)
                    angle = Math.atan(deltaY / deltaX) + 3.141592653589793D;
                else angle = deltaY > 0.0F ? 1.5707963267948966D : -1.5707963267948966D;

                // Cleared here rather than before the dead zone check, so a touch inside the dead
                // zone keeps the previous target.
                targetDownIndex.clear();

                // pick the direction inputs for the 45 degree sector the ball points at
                directions:
                {
                    // Sectors are pi/4 wide and centered on multiples of pi/4. Index 0 is reached
                    // by pointing up, 1 down, 2 left and 3 right, and a diagonal sets two indexes.
                    // Example: an offset of (10, 10) gives atan(1) ≈ 0.785, which falls in (0.393,
                    // 1.178] and holds 1 and 3.
                    if (angle > -1.1780972450961724D && angle <= -0.39269908169872414D) {
                        targetDownIndex.add(0);
                        targetDownIndex.add(3);
                        break directions;
                    }
                    if (angle > -0.39269908169872414D && angle <= 0.39269908169872414D) {
                        targetDownIndex.add(3);
                        break directions;
                    }
                    if (angle > 0.39269908169872414D && angle <= 1.1780972450961724D) {
                        targetDownIndex.add(1);
                        targetDownIndex.add(3);
                        break directions;
                    }
                    if (angle > 1.1780972450961724D && angle <= 1.9634954084936207D) {
                        targetDownIndex.add(1);
                        break directions;
                    }
                    if (angle > 1.9634954084936207D && angle <= 2.7488935718910685D) {
                        targetDownIndex.add(1);
                        targetDownIndex.add(2);
                        break directions;
                    }
                    if (angle > 2.7488935718910685D && angle <= 3.5342917352885177D) {
                        targetDownIndex.add(2);
                        break directions;
                    }
                    if (angle > 3.5342917352885177D && angle <= 4.319689898685965D) {
                        targetDownIndex.add(0);
                        targetDownIndex.add(2);
                        break directions;
                    }

                    // The remaining range, above 11pi/8 or at most -3pi/8, is the upward sector,
                    // so only that case falls through to add index 0.
                    if (!(angle > 4.319689898685965D) && !(angle <= -1.1780972450961724D)) {
                        break directions;
                    }

                    targetDownIndex.add(0);
                }

                // Called only outside the dead zone, after targetDownIndex holds the new sector.
                syncDownIndexes();
            }
        }
    }

    /**
     * Ends a touch. In button mode it dispatches the up input for every held index and forgets
     * them, then recenters the ball. Recentering sends 0 on both axes in axis mode and falls
     * inside the dead zone in button mode.
     */
    private final void releaseInputs() {
        if ("button".equals(inputType)) {
            Iterator<Integer> indexIterator = curDownIndex.iterator();

            while (indexIterator.hasNext()) {
                int index = indexIterator.next();
                List<DeviceAxis> inputs = upInputList;
                if (inputs == null) {
                    continue;
                }
                // getOrNull skips indexes beyond the list's end instead of throwing, so a short up
                // list just leaves those directions without a release.
                DeviceAxis input = CollectionsKt.getOrNull(inputs, index);
                if (input != null)
                    dispatchInput(input);
            }

            curDownIndex.clear();
        }

        moveBall(centerX, centerY);
    }

    /**
     * Compares the held indexes with the target set so that only changes reach the device: indexes
     * that stay held dispatch nothing. Example: held [1, 3] and target [3] become held [1] and
     * target [] after matching, so only up input 1 is dispatched, and the held list ends as [3].
     */
    private final void syncDownIndexes() {
        tempIndex.clear();
        // Copied before the loop below strips matches out of targetDownIndex, because the final
        // held set must be the full target.
        tempIndex.addAll(targetDownIndex);

        // indexes held before and now stay down: drop them from both lists
        Iterator<Integer> curIterator = curDownIndex.iterator();
        while (curIterator.hasNext()) {
            int curIndex = curIterator.next();
            Iterator<Integer> targetIterator = targetDownIndex.iterator();

            while (targetIterator.hasNext()) {
                // Each current index is removed at most once only because targetDownIndex has no
                // duplicates; a second match would call remove twice on curIterator and throw
                // IllegalStateException.
                if (targetIterator.next() == curIndex) {
                    curIterator.remove();
                    targetIterator.remove();
                }
            }
        }

        // release the indexes no longer held
        Iterator<Integer> releaseIterator = curDownIndex.iterator();
        while (releaseIterator.hasNext()) {
            int index = releaseIterator.next();
            List<DeviceAxis> inputs = upInputList;
            if (inputs == null) {
                continue;
            }
            DeviceAxis input = CollectionsKt.getOrNull(inputs, index);
            if (input == null) {
                continue;
            }
            dispatchInput(input);
        }

        // press the newly held indexes
        Iterator<Integer> pressIterator = targetDownIndex.iterator();
        while (pressIterator.hasNext()) {
            int index = pressIterator.next();
            List<DeviceAxis> inputs = downInputList;
            if (inputs == null) {
                continue;
            }
            DeviceAxis input = CollectionsKt.getOrNull(inputs, index);
            if (input == null) {
                continue;
            }
            dispatchInput(input);
        }

        // Replacing the held list with the snapshot makes the next call compare against exactly
        // what this sector requested.
        curDownIndex.clear();
        curDownIndex.addAll(tempIndex);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // In edit mode touches go to the parent class and the joystick sends no input.
        if (this.isEditMode())
            return super.dispatchTouchEvent(event);
        if (event == null) {
            return super.dispatchTouchEvent(event);
        } else {
            // 0, 1, 2 and 3 are ACTION_DOWN, ACTION_UP, ACTION_MOVE and ACTION_CANCEL. Only the
            // first pointer's coordinates are read, and every other action is still consumed.
            switch (event.getActionMasked()) {
                case 0:
                    moveBall(event.getX(), event.getY());
                    MControl.Companion.onControlTouched();
                    // The control-touched notification comes after the ball has moved and any
                    // input from the first position has been sent.
                    touching = true;
                    break;
                case 1:
                case 3:
                    releaseInputs();
                    touching = false;
                    break;
                case 2:
                    moveBall(event.getX(), event.getY());
            }

            // Consumed even for actions the switch ignores, so the parent class never sees touches
            // outside edit mode.
            return true;
        }
    }

    @Override
    public void saveTo(File savePath, XmlSerializer xmlSerializer) throws IOException {
        xmlSerializer.startTag("", "joystick");


        xmlSerializer.attribute("", "type", inputType);

        xmlSerializer.startTag("", "background");
        xmlSerializer.text("");
        xmlSerializer.endTag("", "background");

        xmlSerializer.startTag("", "ball");
        xmlSerializer.text("");
        xmlSerializer.endTag("", "ball");

        xmlSerializer.startTag("", "shape");
        xmlSerializer.attribute("", "left", String.valueOf(this.getMx$core_release()));
        xmlSerializer.attribute("", "top", String.valueOf(this.getMy$core_release()));
        xmlSerializer.attribute("", "width", String.valueOf(this.getMWidth$core_release()));
        xmlSerializer.attribute("", "height", String.valueOf(this.getMHeight$core_release()));
        xmlSerializer.endTag("", "shape");


        xmlSerializer.startTag("", "xAxis");
        xmlSerializer.attribute("", "device", String.valueOf(xAxisDevice));
        xmlSerializer.attribute("", "type", String.valueOf(xAxisType));
        xmlSerializer.endTag("", "xAxis");

        xmlSerializer.startTag("", "yAxis");
        xmlSerializer.attribute("", "device", String.valueOf(yAxisDevice));
        xmlSerializer.attribute("", "type", String.valueOf(yAxisType));
        xmlSerializer.endTag("", "yAxis");


        xmlSerializer.startTag("", "downInputs");
        List<DeviceAxis> downInputs = downInputList;
        if (downInputs != null) {
            Iterator<DeviceAxis> downIterator = downInputs.iterator();

            while (downIterator.hasNext()) {
                DeviceAxis it = downIterator.next();
                it.serialize(xmlSerializer);
            }

        }
        xmlSerializer.endTag("", "downInputs");

        xmlSerializer.startTag("", "upInputs");
        List<DeviceAxis> upInputs = upInputList;
        if (upInputs != null) {
            Iterator<DeviceAxis> upIterator = upInputs.iterator();

            while (upIterator.hasNext()) {
                DeviceAxis it = upIterator.next();
                it.serialize(xmlSerializer);
            }

        }
        xmlSerializer.endTag("", "upInputs");

        xmlSerializer.endTag("", "joystick");
    }

    @Override
    public void showEditor(FragmentManager fragmentManager) {
        super.showEditor(fragmentManager);
        JoystickEditorDialog dialog = JoystickEditorDialog.companion.newInstance(this);
        dialog.show(fragmentManager, "js_editor_dlg");
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int size = width >= height ? height : width;
        int count = this.getChildCount();

        for (int i = 0; i < count; ++i) {
            View child = this.getChildAt(i);

            // The ball branch reads centerX, centerY and ballRadius set in the background branch.
            // This works because the constructors add backView before ballView, so getChildAt
            // visits it first.
            if (child == backView) {
                float half = 2f;
                float diameter = (float) size / 1.6F;

                ballRadius = diameter * 0.6f / half;
                centerX = width / 2;
                radius = diameter / half;
                centerY = height / 2;
                float widthF = (float) width;
                float heightF = (float) height;
                child.layout((int) ((widthF - diameter) / half), (int) ((heightF - diameter) / half), (int) ((widthF + diameter) / half), (int) ((heightF + diameter) / half));
            } else if (child == ballView) {
                // Every layout pass puts the ball back at the center, whatever touch is in
                // progress.
                child.layout((int) (centerX - ballRadius), (int) (centerY - ballRadius), (int) (centerX + ballRadius), (int) (centerY + ballRadius));
            }
        }

    }

    /**
     * Both direction input lists start null, so button mode dispatches nothing until they are set.
     */
    public MJoystick(Context context) {
        super(context);
        this.xAxisDevice = 2;
        this.xAxisType = 4;
        this.yAxisDevice = 2;
        this.yAxisType = 5;
        this.curDownIndex = new ArrayList<>();
        this.targetDownIndex = new ArrayList<>();
        this.tempIndex = new ArrayList<>();
        backView = new View(getContext());
        // Adding the background first draws the ball above it and gives onLayout the child order
        // it relies on.
        this.addView(backView);
        ballView = new View(this.getContext());
        this.addView(ballView);
        inputType = "axis";
    }

    /**
     * The four percentages go to the parent class as position and size. The two drawable resources
     * are applied to the background and ball right away.
     */
    public MJoystick(Context context, int backDrawable, int ballDrawable, float xPercent, float yPercent, float widthPercent, float heightPercent) {
        super(context, xPercent, yPercent, widthPercent, heightPercent);
        this.xAxisDevice = 2;
        this.xAxisType = 4;
        this.yAxisDevice = 2;
        this.yAxisType = 5;
        this.curDownIndex = new ArrayList<>();
        this.targetDownIndex = new ArrayList<>();
        this.tempIndex = new ArrayList<>();
        this.backView = new View(getContext());
        this.addView(this.backView);
        this.ballView = new View(this.getContext());
        this.addView(this.ballView);
        this.inputType = "axis";
        View target = this.backView;
        if (target != null) {
            target.setBackgroundResource(backDrawable);
        }

        target = this.ballView;
        if (target != null) {
            target.setBackgroundResource(ballDrawable);
        }

    }


    public final int getXAxisDevice() {
        return xAxisDevice;
    }

    public final void setXAxisDevice(int device) {
        xAxisDevice = device;
    }

    public final int getXAxisType() {
        return xAxisType;
    }

    public final void setXAxisType(int type) {
        xAxisType = type;
    }

    public final int getYAxisDevice() {
        return yAxisDevice;
    }

    public final void setYAxisDevice(int device) {
        yAxisDevice = device;
    }

    public final int getYAxisType() {
        return yAxisType;
    }

    public final void setYAxisType(int type) {
        yAxisType = type;
    }

    /**
     * Returns the same list object the editor dialog later changes in place with set, so slot
     * edits reach the joystick without calling the setter again.
     */
    public final List<DeviceAxis> getDownInputList$core_release() {
        return downInputList;
    }

    public final void setDownInputList$core_release(List<DeviceAxis> list) {
        downInputList = list;
    }

    public final List<DeviceAxis> getUpInputList$core_release() {
        return upInputList;
    }

    public final void setUpInputList$core_release(List<DeviceAxis> list) {
        upInputList = list;
    }

    public final String getInputType() {
        return inputType;
    }

    /**
     * The editor overwrites this with "axis" or "button" whenever it opens or a mode radio is
     * clicked.
     */
    public final void setInputType(String type) {
        inputType = type;
    }

    public final void setBackViewRes(int resId) {
        View back = backView;
        if (back != null)
            back.setBackgroundResource(resId);
    }


    public final void setBallViewRes(int resId) {
        View ball = ballView;
        if (ball != null)
            ball.setBackgroundResource(resId);
    }

    /**
     * Editor dialog for a joystick. It lists selectable axes in two spinners, switches between
     * axis and button mode, and lets each of the four direction slots be assigned a pair of down
     * and up inputs. All choices are written straight into the joystick held as this dialog's
     * control.
     */
    public static final class JoystickEditorDialog extends ControlEditorDialog {
        public static final JoystickEditorDialog.Companion companion = new JoystickEditorDialog.Companion();

        /**
         * Click handler for the axis radio; it changes mode only when the click leaves the radio
         * checked.
         */
        private static final void onAxisModeChecked(RadioButton $this_apply, JoystickEditorDialog this$0, View $view, MJoystick $mJoystick, View it) {
            if ($this_apply.isChecked()) {
                this$0.setInputMode(false, $view, $mJoystick);
            }

        }

        private static final void onButtonModeChecked(RadioButton $this_apply, JoystickEditorDialog this$0, View $view, MJoystick $mJoystick, View it) {
            if ($this_apply.isChecked()) {
                this$0.setInputMode(true, $view, $mJoystick);
            }

        }

        /**
         * Sets the joystick's inputType and shows only the matching settings layout. Passing false
         * always stores "axis", so a joystick with any other type becomes an axis joystick when
         * the editor opens.
         */
        private final void setInputMode(boolean isButton, View $v, MJoystick mJoystick) {
            View inputLayout;
            if (isButton) {
                mJoystick.setInputType("button");
                inputLayout = $v.findViewById(ViewIds.button_input_layout);
                if (inputLayout != null) {
                    inputLayout.setVisibility(View.VISIBLE);
                }

                inputLayout = $v.findViewById(ViewIds.axis_input_layout);
                if (inputLayout != null) {
                    inputLayout.setVisibility(View.GONE);
                }
            } else {
                mJoystick.setInputType("axis");
                inputLayout = $v.findViewById(ViewIds.button_input_layout);
                if (inputLayout != null) {
                    inputLayout.setVisibility(View.GONE);
                }

                inputLayout = $v.findViewById(ViewIds.axis_input_layout);
                if (inputLayout != null) {
                    inputLayout.setVisibility(View.VISIBLE);
                }
            }

        }

        /**
         * Opens the input selector for slot 0. The chosen pair replaces slot 0 of the down and up
         * lists, but only when each list is non-null and non-empty. The clicked label then shows
         * the down input's toString, or "empty".
         */
        private static final void chooseFirstInput(JoystickEditorDialog this$0, MJoystick $mJoystick, View it) {
            FragmentManager fragmentManager = this$0.P();
            InputDevicesSelectorDialog.Companion.newInstance(new InputDevicesSelectorDialog.InputsListener() {
                @Override
                public void onInputsSelected(DeviceAxis downInput, DeviceAxis upInput) {
                    List<DeviceAxis> downInputs = $mJoystick.getDownInputList$core_release();
                    if (downInputs != null && downInputs.size() > 0) {
                        downInputs.set(0, downInput);
                    }

                    List<DeviceAxis> upInputs = $mJoystick.getUpInputList$core_release();
                    if (upInputs != null && upInputs.size() > 0) {
                        upInputs.set(0, upInput);
                    }

                    TextView textView = it instanceof TextView ? (TextView) it : null;
                    if (textView != null) {
                        String text = "empty";
                        List<DeviceAxis> inputs = $mJoystick.getDownInputList$core_release();
                        if (inputs != null) {
                            DeviceAxis input = CollectionsKt.getOrNull(inputs, 0);
                            if (input != null) {
                                String name = input.toString();
                                if (name != null) {
                                    text = name;
                                }
                            }
                        }

                        textView.setText(text);
                    }

                }
            }).show(fragmentManager, "input_devices_selector_dlg");
        }

        /**
         * Opens the input selector for slot 1 and replaces that slot in both lists. List.set only
         * replaces an element, so each non-null list must already have at least two entries.
         */
        private static final void chooseSecondInput(JoystickEditorDialog this$0, MJoystick $mJoystick, View it) {
            FragmentManager fragmentManager = this$0.P();
            InputDevicesSelectorDialog.Companion.newInstance(new InputDevicesSelectorDialog.InputsListener() {
                @Override
                public void onInputsSelected(DeviceAxis downInput, DeviceAxis upInput) {
                    List<DeviceAxis> downInputs = $mJoystick.getDownInputList$core_release();
                    if (downInputs != null) {
                        downInputs.set(1, downInput);
                    }

                    List<DeviceAxis> upInputs = $mJoystick.getUpInputList$core_release();
                    if (upInputs != null) {
                        upInputs.set(1, upInput);
                    }

                    TextView textView = it instanceof TextView ? (TextView) it : null;
                    if (textView != null) {
                        String text = "empty";
                        List<DeviceAxis> inputs = $mJoystick.getDownInputList$core_release();
                        if (inputs != null) {
                            DeviceAxis input = CollectionsKt.getOrNull(inputs, 1);
                            if (input != null) {
                                String name = input.toString();
                                if (name != null) {
                                    text = name;
                                }
                            }
                        }

                        textView.setText(text);
                    }

                }
            }).show(fragmentManager, "input_devices_selector_dlg");
        }

        /**
         * Same as the slot 1 chooser but for slot 2; each non-null list needs at least three
         * entries.
         */
        private static final void chooseThirdInput(JoystickEditorDialog this$0, MJoystick $mJoystick, View it) {
            FragmentManager fragmentManager = this$0.P();
            InputDevicesSelectorDialog.Companion.newInstance(new InputDevicesSelectorDialog.InputsListener() {
                @Override
                public void onInputsSelected(DeviceAxis downInput, DeviceAxis upInput) {
                    List<DeviceAxis> downInputs = $mJoystick.getDownInputList$core_release();
                    if (downInputs != null) {
                        downInputs.set(2, downInput);
                    }

                    List<DeviceAxis> upInputs = $mJoystick.getUpInputList$core_release();
                    if (upInputs != null) {
                        upInputs.set(2, upInput);
                    }

                    TextView textView = it instanceof TextView ? (TextView) it : null;
                    if (textView != null) {
                        String text = "empty";
                        List<DeviceAxis> inputs = $mJoystick.getDownInputList$core_release();
                        if (inputs != null) {
                            DeviceAxis input = CollectionsKt.getOrNull(inputs, 2);
                            if (input != null) {
                                String name = input.toString();
                                if (name != null) {
                                    text = name;
                                }
                            }
                        }

                        textView.setText(text);
                    }

                }
            }).show(fragmentManager, "input_devices_selector_dlg");
        }

        /**
         * Same as the slot 1 chooser but for slot 3; each non-null list needs at least four
         * entries.
         */
        private static final void chooseFourthInput(JoystickEditorDialog this$0, MJoystick $mJoystick, View it) {
            FragmentManager fragmentManager = this$0.P();
            InputDevicesSelectorDialog.Companion.newInstance(new InputDevicesSelectorDialog.InputsListener() {
                @Override
                public void onInputsSelected(DeviceAxis downInput, DeviceAxis upInput) {
                    List<DeviceAxis> downInputs = $mJoystick.getDownInputList$core_release();
                    if (downInputs != null) {
                        downInputs.set(3, downInput);
                    }

                    List<DeviceAxis> upInputs = $mJoystick.getUpInputList$core_release();
                    if (upInputs != null) {
                        upInputs.set(3, upInput);
                    }

                    TextView textView = it instanceof TextView ? (TextView) it : null;
                    if (textView != null) {
                        String text = "empty";
                        List<DeviceAxis> inputs = $mJoystick.getDownInputList$core_release();
                        if (inputs != null) {
                            DeviceAxis input = CollectionsKt.getOrNull(inputs, 3);
                            if (input != null) {
                                String name = input.toString();
                                if (name != null) {
                                    text = name;
                                }
                            }
                        }

                        textView.setText(text);
                    }

                }
            }).show(fragmentManager, "input_devices_selector_dlg");
        }

        /**
         * Passes the joystick to its parent's onControlChanged when the parent is an MRatioLayout;
         * with any other parent that step is skipped and f2 still runs.
         */
        private static final void removeJoystick(MJoystick $mJoystick, JoystickEditorDialog this$0, View it) {
            ViewParent parent = $mJoystick.getParent();
            MRatioLayout layout = parent instanceof MRatioLayout ? (MRatioLayout) parent : null;
            if (layout != null) {
                layout.onControlChanged((MControl) $mJoystick);
            }

            this$0.f2();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Builds a fresh axis name list and name-to-axis map for each created view and fills
            // them only when a context is available. Otherwise both stay empty and the spinners
            // offer nothing.
            View dialogView = inflater.inflate(LayoutIds.joystick_editor_dialog, container, false);
            this.bindSizeSliders(dialogView);
            this.bindMoveSliders(dialogView);
            HashMap<String, DeviceAxis> axisMap = new HashMap<>();
            this.setAxisMap(axisMap);
            ArrayList<String> axisList = new ArrayList<>();
            this.setAxisList(axisList);
            Context context = this.A();
            if (context != null) {
                ControlEditorDialog.Companion.loadAxisData(context, axisMap, axisList, false);
            }

            return dialogView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            final FragmentActivity activity = this.t();
            // Returns before binding anything when there is no activity or the control is not an
            // MJoystick, leaving the inflated view without listeners.
            if (activity == null) {
                return;
            }
            final MControl control = this.getControl();
            MJoystick joystick;
            if (control instanceof MJoystick) {
                joystick = (MJoystick) control;
            } else {
                joystick = null;
            }

            final MJoystick mJoystick = joystick;
            if (mJoystick == null) {
                return;
            }

            final JoystickEditorDialog this$0 = this;
            View removeView = view.findViewById(ViewIds.remove_control);
            removeView.setOnClickListener(v -> {
                JoystickEditorDialog.removeJoystick(mJoystick, this$0, v);
            });
            final Spinner xAxisSpinner = (Spinner) view.findViewById(ViewIds.x_axis_spinner);
            // Maps the chosen position to a name in the axis list, then to a DeviceAxis in the
            // map. Its device and type become the x binding. A missing name or map entry leaves
            // the joystick unchanged.
            xAxisSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    List<String> axisList = JoystickEditorDialog.this.getAxisList();
                    DeviceAxis axis = null;
                    String axisName = axisList == null ? null : CollectionsKt.getOrNull(axisList, position);
                    Map<String, DeviceAxis> map = JoystickEditorDialog.this.getAxisMap();
                    if (map != null) {
                        axis = map.get(axisName);
                    }
                    if (axis != null) {
                        mJoystick.setXAxisDevice(axis.getDevice());
                        mJoystick.setXAxisType(axis.getType());
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            final Spinner yAxisSpinner = (Spinner) view.findViewById(ViewIds.y_axis_spinner);
            yAxisSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    List<String> axisList = JoystickEditorDialog.this.getAxisList();
                    DeviceAxis axis = null;
                    String axisName = axisList == null ? null : CollectionsKt.getOrNull(axisList, position);
                    Map<String, DeviceAxis> map = JoystickEditorDialog.this.getAxisMap();
                    if (map != null) {
                        axis = map.get(axisName);
                    }
                    if (axis != null) {
                        mJoystick.setYAxisDevice(axis.getDevice());
                        mJoystick.setYAxisType(axis.getType());
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            List<String> axisList = this.getAxisList();
            if (axisList != null) {
                // Each spinner's adapter is given the other spinner as its only linked spinner.
                List xLinkedSpinners = new ArrayList<>();
                xLinkedSpinners.add(yAxisSpinner);
                xAxisSpinner.setAdapter(new AxisSpinnerAdapter(activity, axisList, xLinkedSpinners));
                List yLinkedSpinners = new ArrayList<>();
                yLinkedSpinners.add(xAxisSpinner);
                yAxisSpinner.setAdapter(new AxisSpinnerAdapter(activity, axisList, yLinkedSpinners));
            }

            // Preselects the axis matching the joystick's current binding. When no name matches,
            // the last entry of the list is selected instead.
            String xAxisName = this.findAxisString(mJoystick.getXAxisDevice(), mJoystick.getXAxisType());
            if (xAxisName != null) {
                xAxisSpinner.setSelection(this.findAxisPosition(xAxisName));
            } else {
                List<String> names = this.getAxisList();
                if (names != null) {
                    xAxisSpinner.setSelection(names.size() - 1);
                }
            }

            String yAxisName = this.findAxisString(mJoystick.getYAxisDevice(), mJoystick.getYAxisType());
            if (yAxisName != null) {
                yAxisSpinner.setSelection(this.findAxisPosition(yAxisName));
            } else {
                List<String> names = this.getAxisList();
                if (names != null) {
                    yAxisSpinner.setSelection(names.size() - 1);
                }
            }

            final RadioButton buttonModeRadio = (RadioButton) view.findViewById(ViewIds.button_mode_radio);
            // Click listeners rather than check-change listeners, so mode changes happen only on
            // user clicks; the initial setChecked below is followed by an explicit setInputMode
            // call instead.
            buttonModeRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    onButtonModeChecked(buttonModeRadio, this$0, view, mJoystick, it);
                }
            });
            final RadioButton axisModeRadio = (RadioButton) view.findViewById(ViewIds.axis_mode_radio);
            axisModeRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    onAxisModeChecked(axisModeRadio, this$0, view, mJoystick, it);
                }
            });
            // The four labels show slots 0 to 3 of the down list in the order up, down, left,
            // right, matching the direction indexes moveBall produces. Each label opens the
            // chooser for its own slot.
            final TextView upInputText = (TextView) view.findViewById(ViewIds.up_input);
            List<DeviceAxis> downInputs = mJoystick.getDownInputList$core_release();
            String text = "empty";
            if (downInputs != null) {
                DeviceAxis input = CollectionsKt.getOrNull(downInputs, 0);
                if (input != null) {
                    String name = input.toString();
                    if (name != null) {
                        text = name;
                    }
                }
            }

            upInputText.setText(text);
            upInputText.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    chooseFirstInput(this$0, mJoystick, it);
                }
            });
            final TextView downInputText = (TextView) view.findViewById(ViewIds.down_input);
            text = "empty";
            downInputs = mJoystick.getDownInputList$core_release();
            if (downInputs != null) {
                DeviceAxis input = CollectionsKt.getOrNull(downInputs, 1);
                if (input != null) {
                    String name = input.toString();
                    if (name != null) {
                        text = name;
                    }
                }
            }

            downInputText.setText(text);
            downInputText.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    chooseSecondInput(this$0, mJoystick, it);
                }
            });
            final TextView leftInputText = (TextView) view.findViewById(ViewIds.left_input);
            text = "empty";
            downInputs = mJoystick.getDownInputList$core_release();
            if (downInputs != null) {
                DeviceAxis input = CollectionsKt.getOrNull(downInputs, 2);
                if (input != null) {
                    String name = input.toString();
                    if (name != null) {
                        text = name;
                    }
                }
            }

            leftInputText.setText(text);
            leftInputText.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    chooseThirdInput(this$0, mJoystick, it);
                }
            });
            final TextView rightInputText = (TextView) view.findViewById(ViewIds.right_input);
            text = "empty";
            downInputs = mJoystick.getDownInputList$core_release();
            if (downInputs != null) {
                DeviceAxis input = CollectionsKt.getOrNull(downInputs, 3);
                if (input != null) {
                    String name = input.toString();
                    if (name != null) {
                        text = name;
                    }
                }
            }

            rightInputText.setText(text);
            rightInputText.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    chooseFourthInput(this$0, mJoystick, it);
                }
            });
            // Any inputType other than "button" checks the axis radio.
            boolean isButton = "button".equals(mJoystick.getInputType());
            if (isButton) {
                buttonModeRadio.setChecked(true);
            } else {
                axisModeRadio.setChecked(true);
            }

            // Applies the mode once on open, so the right settings layout is visible and inputType
            // is normalized before the sliders are synced.
            this.setInputMode(buttonModeRadio.isChecked(), view, mJoystick);
            this.syncPositionSliders(view);
            this.syncSizeSliders(view);
        }

        public static final class Companion {
            /**
             * Creates the dialog with an empty argument bundle and the shared dialog style. The
             * control is set directly on the instance, not passed through the bundle.
             */
            public final JoystickEditorDialog newInstance(MControl mControl) {
                Bundle bundle = new Bundle();
                JoystickEditorDialog dialog = new JoystickEditorDialog();
                dialog.setArguments(bundle);
                dialog.setStyle(0, StyleIds.dialog_style);
                dialog.setControl(mControl);
                return dialog;
            }

            private Companion() {
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
