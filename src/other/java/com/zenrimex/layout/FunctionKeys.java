/*
 * Shows a set of on-screen keys and routes each touch to the key under the finger. Each key either
 * sends its press and release at once or, when the activity was started for a result, records one
 * press and one release and hands them back to the caller. dispatchTouchEvent hit-tests the
 * buttons list and uses activeButtons to track which key each pointer holds, calling setPressed as
 * fingers land, slide off, lift or are cancelled. onCreate fills that list and binds a listener to
 * each key, and each listener checks forResult when the event happens. Six further buttons ignore
 * forResult and act only on release: five go through settingsManager, three of them after a
 * confirmation dialog, and one goes through commandSender.
 */
package com.zenrimex.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import remote.control.input.ButtonInput;
import remote.control.input.ConsumerOutput;
import remote.control.input.HidOutput;
import remote.control.input.KeySender;

import com.zenrimex.core.LayoutIds;
import com.zenrimex.core.StringIds;
import com.zenrimex.core.StyleIds;
import com.zenrimex.core.ViewIds;
import com.zenrimex.ui.ButtonEventListener;
import com.zenrimex.ui.MTImageButton;
import com.zenrimex.ui.MTTextButton;
import com.zenrimex.ui.TouchButton;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons list and the activeButtons map are written only by onCreate and dispatchTouchEvent,
 * both of which Android calls on the main thread; the key listeners read forResult and write
 * resultInputs.
 */
public class FunctionKeys extends AppCompatActivity {
    /**
     * Sets the hit-test order for touches: the first button in this list that contains the point
     * wins, so the order of adding in onCreate decides which key takes a point where keys overlap.
     * Only buttons in this list take part in the custom dispatch.
     */
    private List<TouchButton> buttons = new ArrayList<>();
    /**
     * Maps a pointer id to the button that pointer holds. An id is present only while its button
     * is pressed, so every setPressed(false) done in dispatchTouchEvent is paired with a remove or
     * a clear.
     */
    private SparseArray<TouchButton> activeButtons = new SparseArray<>();
    /**
     * In direct mode every key listener calls this with the key's code: true on press, false on
     * release.
     */
    private KeySender keySender = new KeySender();
    /**
     * Used only by the keyboard button's release.
     */
    private HidOutput commandSender = new HidOutput();
    /**
     * Used by the bluetooth, wifi, usb, mouse and joypad buttons. The first three call it only
     * from their dialog's confirm button.
     */
    private ConsumerOutput settingsManager = new ConsumerOutput();
    /**
     * Read once from the launching intent in onCreate. Listeners check it on every event, so it
     * fixes the mode for the whole life of the activity.
     */
    private boolean forResult = false;
    /**
     * Holds at most two entries, "downInput" and "upInput", because each store overwrites the
     * value already under that name. If a second key is pressed before any release, its downInput
     * replaces the first one, and whichever key is released first supplies upInput and finishes.
     */
    private Bundle resultInputs = new Bundle();

    /**
     * Called from a key's release in result mode, after that key's upInput is stored. The returned
     * extra "inputs" therefore holds that upInput and the latest downInput, if a press was
     * recorded.
     */
    private void finishWithInputs(){
        Intent resultData = new Intent();
        resultData.putExtra("inputs", resultInputs);
        setResult(Activity.RESULT_OK, resultData);
        finish();
    }

