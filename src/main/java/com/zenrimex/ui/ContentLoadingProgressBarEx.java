/*
 * Wraps a ProgressBar so it appears only after a 500 ms delay and, once visible, stays up for at
 * least 500 ms. show() and hide() flip showRequested and post or cancel showRunnable and
 * hideRunnable on the view's queue. Attach and detach start or drop that pending work, and
 * shownAtMillis records when the bar became visible.
 */
package com.zenrimex.ui;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ContentLoadingProgressBarEx extends ProgressBar {
    private static final int MIN_SHOW_TIME = 500; // ms
    private static final int MIN_DELAY = 500; // ms
    /**
     * Uptime in ms when the bar became visible, or -1 while it is not shown by this class.
     */
    long shownAtMillis = -1;
    private boolean attached = false;
    private boolean showRequested;
    private final Runnable showRunnable =
            new Runnable() {
                @Override
                public void run() {
                    shownAtMillis = SystemClock.uptimeMillis();
                    setVisibility(VISIBLE);
                }
            };
    private final Runnable hideRunnable =
            new Runnable() {
                @Override
                public void run() {
                    setVisibility(GONE);
                    shownAtMillis = -1;
                }
            };

    public ContentLoadingProgressBarEx(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContentLoadingProgressBarEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // A bar inflated as visible counts as already requested, so show() does nothing until
        // hide() is called.
        showRequested = (getVisibility() == VISIBLE);
    }

    public void hide() {
        if (showRequested) {
            showRequested = false;
            if (attached) {
                removeCallbacks(showRunnable);
            }

            // Example: shown at 1000, hide() at 1200 gives diff 200, below 500, so hiding is
            // posted 300 ms later. When shownAtMillis is -1 the first test decides and diff is not
            // used.
            long diff = SystemClock.uptimeMillis() - shownAtMillis;
            if (shownAtMillis == -1 || diff >= MIN_SHOW_TIME) {
                setVisibility(GONE);
                shownAtMillis = -1;
            } else {
                postDelayed(hideRunnable, MIN_SHOW_TIME - diff);
            }
        }
    }

    public void show() {
        if (!showRequested) {
            showRequested = true;
            if (attached) {
                removeCallbacks(hideRunnable);
                // An already visible bar only needs its pending hide cancelled, with no new delay.
                if (shownAtMillis == -1) {
                    postDelayed(showRunnable, MIN_DELAY);
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        attached = true;
        // show() posts nothing while detached, so a request made before attachment starts its
        // delay here.
        if (showRequested && (getVisibility() != VISIBLE)) {
            postDelayed(showRunnable, MIN_DELAY);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        attached = false;
        removeCallbacks(hideRunnable);
        removeCallbacks(showRunnable);

        // The pending hide was just removed, so a bar that was waiting out its minimum time is
        // hidden at once.
        boolean willBeGone = !showRequested && shownAtMillis != -1;
        if (willBeGone) {
            setVisibility(GONE);
        }

        shownAtMillis = -1;
    }
}
