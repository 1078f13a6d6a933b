/*
 * A TextureView that lets the user pinch-zoom and pan with one finger over what it displays, while
 * keeping the content covering the whole view. Every touch goes through dispatchTouchEvent. There
 * each event is fed to a ScaleGestureDetector, whose ScaleListener does the scaling, and
 * single-pointer moves do the panning. Both paths copy transformMatrix, change the copy, test it
 * with isTransformValid, and only then store it and pass it to setTransform. All of this happens
 * only while zoomEnabled is true.
 */
package com.zenrimex.core.ui.camera;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.zenrimex.ui.ViewInputConnection;

public class CameraStreamTextureView extends TextureView {
    /**
     * Created by init from the constructor, so it is never null once the view exists.
     */
    ScaleGestureDetector scaleDetector;

    /**
     * The current transform shared by the pan and scale paths. It starts as identity, meaning no
     * zoom.
     */
    Matrix transformMatrix = new Matrix();
    boolean zoomEnabled = false;
    /**
     * The last position of pointer 0. When hasLastTouch is false, the next move only records a
     * position and does not pan.
     */
    private float lastTouchX;
    private float lastTouchY;
    private boolean hasLastTouch = false;

    public CameraStreamTextureView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    private void init() {
        this.scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    // Valid when the view's corners, mapped back through the inverse transform, stay inside the view.
    private boolean isTransformValid(Matrix matrix) {
        float width = (float) getWidth();
        float height = (float) getHeight();
        // The view's corners as x,y pairs, going clockwise from the top-left.
        float[] corners = {0.0f, 0.0f, width, 0.0f, width, height, 0.0f, height};
        Matrix matrix2 = new Matrix();
        matrix.invert(matrix2);
        matrix2.mapPoints(corners);
        Log.e("ds", "isTransformValid: " + corners[0] + "," + corners[1] + ", " + corners[2] + "," + corners[3]
                + corners[4] + "," + corners[5] + ", " + corners[6] + "," + corners[7]);
        // Example: a 100-wide view scaled 2x about its centre maps x to 2x-50. The inverse maps
        // the view edges 0 and 100 to 25 and 75, which is valid. A further pan of +60 gives 2x+10,
        // and the inverse maps 0 to -5, which is rejected.
        for (int i = 0; i < 8; i++) {
            if (corners[i] < 0.0f) {
                return false;
            }
        }
        // Equality with the bounds is allowed, so identity is valid, while any zoom below 1x
        // fails.
        return (corners[0] > width || corners[2] > width || corners[4] > width || corners[6] > width
                || corners[1] > height || corners[3] > height || corners[5] > height || corners[7] > height) ? false : true;
    }

    public boolean isZoomEnabled() {
        return this.zoomEnabled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // When zoom is disabled, events are still consumed, because the method returns true, but
        // nothing moves.
        if (isZoomEnabled()) {
            Log.e("ds", "dispatchTouchEvent:isEnableZoom ");
            this.scaleDetector.onTouchEvent(motionEvent);
            // Action 2 is ACTION_MOVE. Only one-finger moves pan; two-finger moves are left to the
            // scale detector.
            // Action 0 is ACTION_DOWN, which records the start point of the pan.
            if (motionEvent.getActionMasked() == 0) {
                this.lastTouchX = motionEvent.getX(0);
                this.lastTouchY = motionEvent.getY(0);
                this.hasLastTouch = true;
            } else if (motionEvent.getActionMasked() == 2 && motionEvent.getPointerCount() == 1) {
                if (this.hasLastTouch) {
                    float x = motionEvent.getX(0) - this.lastTouchX;
                    float y = motionEvent.getY(0) - this.lastTouchY;
                    Matrix matrix = new Matrix(this.transformMatrix);
                    matrix.postTranslate(x, y);
                    if (isTransformValid(matrix)) {
                        this.transformMatrix = matrix;
                        setTransform(matrix);
                    }
                }
                // The point is updated even when the pan was rejected, so a blocked drag does not
                // build up and jump later.
                this.lastTouchX = motionEvent.getX(0);
                this.lastTouchY = motionEvent.getY(0);
                this.hasLastTouch = true;
            } else {
                // Up, cancel and extra-pointer events clear the start point. That way, after a
                // second finger lifts, the first move does not jump by however far pointer 0 moved
                // in the meantime.
                this.hasLastTouch = false;
            }
        }
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        return new ViewInputConnection(this, false);
    }

    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            Matrix matrix = new Matrix(CameraStreamTextureView.this.transformMatrix);
            matrix.postScale(scaleGestureDetector.getScaleFactor(), scaleGestureDetector.getScaleFactor(),
                    scaleGestureDetector.getFocusX(), scaleGestureDetector.getFocusY());
            if (CameraStreamTextureView.this.isTransformValid(matrix)) {
                CameraStreamTextureView cameraStreamTextureView = CameraStreamTextureView.this;
                cameraStreamTextureView.transformMatrix = matrix;
                cameraStreamTextureView.setTransform(matrix);
            } else {
                float width = (float) CameraStreamTextureView.this.getWidth();
                float height = (float) CameraStreamTextureView.this.getHeight();
                float[] corners = {0.0f, 0.0f, width, 0.0f, width, height, 0.0f, height};
                // This is a forward mapping, unlike the one in isTransformValid. It gives where
                // the content's corners sit on screen: [0] and [1] are the left and top edges, [2]
                // the right edge and [5] the bottom edge.
                CameraStreamTextureView.this.transformMatrix.mapPoints(corners);
                Log.e("ds", "onScale: " + width + ": " + height + "   " + corners[0] + "," + corners[1]
                        + ", " + corners[2] + "," + corners[3] + ", " + corners[4] + "," + corners[5] + ", " + corners[6] + ","
                        + corners[7]);
                float focusX = scaleGestureDetector.getFocusX();
                float focusY = scaleGestureDetector.getFocusY();
                // If the content exactly fills the view along either axis, the transform is reset
                // to identity instead of being adjusted.
                if ((corners[0] != 0.0f || corners[2] != width) && (corners[1] != 0.0f || corners[5] != height)) {
                    // Anchor the scale on edges that already sit close to the view border.
                    if (Math.abs(corners[0] - 0.0f) < 10.0f) {
                        focusX = 0.0f;
                    }
                    // If both edges are within 10 pixels, the later check wins, so the right or
                    // bottom edge takes priority.
                    if (Math.abs(corners[2] - width) < 10.0f) {
                        focusX = width;
                    }
                    if (Math.abs(corners[1] - 0.0f) < 10.0f) {
                        focusY = 0.0f;
                    }
                    if (Math.abs(corners[5] - height) < 10.0f) {
                        focusY = height;
                    }
                    // Example in a 100x100 view, with content at 2x and its left edge at 0: a
                    // pinch with factor 0.9 at focus x 80 would move the left edge to 8 and leave
                    // a gap, which is invalid. With the focus snapped to 0, the left edge stays at
                    // 0 and the right edge moves to 180, which is valid.
                    Matrix matrix2 = new Matrix(CameraStreamTextureView.this.transformMatrix);
                    matrix2.postScale(scaleGestureDetector.getScaleFactor(), scaleGestureDetector.getScaleFactor(),
                            focusX, focusY);
                    if (CameraStreamTextureView.this.isTransformValid(matrix2)) {
                        // Only stored here; the shared call below applies it.
                        CameraStreamTextureView.this.transformMatrix = matrix2;
                    } else {
                        Log.e("ds", "reset: ");
                        CameraStreamTextureView.this.transformMatrix.reset();
                    }
                } else {
                    CameraStreamTextureView.this.transformMatrix.reset();
                }
            }

            CameraStreamTextureView cameraStreamTextureView2 = CameraStreamTextureView.this;
            // Applies transformMatrix in every branch, including after a reset.
            cameraStreamTextureView2.setTransform(cameraStreamTextureView2.transformMatrix);
            // Returning true tells the detector the factor was used, so the next factor is
            // measured from this event.
            return true;
        }
    }
}
