/*
 * Makes a floating action button the user can drag inside its parent, while a touch that barely
 * moves still counts as a click. ACTION_DOWN stores the raw touch point and the offset from the
 * button's position. ACTION_MOVE repositions the button, clamped to the parent's bounds. ACTION_UP
 * compares the end point with the down point to choose between click and drag.
 */
package com.zenrimex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class FabExView extends FloatingActionButton implements View.OnTouchListener{
    private float offsetX;
    private float offsetY;
    private float downRawX;
    private float downRawY;

    public FabExView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // As its own touch listener, onTouch sees every event before the button's normal handling.
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                Log.e("ds","ACTION_DOWN ");
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                // The offset keeps the finger on the same spot of the button. Example: button x
                // 100 and finger at raw 150 give offset -50, so a finger at 250 moves the button
                // to 200.
                offsetX = getX() - event.getRawX();
                offsetY = getY() - event.getRawY();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                ViewParent parentViewGroup = getParent();
                View parent = parentViewGroup instanceof View ? (View)parentViewGroup : null;
                if (parent != null) {
                    float newX = event.getRawX() + offsetX;
                    newX = Math.max(0f,newX);
                    // The upper bound is parent width minus button width, applied last. If the
                    // button is wider than the parent, the result is negative.
                    newX = Math.min(parent.getWidth() - getWidth(), newX);

                    float newY = event.getRawY() + offsetY;
                    newY = Math.max(0f, newY);
                    newY = Math.min(parent.getHeight() - getHeight(), newY);

                    ViewPropertyAnimator viewPropertyAnimator = animate();
                    if(viewPropertyAnimator != null){
                        viewPropertyAnimator.x(newX);
                        viewPropertyAnimator.y(newY);
                        // Zero duration applies the new position at once, so the button tracks the
                        // finger.
                        viewPropertyAnimator.setDuration(0);
                        viewPropertyAnimator.start();
                    }

                    Log.e("ds","ACTION_MOVE "+ newX+", "+newY);
                    return true;
                }
                // With no View parent there are no bounds to clamp to, so the event goes to the
                // default handling below.
                break;
            }
            case MotionEvent.ACTION_UP: {

                float xDiff = event.getRawX() - downRawX;
                float yDiff = event.getRawY() - downRawY;
                // Both axes must move under 10 raw pixels to count as a tap. A move of (6, 8)
                // clicks, and a move of (12, 0) is consumed as a drag without a click.
                boolean xHardlyChanged = Math.abs(xDiff) <10;
                boolean yHardlyChanged = Math.abs(yDiff)<10;
                if(xHardlyChanged && yHardlyChanged) {
                    Log.e("ds", "performClick");
                    return performClick();
                }

                return true;
            }
        }
        // Other actions, such as cancel, get the button's normal touch handling.
        return super.onTouchEvent(event);
    }
}
