/*
 * Builds an image button that ignores touches itself; its press state is driven from outside
 * through setPressed. Each real press or release change is reported to a ButtonEventListener, and
 * a press can trigger a short vibration. isPointInside lets the caller hit-test window coordinates
 * against the button. The vibrator and the enable flag are static, so they are shared by every
 * instance.
 */
package com.zenrimex.ui;

import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class MTImageButton extends androidx.appcompat.widget.m implements TouchButton {
    /**
     * Null until configureVibration runs, and vibrate() does nothing while it is null.
     */
    private static Vibrator vibrator;
    private static boolean vibrateEnabled = true;
    private ButtonEventListener listener;

    public MTImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        listener = null;
    }

    /**
     * Emits vibration
     */
    private void vibrate(){
        if(vibrator != null) {
            // A 20 ms pulse.
            vibrator.vibrate(20);
        }
    }

    /**
     * Sets up whether to emit vibration when buttons are pressed
     */
    public static void configureVibration(Context context, boolean enabled){
        // The Vibrator is fetched only on the first call, and later calls change only the flag.
        if(vibrator == null)
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrateEnabled = enabled;
    }

    @Override
    public boolean isPointInside(float x, float y) {
        int[] location = new int[2];
        getLocationInWindow(location);
        // The bounds are strict, so edge points count as outside. With location (10, 20) and width
        // 50, x 10 and x 60 are outside while x 59 is inside.
        return (x > location[0] && x < (location[0] + getWidth())
                && y > location[1] && y < (location[1] + getHeight()));
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return new ViewInputConnection(this, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is consumed without action, so press changes come only from setPressed
        // calls.
        return true;
    }


    @Override
    public void setOnEventListener(ButtonEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPressed(boolean pressed) {
        // The listener fires only when the state actually changes. Vibration needs both a listener
        // and the enabled flag.
        final boolean needRefresh = (isPressed() != pressed); // avoid refreshing button with the same state
        if (pressed) {
            if (needRefresh) {
                if (listener != null) {
                    listener.onPress();
                    if(vibrateEnabled)
                        vibrate();
                }
            }
        } else {
            if (needRefresh) {
                if (listener != null) {
                    listener.onRelease();
                }
            }
        }
        super.setPressed(pressed);
    }

}