    /**
     * Claims a touch when it lands on a tracked key, or when a finger lifts over any key or lifts
     * one that holds a key. A claimed touch skips the normal view dispatch, and everything else
     * goes to super. Moves and cancels are always passed on as well.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Set to true only by the down and up branches when they find a key. When it stays false,
        // the event falls through to super.
        boolean eventProcessed = false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // A pointer with no entry is skipped, so a finger that started off every key, or
                // already slid off one, does nothing here. A finger that slides onto a key does
                // not press it; only down events press keys.
                for (int i = 0; i < ev.getPointerCount(); i++) {
                    TouchButton btn = activeButtons.get(ev.getPointerId(i));
                    if (btn == null) continue;
                    // Example: the finger with id 2 holds f5 and drifts outside f5's bounds.
                    // containsPoint is false, so f5 is unpressed and id 2 is dropped, and f5 stays
                    // unpressed even if the finger comes back, until a new down.
                    if (!btn.containsPoint(ev.getX(i), ev.getY(i))) {
                        btn.setPressed(false);
                        activeButtons.remove(ev.getPointerId(i));
                        // Every pointer in the event is checked, so several buttons can be
                        // released by the same move.
                    }
                }
                break;
            // ACTION_DOWN carries only the first finger, so index 0 gives both its position and
            // its id.
            case MotionEvent.ACTION_DOWN:
                float x = ev.getX(0);
                float y = ev.getY(0);
                // Stops at the first button that contains the point. If none does, nothing is
                // recorded and the event goes to super.
                for (int i = 0; i < buttons.size(); i++) {
                    if (buttons.get(i).containsPoint(x, y)) {
                        buttons.get(i).setPressed(true);
                        activeButtons.put(ev.getPointerId(0), buttons.get(i));
                        eventProcessed = true;
                        break;
                    }
                }
                break;
            // A later finger is at getActionIndex(), not at index 0. Its id is stored rather than
            // its index, because indices shift as other fingers lift while ids stay fixed for the
            // whole gesture.
            case MotionEvent.ACTION_POINTER_DOWN:
                x = ev.getX(ev.getActionIndex());
                y = ev.getY(ev.getActionIndex());
                for (int i = 0; i < buttons.size(); i++) {
                    if (buttons.get(i).containsPoint(x, y)) {
                        buttons.get(i).setPressed(true);
                        activeButtons.put(ev.getPointerId(ev.getActionIndex()), buttons.get(i));
                        eventProcessed = true;
                        break;
                    }
                }
                break;
            // The button released is the activeButtons entry of the lifting finger, wherever it
            // lifts. The position only decides whether a lift over a button is claimed.
            case MotionEvent.ACTION_POINTER_UP:
                // Example with two fingers: id 0 goes down on f1, giving {0: f1}; id 1 goes down
                // on f2 at index 1, giving {0: f1, 1: f2}. When id 0 lifts, its action index is 0,
                // so f1 is released and {1: f2} remains.
                x = ev.getX(ev.getActionIndex());
                y = ev.getY(ev.getActionIndex());
                TouchButton held = activeButtons.get(ev.getPointerId(ev.getActionIndex()));
                if (held != null) {
                    held.setPressed(false);
                    activeButtons.remove(ev.getPointerId(ev.getActionIndex()));
                    eventProcessed = true;
                }
                // Claims the lift when it ends over any key, even if this finger held nothing, so
                // such a lift never reaches super.
                for (int i = 0; i < buttons.size(); i++) {
                    if (buttons.get(i).containsPoint(x, y)) {
                        eventProcessed = true;
                        break;
                    }
                }
                break;
            // The last finger to lift is at index 0 even if it was not the first one down.
            // Continuing the example, id 1 is now at index 0, so getPointerId(0) returns 1, f2 is
            // released and the map becomes empty.
            case MotionEvent.ACTION_UP:
                x = ev.getX(0);
                y = ev.getY(0);
                held = activeButtons.get(ev.getPointerId(0));
                if (held != null) {
                    held.setPressed(false);
                    activeButtons.remove(ev.getPointerId(0));
                    eventProcessed = true;
                }
                for (int i = 0; i < buttons.size(); i++) {
                    if (buttons.get(i).containsPoint(x, y)) {
                        eventProcessed = true;
                        break;
                    }
                }
                break;
            // The gesture was taken away, so every held button is released.
            case MotionEvent.ACTION_CANCEL:
                // Unpresses each held button by walking the values before clearing, because clear
                // alone would leave each button's pressed state set. eventProcessed stays false,
                // so the cancel also reaches super.
                for (int i = 0; i < activeButtons.size(); i++) {
                    activeButtons.valueAt(i).setPressed(false);
                }
                activeButtons.clear();
                break;
        }
        // super.dispatchTouchEvent runs only when no key claimed the event, because of the short
        // circuit. The method returns false only when neither this code nor super handled the
        // event.
        if (!eventProcessed && !super.dispatchTouchEvent(ev)) {
            return false;
        }
        return true;
    }

    /**
     * Reads the mode, inflates the layout, applies the vibration setting and then binds every key.
     * The listeners read forResult only when an event happens, so the mode is already set before
     * any key can fire.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra gives false, which means direct mode.
        forResult = getIntent().getBooleanExtra("forResult", false);

        // The layout must be set before findViewById, or none of the view ids below would be
        // found.
        setContentView(LayoutIds.functionKeys);

        // Both button classes read the same "key_vibrate" preference, which is true when unset, so
        // text keys and image keys always share one vibration setting.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        MTTextButton.configureVibration(this, sp.getBoolean("key_vibrate", true));
        MTImageButton.configureVibration(this, sp.getBoolean("key_vibrate", true));

        // ButtonInput's first argument: 1 = key released, 0 = key pressed
        TouchButton printScreen = findViewById(ViewIds.printScreenKey);
        // Each key follows this pattern with its own code: onPress records or sends the down,
        // onRelease records or sends the up, and in result mode the release also finishes the
        // activity. The code appears four times per key, and all four must change together.
        printScreen.setOnEventListener(new ButtonEventListener() {

            @Override
            public void onRelease() {
                // In result mode the release stores upInput before finishing, so the returned
                // bundle includes it. In direct mode nothing is stored and the activity stays open
                // for more keys.
                if (forResult) {
                    // Example: releasing print screen in result mode stores ButtonInput(1, 70) as
                    // upInput. finishWithInputs then returns it together with the ButtonInput(0,
                    // 70) that the earlier press stored.
                    resultInputs.putSerializable("upInput", new ButtonInput(1, 70));
                    finishWithInputs();
                }else{
                    keySender.sendKey(70, false);
                }
            }

            // A press never finishes the activity. In result mode it only stores downInput, which
            // the next press of any key overwrites.
            @Override
            public void onPress() {
                if (forResult) {
                    resultInputs.putSerializable("downInput", new ButtonInput(0, 70));
                }else{
                    keySender.sendKey(70, true);
                }
            }
        });
        // Adding the key to buttons is what lets dispatchTouchEvent hit-test it. A key that is
        // bound but not added is never pressed by that dispatch.
        buttons.add(printScreen);
        // Same pattern as print screen, with code 71.
        TouchButton scrollLock = findViewById(ViewIds.scrollLockKey);
        scrollLock.setOnEventListener(new ButtonEventListener() {

            @Override
            public void onRelease() {
                if (forResult) {
                    resultInputs.putSerializable("upInput", new ButtonInput(1, 71));
                    finishWithInputs();
                }else{
                    keySender.sendKey(71, false);
                }
            }

            @Override
            public void onPress() {
                if (forResult) {
                    resultInputs.putSerializable("downInput", new ButtonInput(0, 71));
                }else{
                    keySender.sendKey(71, true);
                }
            }
        });
        buttons.add(scrollLock);
        // Same pattern, with code 72, which completes the run 70 to 72 for the first three keys.
        TouchButton pause = findViewById(ViewIds.pauseKey);
        pause.setOnEventListener(new ButtonEventListener() {

            @Override
            public void onRelease() {
                if (forResult) {
                    resultInputs.putSerializable("upInput", new ButtonInput(1, 72));
                    finishWithInputs();
                }else{
                    keySender.sendKey(72, false);
                }
            }

            @Override
            public void onPress() {
                if (forResult) {
                    resultInputs.putSerializable("downInput", new ButtonInput(0, 72));
                }else{
                    keySender.sendKey(72, true);
                }

            }
        });
        buttons.add(pause);
        // f1 to f6 use the consecutive codes 58 to 63, and f7 to f12 continue with 64 to 69, so
        // each key's code stands on its own and must be set in its own four calls.
        TouchButton f1 = findViewById(ViewIds.f1Key);
        f1.setOnEventListener(new ButtonEventListener() {

            @Override
            public void onRelease() {
                if (forResult) {
                    resultInputs.putSerializable("upInput", new ButtonInput(1, 58));
                    finishWithInputs();
                }else{
                    keySender.sendKey(58, false);
                }
            }

            @Override
            public void onPress() {
                if (forResult) {
                    resultInputs.putSerializable("downInput", new ButtonInput(0, 58));
                }else{
                    keySender.sendKey(58, true);
                }
            }
        });
        buttons.add(f1);
        TouchButton f2 = findViewById(ViewIds.f2Key);
        f2.setOnEventListener(new ButtonEventListener() {

            @Override
            public void onRelease() {
                if (forResult) {
                    resultInputs.putSerializable("upInput", new ButtonInput(1, 59));
                    finishWithInputs();
                }else{
                    keySender.sendKey(59, false);
                }
            }

            @Override
            public void onPress() {
                if (forResult) {
                    resultInputs.putSerializable("downInput", new ButtonInput(0, 59));
                }else{
                    keySender.sendKey(59, true);
                }
            }
        });
        buttons.add(f2);
        TouchButton f3 = findViewById(ViewIds.f3Key);
        f3.setOnEventListener(new ButtonEventListener() {

            @Override
            public void onRelease() {
                if (forResult) {
                    resultInputs.putSerializable("upInput", new ButtonInput(1, 60));
                    finishWithInputs();
                }else{
                    keySender.sendKey(60, false);
                }
            }

            @Override
            public void onPress() {
                if (forResult) {
                    resultInputs.putSerializable("downInput", new ButtonInput(0, 60));
                }else{
                    keySender.sendKey(60, true);
                }

            }
        });
        buttons.add(f3);
        TouchButton f4 = findViewById(ViewIds.f4Key);
        f4.setOnEventListener(new ButtonEventListener() {

            @Override
            public void onRelease() {
                if (forResult) {
                    resultInputs.putSerializable("upInput", new ButtonInput(1, 61));
                    finishWithInputs();
                }else{
                    keySender.sendKey(61, false);
                }
            }

            @Override
            public void onPress() {
                if (forResult) {
                    resultInputs.putSerializable("downInput", new ButtonInput(0, 61));
                }else{
                    keySender.sendKey(61, true);
                }
            }
        });
        buttons.add(f4);
        TouchButton f5 = findViewById(ViewIds.f5Key);
        f5.setOnEventListener(new ButtonEventListener() {

            @Override
            public void onRelease() {
                if (forResult) {
                    resultInputs.putSerializable("upInput", new ButtonInput(1, 62));
                    finishWithInputs();
                }else{
                    keySender.sendKey(62, false);
                }
            }

            @Override
            public void onPress() {
                if (forResult) {
                    resultInputs.putSerializable("downInput", new ButtonInput(0, 62));
                }else{
                    keySender.sendKey(62, true);
                }
            }
        });
        buttons.add(f5);
        TouchButton f6 = findViewById(ViewIds.f6Key);
        f6.setOnEventListener(new ButtonEventListener() {
            @Override
            public void onRelease() {
                if (forResult) {
                    resultInputs.putSerializable("upInput", new ButtonInput(1, 63));
                    finishWithInputs();
                }else{
                    keySender.sendKey(63, false);
                }
            }

            @Override
            public void onPress() {
                if (forResult) {
                    resultInputs.putSerializable("downInput", new ButtonInput(0, 63));
                }else{
                    keySender.sendKey(63, true);
                }
            }
        });
        buttons.add(f6);
        // insert, home and pageUp use 73 to 75, and delete, end and pageDown later use 76 to 78.
        // Hit-test priority comes from the position in the list, not from the code.
        TouchButton insert = findViewById(ViewIds.insertKey);
        insert.setOnEventListener(new ButtonEventListener() {

            @Override
            public void onRelease() {
                if (forResult) {
                    resultInputs.putSerializable("upInput", new ButtonInput(1, 73));
                    finishWithInputs();
                }else{
                    keySender.sendKey(73, false);
                }
            }

            @Override
            public void onPress() {
                if (forResult) {
                    resultInputs.putSerializable("downInput", new ButtonInput(0, 73));
                }else{
                    keySender.sendKey(73, true);
                }
            }
        });
        buttons.add(insert);
        TouchButton home = findViewById(ViewIds.homeKey);
        home.setOnEventListener(new ButtonEventListener() {

            @Override
            public void onRelease() {
                if (forResult) {
                    resultInputs.putSerializable("upInput", new ButtonInput(1, 74));
                    finishWithInputs();
                }else{
                    keySender.sendKey(74, false);
                }
            }

            @Override
            public void onPress() {
                if (forResult) {
                    resultInputs.putSerializable("downInput", new ButtonInput(0, 74));
                }else{
                    keySender.sendKey(74, true);
                }
            }
        });
        buttons.add(home);
        TouchButton pageUp = findViewById(ViewIds.pageUpKey);
        pageUp.setOnEventListener(new ButtonEventListener() {

            @Override
            public void onRelease() {
                if (forResult) {
                    resultInputs.putSerializable("upInput", new ButtonInput(1, 75));
                    finishWithInputs();
                }else{
                    keySender.sendKey(75, false);
                }
            }

            @Override
            public void onPress() {
                if (forResult) {
                    resultInputs.putSerializable("downInput", new ButtonInput(0, 75));
                }else{
                    keySender.sendKey(75, true);
                }
            }
        });
        buttons.add(pageUp);
        // f7 is added after pageUp, so the list order follows the order of binding here, not the
        // numeric order of the codes.
        TouchButton f7 = findViewById(ViewIds.f7Key);
        f7.setOnEventListener(new ButtonEventListener() {

            @Override
            public void onRelease() {
                if (forResult) {
                    resultInputs.putSerializable("upInput", new ButtonInput(1, 64));
                    finishWithInputs();
                }else{
                    keySender.sendKey(64, false);
                }
            }

            @Override
            public void onPress() {
                if (forResult) {
                    resultInputs.putSerializable("downInput", new ButtonInput(0, 64));
                }else{
                    keySender.sendKey(64, true);
                }
            }
        });
        buttons.add(f7);
        TouchButton f8 = findViewById(ViewIds.f8Key);
        f8.setOnEventListener(new ButtonEventListener() {

            @Override
            public void onRelease() {
                if (forResult) {
                    resultInputs.putSerializable("upInput", new ButtonInput(1, 65));
                    finishWithInputs();
                }else{
                    keySender.sendKey(65, false);
                }
            }

            @Override
            public void onPress() {
                if (forResult) {
                    resultInputs.putSerializable("downInput", new ButtonInput(0, 65));
                }else{
                    keySender.sendKey(65, true);
                }
            }
        });
        buttons.add(f8);
        TouchButton f9 = findViewById(ViewIds.f9Key);
        f9.setOnEventListener(new ButtonEventListener() {

            @Override
            public void onRelease() {
                if (forResult) {
                    resultInputs.putSerializable("upInput", new ButtonInput(1, 66));
                    finishWithInputs();
                }else{
                    keySender.sendKey(66, false);
                }
            }

            @Override
            public void onPress() {
                if (forResult) {
                    resultInputs.putSerializable("downInput", new ButtonInput(0, 66));
                }else{
                    keySender.sendKey(66, true);
                }
            }
        });
        buttons.add(f9);
        TouchButton f10 = findViewById(ViewIds.f10Key);
        f10.setOnEventListener(new ButtonEventListener() {

            @Override
            public void onRelease() {
                if (forResult) {
                    resultInputs.putSerializable("upInput", new ButtonInput(1, 67));
                    finishWithInputs();
                }else{
                    keySender.sendKey(67, false);
                }
            }

            @Override
            public void onPress() {
                if (forResult) {
                    resultInputs.putSerializable("downInput", new ButtonInput(0, 67));
                }else{
                    keySender.sendKey(67, true);
                }

            }
        });
        buttons.add(f10);
        TouchButton f11 = findViewById(ViewIds.f11Key);
        f11.setOnEventListener(new ButtonEventListener() {

            @Override
            public void onRelease() {
                if (forResult) {
                    resultInputs.putSerializable("upInput", new ButtonInput(1, 68));
                    finishWithInputs();
                }else{
                    keySender.sendKey(68, false);
                }
            }

            @Override
            public void onPress() {
                if (forResult) {
                    resultInputs.putSerializable("downInput", new ButtonInput(0, 68));
                }else{
                    keySender.sendKey(68, true);
                }
            }
        });
        buttons.add(f11);
        TouchButton f12 = findViewById(ViewIds.f12Key);
        f12.setOnEventListener(new ButtonEventListener() {

            @Override
            public void onRelease() {
                if (forResult) {
                    resultInputs.putSerializable("upInput", new ButtonInput(1, 69));
                    finishWithInputs();
                }else{
                    keySender.sendKey(69, false);
                }
            }

            @Override
            public void onPress() {
                if (forResult) {
                    resultInputs.putSerializable("downInput", new ButtonInput(0, 69));
                }else{
                    keySender.sendKey(69, true);
                }
            }
        });
        buttons.add(f12);
        // Same pattern, with code 76.
        TouchButton delete = findViewById(ViewIds.deleteKey);
        delete.setOnEventListener(new ButtonEventListener() {

            @Override
            public void onRelease() {
                if (forResult) {
                    resultInputs.putSerializable("upInput", new ButtonInput(1, 76));
                    finishWithInputs();
                }else{
                    keySender.sendKey(76, false);
                }
            }

            @Override
            public void onPress() {
                if (forResult) {
                    resultInputs.putSerializable("downInput", new ButtonInput(0, 76));
                }else{
                    keySender.sendKey(76, true);
                }
            }
        });
        buttons.add(delete);
        TouchButton end = findViewById(ViewIds.endKey);
        end.setOnEventListener(new ButtonEventListener() {

            @Override
            public void onRelease() {
                if (forResult) {
                    resultInputs.putSerializable("upInput", new ButtonInput(1, 77));
                    finishWithInputs();
                }else{
                    keySender.sendKey(77, false);
                }
            }

            @Override
            public void onPress() {
                if (forResult) {
                    resultInputs.putSerializable("downInput", new ButtonInput(0, 77));
                }else{
                    keySender.sendKey(77, true);
                }
            }
        });
        buttons.add(end);
        TouchButton pageDown = findViewById(ViewIds.pageDownKey);
        pageDown.setOnEventListener(new ButtonEventListener() {

            @Override
            public void onRelease() {
                if (forResult) {
                    resultInputs.putSerializable("upInput", new ButtonInput(1, 78));
                    finishWithInputs();
                }else{
                    keySender.sendKey(78, false);
                }
            }

            @Override
            public void onPress() {
                if (forResult) {
                    resultInputs.putSerializable("downInput", new ButtonInput(0, 78));
                }else{
                    keySender.sendKey(78, true);
                }
            }
        });
        buttons.add(pageDown);
        // The bluetooth, wifi and usb buttons share one shape: nothing happens on press, and
        // release opens a themed dialog whose confirm button calls the matching settingsManager
        // trigger. They ignore forResult, so in result mode they neither record inputs nor finish.
        TouchButton bluetooth = findViewById(ViewIds.bluetoothButton);
        bluetooth.setOnEventListener(new ButtonEventListener() {
            @Override
            public void onRelease() {
                // FunctionKeys.this is passed because this inside the anonymous listener is the
                // listener, not the activity. A new dialog is built and shown on every release.
                AlertDialog.Builder builder = new AlertDialog.Builder(FunctionKeys.this, StyleIds.dialogTheme);
                builder.setMessage(getText(StringIds.bluetoothMessage).toString());
                builder.setTitle(StringIds.bluetoothTitle);
                // The trigger runs only when confirm is pressed. The cancel handler is empty, so
                // cancelling just closes the dialog through AlertDialog's default dismissal.
                builder.setPositiveButton(getText(StringIds.confirm), (dialog, id) -> { // User clicked OK button
                    settingsManager.triggerBluetooth();
                });
                builder.setNegativeButton(getText(StringIds.cancel), (dialog, id) -> {

                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }

            @Override
            public void onPress() {

            }
        });
        buttons.add(bluetooth);
        TouchButton wifi = findViewById(ViewIds.wifiButton);
        wifi.setOnEventListener(new ButtonEventListener() {
            @Override
            public void onRelease() {
                // Same shape as bluetooth, using the wifi strings and triggerWifi.
                AlertDialog.Builder builder = new AlertDialog.Builder(FunctionKeys.this, StyleIds.dialogTheme);
                builder.setMessage(getText(StringIds.wifiMessage).toString());
                builder.setTitle(StringIds.wifiTitle);
                builder.setPositiveButton(getText(StringIds.confirm), (dialog, id) -> { // User clicked OK button
                    settingsManager.triggerWifi();
                });
                builder.setNegativeButton(getText(StringIds.cancel), (dialog, id) -> {

                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }

            @Override
            public void onPress() {

            }
        });
        buttons.add(wifi);
        TouchButton usb = findViewById(ViewIds.usbButton);
        usb.setOnEventListener(new ButtonEventListener() {
            @Override
            public void onRelease() {
                // Same shape as bluetooth, using the usb strings and triggerUsb.
                AlertDialog.Builder builder = new AlertDialog.Builder(FunctionKeys.this, StyleIds.dialogTheme);
                builder.setMessage(getText(StringIds.usbMessage).toString());
                builder.setTitle(StringIds.usbTitle);
                builder.setPositiveButton(getText(StringIds.confirm), (dialog, id) -> { // User clicked OK button
                    settingsManager.triggerUsb();
                });
                builder.setNegativeButton(getText(StringIds.cancel), (dialog, id) -> {

                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }

            @Override
            public void onPress() {

            }
        });
        buttons.add(usb);
        // Unlike the three buttons above, keyboard acts on release with no dialog, and it goes
        // through commandSender rather than settingsManager.
        TouchButton keyboard = findViewById(ViewIds.keyboardButton);
        keyboard.setOnEventListener(new ButtonEventListener() {
            @Override
            public void onRelease() {
                commandSender.triggerKeyboard();
            }

            @Override
            public void onPress() {

            }
        });
        buttons.add(keyboard);
        // mouse and joypad also act at once on release through settingsManager, with no dialog and
        // whatever the value of forResult.
        TouchButton mouse = findViewById(ViewIds.mouseButton);
        mouse.setOnEventListener(new ButtonEventListener() {
            @Override
            public void onRelease() {
                settingsManager.triggerMouse();
            }

            @Override
            public void onPress() {

            }
        });
        buttons.add(mouse);
        TouchButton joypad = findViewById(ViewIds.joypadButton);
        joypad.setOnEventListener(new ButtonEventListener() {
            @Override
            public void onRelease() {
                settingsManager.triggerJoypad();
            }

            @Override
            public void onPress() {

            }
        });
        // This last add completes the list of 27 hit-tested buttons. A touch that lands outside
        // all of them falls through to super.
        buttons.add(joypad);
    }
}
