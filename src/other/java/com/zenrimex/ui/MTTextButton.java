/*
 * Same press model as MTImageButton on a different base class: touches are swallowed, setPressed
 * reports state changes to a ButtonEventListener and vibrates on press. Its vibrator and flag are
 * its own static fields, so configuring MTImageButton leaves these untouched.
 */
package com.zenrimex.ui;

import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.f_2;

public class MTTextButton extends f_2 implements TouchButton {
    /**
     * Shared by all instances of this class and null until configureVibration runs.
     */
    private static Vibrator vibrator;
    private static boolean vibrateEnabled = true;
    private ButtonEventListener listener;

    public MTTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        listener = null;
    }

    private void vibrate(){
        if(vibrator != null) {
            vibrator.vibrate(20);
        }
    }

    /**
     * Only the first call's context supplies the Vibrator, and later calls only toggle vibration.
     */
    public static void configureVibration(Context context, boolean enabled){
        if(vibrator == null)
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrateEnabled = enabled;
    }

    @Override
    public boolean isPointInside(float x, float y) {
        int[] location = new int[2];
        getLocationInWindow(location);
        // Edges are excluded: with location (0, 0) and width 40, x 40 misses while x 39 hits.
        return (x > location[0] && x < (location[0] + getWidth())
                && y > location[1] && y < (location[1] + getHeight()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch, so this view's own press tracking never runs.
        return true;
    }

    @Override
    public void setOnEventListener(ButtonEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPressed(boolean pressed) {
        // Repeated calls with the same state are ignored. Vibration happens only on a press with a
        // listener set.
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
