/*
 * Shows an image and tells any TrackedBitmapDrawable whether it is currently on screen, including
 * ones nested inside LayerDrawable layers. The flag is set when a drawable is assigned, cleared
 * when it is replaced, and cleared on detach by dropping the image. onDraw then strokes every Path
 * in paths over the image with a red, round-joined, 5-pixel anti-aliased paint.
 */
package com.zenrimex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;

import com.zenrimex.bitmaputil.TrackedBitmapDrawable;

import java.util.ArrayList;
import java.util.List;

public class ImageViewEx extends androidx.appcompat.widget.o {
    private List<Path> paths = new ArrayList<>();
    private Path currentPath;
    private Paint paint;


    public ImageViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Paint params
        currentPath = null;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(5);
    }

    /**
     * Recurses through nested layers. Null and any other drawable type match neither branch and
     * are ignored.
     */
    private static void applyFlagToDrawable(Drawable d, boolean displayed) {
        if (d instanceof TrackedBitmapDrawable) {
            ((TrackedBitmapDrawable) d).setDisplayed(displayed);
        } else if (d instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) d;
            for (int i = 0, z = layerDrawable.getNumberOfLayers(); i < z; i++)
                applyFlagToDrawable(layerDrawable.getDrawable(i), displayed);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the image drops the displayed flag on the current drawable. The image is not
        // restored on reattach.
        setImageDrawable(null);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Path path : paths) {
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // The old drawable is read before super replaces it. The new one is flagged first, then
        // the old one is unflagged.
        Drawable tmp = getDrawable();
        super.setImageDrawable(drawable);
        applyFlagToDrawable(drawable, true);
        applyFlagToDrawable(tmp, false);
    }


}
