package com.zenrimex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;

import androidx.constraintlayout.widget.ConstraintLayout;

public final class CameraContainer extends ConstraintLayout {
   private float offsetX;
   private float offsetY;
   public CameraContainer(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   // Lets the user drag this view around, kept inside the parent's bounds.
   @Override
   public boolean dispatchTouchEvent(MotionEvent event) {
      if (event == null) {
         return false;
      } else {
         switch(event.getAction()) {
         // Action 0 is ACTION_DOWN; it stores the offset between the view's position and the
         // finger so the view does not jump to the touch point.
         case 0:
            // Remember where the finger touched relative to the view's position.
            this.offsetX = this.getX() - event.getRawX();
            this.offsetY = this.getY() - event.getRawY();
            break;
         case 2:
            ViewParent viewParent = this.getParent();
            View parent = viewParent instanceof View ? (View)viewParent : null;
            if (parent == null) {
               // With no View parent there are no bounds to clamp to, so the move is not applied.
               return super.dispatchTouchEvent(event);
            }

            // The max is applied before the min, so if the view is wider than its parent the min
            // wins and X goes negative. With parent 1000, view 200 and raw 900 plus offset -50, X
            // = min(800, 850) = 800.
            float clampedX = Math.max(0.0F, event.getRawX() + this.offsetX);
            float targetX = Math.min(parent.getWidth() - this.getWidth(), clampedX);
            float clampedY = Math.max(0.0F, event.getRawY() + this.offsetY);
            float targetY = Math.min(parent.getHeight() - this.getHeight(), clampedY);
            ViewPropertyAnimator animator = this.animate();
            if (animator != null) {
               animator.x(targetX);
               animator.y(targetY);
               // A zero duration moves the view to the target at once on each move event.
               animator.setDuration(0L);
               animator.start();
            }
         }

         // The event is still dispatched, so child views keep getting touches while dragging.
         return super.dispatchTouchEvent(event);
      }
   }
}
