/*
 * A circular volume dial drawn as a ring with a 138-degree gap centred on the bottom, plus an
 * accent-coloured progress arc and a draggable thumb bitmap. The shared state is progress (0 to
 * 1), the geometry fields centerX, centerY and radius, and the thumb position; updateThumb turns
 * progress into a thumb position and calls updateGradient, which rebuilds the progress shader.
 * Dragging the thumb, increase and decrease all change progress and push it to VolumeController.
 * onSizeChanged must run before the first draw, because it sets the geometry and, through
 * updateThumb, creates progressPaint, which onDraw uses. When attached, the view wires its child
 * buttons to playback and key sends, then starts ProgressLoadTask to load the current volume off
 * the main thread.
 */
package com.zenrimex.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import common.base.control.VolumeController;
import common.base.control.HidOutput;
import common.base.control.KeySender;
import common.base.util.BitmapUtils;
import common.base.util.ByteCodec;

import com.zenrimex.core.ColorIds;
import com.zenrimex.core.DrawableRes;
import com.zenrimex.core.ViewIds;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class MediaDashboardView extends RelativeLayout {
    public MediaDashboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setWillNotDraw(false);

        // The background ring is 2dp wider than the progress stroke, so a thin black border shows
        // on both sides of the accent arc.
        bgStrokeWidth = ByteCodec.dpToPx(getContext(), 20);
        progressStrokeWidth = ByteCodec.dpToPx(getContext(), 18);

        // The thumb is built in two sizes from the same drawable: 28dp when idle and 33dp while
        // dragging, and the pointer is swapped between them.
        normalBitmap = BitmapUtils.INSTANCE.drawableToBitmap(
                ContextCompat.getDrawable(getContext(), DrawableRes.INDICATOR),
                ByteCodec.dpToPx(getContext(), 28),
                ByteCodec.dpToPx(getContext(), 28));

        activeBitmap = BitmapUtils.INSTANCE.drawableToBitmap(
                ContextCompat.getDrawable(getContext(), DrawableRes.INDICATOR),
                ByteCodec.dpToPx(getContext(), 33),
                ByteCodec.dpToPx(getContext(), 33));
        // The placeholder position of 100,100 is replaced by the first updateThumb call from
        // onSizeChanged.
        indicatorBitmap = normalBitmap;
        indicatorY = 100;
        indicatorX = 100;
    }

    private HidOutput playbackController = new HidOutput();
    private KeySender keySender = new KeySender();

    private Paint bgPaint;
    private Paint progressPaint;
    private float bgStrokeWidth;
    private float progressStrokeWidth;

    private int centerX, centerY;
    private int radius;

    /**
     * The gap is centred on 90 degrees, which is straight down in screen coordinates, so it runs
     * from 21 to 159 degrees and leaves a 222-degree arc for the progress range.
     */
    private float gapAngle = 138; //Circle gap Angle
    /**
     * These six stops are rewritten in place by updateGradient; equal neighbouring positions make
     * hard colour edges instead of fades.
     */
    private int[] gradientColors = {0, 0, 0, 0, 0, 0};
    private float[] gradientPositions = {0, 0, 0, 0, 0, 0};

    private Bitmap indicatorBitmap;
    private Bitmap normalBitmap;
    private Bitmap activeBitmap;
    private float indicatorX, indicatorY;

    private TextView valueText;
    private ImageView iconView;

    private float progress = 0.23f;
    private VolumeController volumeController = new VolumeController();
    /**
     * This is the amount increase and decrease add or subtract before clamping to the 0 to 1
     * range.
     */
    private static float STEP = 0.1f;

    private void updateThumb() {
        // Progress maps linearly onto the arc clockwise from 159 degrees. For example, 0 gives
        // 159, 0.5 gives 270 (the top) and 1 gives 381, which wraps to 21.
        float angle = (float) (progress * (360 - gapAngle) + (180 + gapAngle) / 2);
        angle = angle > 360 ? (angle - 360) : angle;
        indicatorX = (float) (radius * Math.cos(Math.toRadians(angle))) + centerX;
        indicatorY = (float) (radius * Math.sin(Math.toRadians(angle))) + centerY;
        updateGradient();

        // The value text is looked up lazily, because the child views may not exist yet when this
        // first runs from onSizeChanged. The shown number is progress times 100, truncated, so 0.5
        // shows "50".
        if (valueText == null)
            valueText = findViewById(ViewIds.VALUE_TEXT);
        if (valueText != null) {
            String temp = String.format(Locale.getDefault(),
                    "%d",
                    (int) (progress * 100));
            valueText.setText(temp);
        }

        invalidate();
    }

    private void updateGradient() {

        // This is 159/360, about 0.4417, the gradient fraction where the arc starts.
        float endPercent = (float) ((180 + gapAngle) / 2 / 360);
        float progressAngle = (float) (progress * (360 - gapAngle) + (180 + gapAngle) / 2);
        progressAngle = progressAngle > 360 ? (progressAngle - 360) : progressAngle;
        float progressPercent = progressAngle / (float) 360;
        // Alpha 0 makes this colour fully transparent whatever its RGB values are.
        int transparent = Color.argb(0,
                1, 1, 1);
        int accentColor = ContextCompat.getColor(getContext(), ColorIds.ACCENT);
        // True only after the angle has wrapped past 360, i.e. progress above about 0.905. The
        // accent then spans two pieces: 0 up to the thumb, and 159 degrees round to 360.
        if (progressAngle <= ((180 - gapAngle) / 2)) {
            gradientColors[0] = accentColor;
            gradientColors[1] = accentColor;
            gradientColors[2] = transparent;
            gradientColors[3] = transparent;
            gradientColors[4] = accentColor;
            gradientColors[5] = accentColor;

            gradientPositions[0] = 0f;
            gradientPositions[1] = progressPercent;
            gradientPositions[2] = progressPercent;
            gradientPositions[3] = endPercent;
            gradientPositions[4] = endPercent;
            gradientPositions[5] = 1f;
        } else {
            gradientColors[0] = transparent;
            gradientColors[1] = transparent;
            gradientColors[2] = accentColor;
            gradientColors[3] = accentColor;
            gradientColors[4] = transparent;
            gradientColors[5] = transparent;

            gradientPositions[0] = 0f;
            gradientPositions[1] = endPercent;
            gradientPositions[2] = endPercent;
            gradientPositions[3] = progressPercent;
            gradientPositions[4] = progressPercent;
            gradientPositions[5] = 1f;
        }

        // The paint is created once and only its shader is replaced on later calls.
        if (progressPaint == null) {
            progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            progressPaint.setStyle(Paint.Style.STROKE);
            progressPaint.setStrokeWidth(progressStrokeWidth);

        }

        // A SweepGradient starts at 3 o'clock and runs clockwise, the same convention as the
        // angles computed above.
        SweepGradient sweepGradient = new SweepGradient(
                centerX, centerY,
                gradientColors,
                gradientPositions
        );

        progressPaint.setShader(sweepGradient);

    }

    /**
     * Only redraws; callers that also need the system volume changed call volumeController
     * themselves.
     */
    private void setProgress(float progress) {
        this.progress = progress;
        updateThumb();
    }

    /**
     * The value is clamped before setProgress, so the thumb and the volume both get at most 1.
     */
    public void increase() {
        progress += STEP;
        if (progress > 1f) progress = 1f;
        setProgress(progress);
        volumeController.setVolume((float) progress);
    }

    /**
     * This mirrors increase: progress is clamped at 0, then the view and the volume are updated.
     */
    public void decrease() {
        progress -= STEP;
        if (progress < 0f) progress = 0f;
        setProgress(progress);
        volumeController.setVolume((float) progress);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        View playImageView = findViewById(ViewIds.PLAY_BUTTON);
        // Each button except play sends a key press immediately followed by its release, so the
        // receiver sees a complete keystroke.
        playImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playbackController.playPause();
            }
        });
        View muteImageView = findViewById(ViewIds.MUTE_BUTTON);
        muteImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                keySender.sendKey(44, true);
                keySender.sendKey(44, false);
            }
        });
        View preImageView = findViewById(ViewIds.PREVIOUS_BUTTON);
        preImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                keySender.sendKey(79, true);
                keySender.sendKey(79, false);
            }
        });
        View nextImageView = findViewById(ViewIds.NEXT_BUTTON);
        nextImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                keySender.sendKey(80, true);
                keySender.sendKey(80, false);
            }
        });
        View rewindImageView = findViewById(ViewIds.REWIND_BUTTON);
        rewindImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                keySender.sendKey(75, true);
                keySender.sendKey(75, false);
            }
        });
        View fastForwardImageView = findViewById(ViewIds.FAST_FORWARD_BUTTON);
        fastForwardImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                keySender.sendKey(78, true);
                keySender.sendKey(78, false);
            }
        });
        // A new load task starts on every attach, so re-attaching the view refreshes the dial from
        // the current volume.
        new ProgressLoadTask(this).execute();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The background shader is built once, using the centre known at the first draw.
        if (bgPaint == null) {
            bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bgPaint.setStyle(Paint.Style.STROKE);
            bgPaint.setStrokeWidth(bgStrokeWidth);

            // With a 138-degree gap this fraction is about 0.383, and startAngle is (0.5 - 0.383)
            // / 2 ≈ 0.058, i.e. 21 degrees, so the transparent band covers 21 to 159 degrees.
            float endAngle = gapAngle / (float) 360;

            float startAngle = (0.5f - endAngle) / 2;
            int[] bg_colors = {
                    Color.BLACK,
                    Color.BLACK,
                    Color.argb(0, 1, 1, 1),
                    Color.argb(0, 1, 1, 1),
                    Color.BLACK,
                    Color.BLACK
            };
            float[] bg_positions = {0, startAngle, startAngle, startAngle + endAngle, startAngle + endAngle, 1};
            SweepGradient sweepGradient = new SweepGradient(
                    centerX, centerY,
                    bg_colors,
                    bg_positions
            );

            bgPaint.setShader(sweepGradient);
        }
        // Both rings are drawn as full circles; the transparent shader stops are what cut out the
        // gap.
        float radius = this.radius;
        canvas.drawCircle(centerX, centerY, radius, bgPaint);
        canvas.drawCircle(centerX, centerY, radius, progressPaint);

        canvas.drawBitmap(indicatorBitmap,
                indicatorX - indicatorBitmap.getWidth() / 2,
                indicatorY - indicatorBitmap.getHeight() / 2,
                null);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // The ring fits the shorter side, so non-square views keep a circle.
        int length = w > h ? h : w;
        // The radius subtracts half the 33dp active thumb plus a 10dp margin, so the enlarged
        // thumb centred on the ring stays inside the view.
        radius = length / 2 -
                ByteCodec.dpToPx(getContext(), 33) / 2 -
                ByteCodec.dpToPx(getContext(), 10);
        centerX = w / 2;
        centerY = h / 2;
        updateThumb();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        switch (event.getActionMasked()) {
            // A drag starts only when the touch lands inside the idle thumb's bounding box;
            // touches elsewhere fall through to the default handling.
            case MotionEvent.ACTION_DOWN: {
                RectF indicatorRect = new RectF(
                        indicatorX - indicatorBitmap.getWidth() / 2,
                        indicatorY - indicatorBitmap.getHeight() / 2,
                        indicatorX + indicatorBitmap.getWidth() / 2,
                        indicatorY + indicatorBitmap.getHeight() / 2);
                // While dragging, the play icon is hidden and the numeric value is shown in its
                // place.
                if (event.getX() >= indicatorRect.left &&
                        event.getX() <= indicatorRect.right &&
                        event.getY() >= indicatorRect.top &&
                        event.getY() <= indicatorRect.bottom) {
                    if (iconView == null)
                        iconView = findViewById(ViewIds.PLAY_BUTTON);
                    if (iconView != null)
                        iconView.setVisibility(View.INVISIBLE);

                    if (valueText == null)
                        valueText = findViewById(ViewIds.VALUE_TEXT);
                    if (valueText != null)
                        valueText.setVisibility(View.VISIBLE);

                    indicatorBitmap = activeBitmap;
                    invalidate();
                    handled = true;
                }
            }
            break;
            case MotionEvent.ACTION_MOVE: {

                // Comparing against activeBitmap is how the view tracks whether a drag that began
                // on the thumb is in progress.
                if (indicatorBitmap == activeBitmap) {
                    int distance = (int) Math.sqrt((centerX - event.getX()) * (centerX - event.getX()) +
                            (centerY - event.getY()) * (centerY - event.getY()));
                    if (distance == 0) {
                        // The finger is on the centre, so there is no direction to project along.
                        return true;
                    }
                    // The finger is projected along its direction from the centre onto the ring,
                    // so the thumb stays on the circle wherever the finger is.
                    float percentX = (centerX + (event.getX() - centerX) / distance * radius);
                    float percentY = (centerY + (event.getY() - centerY) / distance * radius);

                    float normalizedY = (percentY - centerY) / radius;
                    normalizedY = normalizedY > 1 ? 1 : normalizedY;
                    normalizedY = normalizedY < -1 ? -1 : normalizedY;

                    // asin gives only -90 to 90 degrees, so points left of the centre are mirrored
                    // with PI minus the angle. Negative results are then wrapped to give a full 0
                    // to 360 clockwise angle.
                    double angle = Math.asin(normalizedY);
                    if (!(percentX - centerX >= 0))//whether on the left of center
                        angle = Math.PI - angle;
                    angle = angle < 0 ? (Math.PI * 2 + angle) : angle;
                    double progressPosition = Math.toDegrees(angle);
                    float startAngle = (float) ((180 - gapAngle) / 2);
                    float endAngle = (float) ((180 + gapAngle) / 2);
                    // A finger in the right half of the gap (21 to 90 degrees) snaps to full, and
                    // the left half (90 to 159) snaps to empty, so dragging past an end cannot
                    // jump across the gap.
                    if ((progressPosition > startAngle && progressPosition < startAngle + gapAngle / 2)) {
                        progress = 1f;
                        volumeController.setVolume((float) progress);
                        updateThumb();
                    } else if (progressPosition < endAngle && progressPosition >= startAngle + gapAngle / 2) {
                        progress = 0f;
                        volumeController.setVolume((float) progress);
                        updateThumb();
                    } else {
                        indicatorX = percentX;
                        indicatorY = percentY;

                        // Angles below 21 degrees have wrapped past 360, so the distance from 159
                        // is 360 - 159 + angle. For example, 10 degrees gives 211/222 ≈ 0.95, and
                        // 270 gives (270 - 159)/222 = 0.5.
                        progress = (progressPosition < startAngle) ?
                                (float) ((360 - endAngle + progressPosition) / (360 - gapAngle)) :
                                (float) ((progressPosition - endAngle) / (360 - gapAngle));
                        // The thumb was already placed at the projected point above, so this
                        // updates the gradient and text directly instead of recomputing the
                        // position through updateThumb.
                        updateGradient();
                        if (valueText == null)
                            valueText = findViewById(ViewIds.VALUE_TEXT);
                        if (valueText != null) {
                            String temp = String.format(Locale.getDefault(),
                                    "%d",
                                    (int) (progress * 100));
                            valueText.setText(temp);
                        }
                        volumeController.setVolume((float) progress);
                        invalidate();
                    }

                    handled = true;
                }
            }
            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {

                // On release or cancel, the idle thumb, the play icon and the hidden value text
                // are restored, but only if a drag had started.
                if (indicatorBitmap == activeBitmap) {
                    indicatorBitmap = normalBitmap;

                    invalidate();
                    if (iconView == null)
                        iconView = findViewById(ViewIds.PLAY_BUTTON);
                    if (iconView != null)
                        iconView.setVisibility(View.VISIBLE);

                    if (valueText == null)
                        valueText = findViewById(ViewIds.VALUE_TEXT);
                    if (valueText != null)
                        valueText.setVisibility(View.INVISIBLE);
                    handled = true;
                }
            }
            break;
        }
        return handled || super.onTouchEvent(event);
    }

    /**
     * Holds only a weak reference, so a pending task does not keep a detached view alive.
     */
    private static class ProgressLoadTask extends AsyncTask<Void, Void, Float> {

        WeakReference<MediaDashboardView> viewRef;

        ProgressLoadTask(MediaDashboardView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        protected Float doInBackground(Void... voids) {
            Log.e("ass", "doInBackground: ");
            MediaDashboardView view = viewRef.get();
            float retVal = 0.618f;
            boolean isRetValValid = false;
            int retryTimes = 5;
            if (view != null)
                while (retryTimes-- > 0 && !isRetValValid) {
                    float volume = view.volumeController.getVolume();
                    if (volume >= 0) {
                        retVal = volume;
                        isRetValValid = true;
                        break;
                    }
                }
            return retVal;
        }

        @Override
        protected void onPostExecute(Float aFloat) {
            super.onPostExecute(aFloat);

            MediaDashboardView view = viewRef.get();
            if (view != null) {
                view.setProgress(aFloat);
            }

        }
    }

}
