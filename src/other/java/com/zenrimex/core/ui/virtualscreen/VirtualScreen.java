/*
 * Draws a scaled map of monitor rectangles as child views and reports taps on them. setMonitorList
 * stores the list, replaces all children with one MonitorView per entry and grows a bounding box
 * that starts at the origin. onLayout fits that box inside the padding, keeping its aspect ratio,
 * and places each child at its scaled rectangle. setCurrentMonitor marks the child whose meta
 * index matches as active. Each MonitorView draws its number counted from one, plus an icon in its
 * top-right corner for virtual monitors, and a tap there or elsewhere on it goes to the
 * MonitorManagementListener.
 */
package com.zenrimex.core.ui.virtualscreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import core.ColorIds;
import core.ResourceIds;

import java.util.List;
import java.util.Objects;

import util.ResourceUtils;
import util.Utils;

public final class VirtualScreen extends ViewGroup {
    /**
     * Default only; the constructor replaces it with 10dp in pixels, and it pads all four sides.
     */
    private int padding = 3;
    /**
     * Bounding box of all monitor rectangles in their own coordinate space, filled by
     * setMonitorList and read by onLayout.
     */
    private int minX;
    private int minY;
    private int maxX;
    private int maxY;
    private List<MonitorMeta> monitors;
    /**
     * Compared with MonitorMeta indices, not with positions in the list.
     */
    private int currentMonitor;
    private MonitorManagementListener monitorManagementListener;

    /**
     * One child per monitor. It keeps the last touch-down point so its click handler can tell a
     * tap on the corner icon from any other tap.
     */
    public final class MonitorView extends ViewGroup {
        private final MonitorMeta meta;
        private final TextPaint textPaint;
        private final RectF monitorRect;
        /**
         * Side of the square icon area in the top-right corner, 24dp in pixels.
         */
        private final int barHeight;
        private Bitmap icon;
        private float lastTouchDownPosX;
        private float lastTouchDownPosY;
        private boolean active;

        public MonitorView(Context context, MonitorMeta meta, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            this.meta = meta;
            this.textPaint = new TextPaint();
            this.monitorRect = new RectF();
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(Utils.dpToPx(context, 50.0F));
            textPaint.setColor(androidx.core.content.ContextCompat.getColor(context, ColorIds.monitor_index_text));
            textPaint.setTextAlign(Paint.Align.CENTER);
            barHeight = Utils.dpToPx(context, 24.0F);
            icon = ResourceUtils.INSTANCE.loadBitmap(context, ResourceIds.virtual_monitor_icon);

            // The click fires after the touch-down recorded in dispatchTouchEvent, so the handler
            // sees where the tap began.
            setOnClickListener(v -> onMonitorClicked(this, VirtualScreen.this, v));
        }

        // a tap inside the corner icon area goes to onIconClicked, any other tap switches monitor
        private static final void onMonitorClicked(VirtualScreen.MonitorView monitorView, VirtualScreen virtualScreen, View v) {
            // The touch point and monitorRect are both in this view's own coordinates, and a point
            // lying exactly on the icon's edge counts as outside.
            if (monitorView.lastTouchDownPosX > monitorView.monitorRect.left && monitorView.lastTouchDownPosX < monitorView.monitorRect.right && monitorView.lastTouchDownPosY > monitorView.monitorRect.top && monitorView.lastTouchDownPosY < monitorView.monitorRect.bottom) {
                MonitorManagementListener monitorManagementListener = virtualScreen.getMonitorManagementListener();
                if (monitorManagementListener != null) {
                    monitorManagementListener.onIconClicked(monitorView.meta.getIndex());
                }

                return;
            }

            MonitorManagementListener monitorManagementListener = virtualScreen.getMonitorManagementListener();
            if (monitorManagementListener != null) {
                monitorManagementListener.onSwitch(monitorView.meta.getIndex());
            }

        }

        public final boolean isActive() {
            return active;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Recorded before the event is passed on, so the click listener, which runs later,
            // sees this point.
            if (event != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                lastTouchDownPosX = event.getX();
                lastTouchDownPosY = event.getY();
            }

            return super.dispatchTouchEvent(event);
        }

        public final float getLastTouchDownPosX() {
            return lastTouchDownPosX;
        }

        public final float getLastTouchDownPosY() {
            return lastTouchDownPosY;
        }

        public final MonitorMeta getMeta() {
            return meta;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Log.e("ds", "monitor onDraw " + meta.getIndex());

            if (canvas == null) return;

            int x = getWidth() / 2;
            // Baseline for vertical centering: ascent is negative, so with ascent -40 and descent
            // 10 the baseline sits 15 below the middle.
            float y = getHeight() / 2 - (textPaint.descent() + textPaint.ascent()) / 2;
            // Indices are shown from one, so index 0 is drawn as "1".
            canvas.drawText(String.valueOf(meta.getIndex() + 1), x, y, textPaint);
            if (meta.isVirtualMonitor()) {
                Bitmap bmp = icon;
                if (bmp != null) {
                    // A null source rectangle draws the whole bitmap, scaled into the icon area.
                    canvas.drawBitmap(bmp, null, monitorRect, null);
                }

            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            Log.e("ds", "monitor onLayout " + meta.getIndex());

            // Bounds come from this view's width, not its position: with width 300 and barHeight
            // 72 the icon spans 228 to 300 across and 0 to 72 down.
            monitorRect.left = (float) right - left - barHeight;
            monitorRect.right = right - left;
            monitorRect.top = 0F;
            monitorRect.bottom = barHeight;
        }

        public final void setActive(boolean active) {
            this.active = active;
            setBackgroundResource(isActive() ? ResourceIds.monitor_active_background : ResourceIds.monitor_inactive_background);
        }

        public final void setLastTouchDownPosX(float x) {
            lastTouchDownPosX = x;
        }

        public final void setLastTouchDownPosY(float y) {
            lastTouchDownPosY = y;
        }
    }

    /**
     * Describes one monitor: its index, whether it is virtual, and its rectangle in the space the
     * bounding box is computed in. Equality and hash cover all three.
     */
    public static final class MonitorMeta {
        private final int index;
        private final boolean isVirtualMonitor;
        private final Rect rect;

        public MonitorMeta(int index, boolean isVirtualMonitor, Rect rc) {
            this.index = index;
            this.isVirtualMonitor = isVirtualMonitor;
            this.rect = rc;
        }

        public final int getIndex() {
            return index;
        }

        public final Rect getRect() {
            return rect;
        }

        public final boolean isVirtualMonitor() {
            return isVirtualMonitor;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof MonitorMeta)) return false;
            MonitorMeta meta = (MonitorMeta) other;
            if (index != meta.index) return false;
            if (isVirtualMonitor != meta.isVirtualMonitor) return false;

            return Objects.equals(rect, meta.rect);
        }

        @Override
        public int hashCode() {
            int result = index;
            result *= 31;
            result += isVirtualMonitor ? 1 : 0;
            result *= 31;
            result += rect.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "MonitorMeta(index=" + index + ", isVirtualMonitor=" + isVirtualMonitor + ", rc=" + rect + ")";
        }
    }

    /**
     * Both callbacks receive the monitor's meta index, not its child position.
     */
    public interface MonitorManagementListener {
        void onIconClicked(int index);

        void onSwitch(int index);
    }

    public VirtualScreen(Context context, AttributeSet attrs) {
        super(context, attrs);

        padding = Utils.dpToPx(context, 10.0F);
    }

    public final int getCurrentMonitor() {
        return currentMonitor;
    }

    public final MonitorManagementListener getMonitorManagementListener() {
        return monitorManagementListener;
    }

    public final List<MonitorMeta> getMonitors() {
        return monitors;
    }

    public final int getPadding() {
        return padding;
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Log.e("ds", "onLayout " + left + ", " + top + ", " + right + ", " + bottom);
        int deltaX = maxX - minX;
        int deltaY = maxY - minY;
        int startX;
        int marginLeft = padding;
        int marginRight = padding;
        int marginTop = padding;
        int marginBottom = padding;
        int width = right - left - marginLeft - marginRight;
        int height = bottom - top - marginTop - marginBottom;
        int childViewWidth = width;
        int childViewHeight = height;
        int startY;
        // fit the bounding box of all monitors into the padded area, keeping its aspect ratio
        if ((double) deltaX / (double) deltaY < (double) width / (double) height) {
            // Here the box is narrower than the area, so it takes the full padded height and is
            // centered across the whole view width.
            childViewWidth = (int) ((double) deltaX / (double) deltaY * height);
            startX = (right - left - childViewWidth) / 2;
            startY = marginTop;
        } else {
            // Example: two 1920x1080 monitors side by side give a 3840x1080 box. In a 1020x620
            // view with padding 10 the area is 1000x600, and the box's ratio of 3.56 is above
            // 1.67, so this branch gives height (int)(0.28125*1000) = 281 and startY (620-281)/2 =
            // 169.
            childViewHeight = (int) ((double) deltaY / deltaX * width);
            startY = (bottom - top - childViewHeight) / 2;
            startX = marginLeft;
        }

        int childCount = getChildCount();
        var i = 0;
        while (i < childCount) {
            View view = getChildAt(i);
            MonitorView monitorView = null;
            // Children that are not MonitorViews are skipped and get no layout.
            boolean isMonitorView = view instanceof MonitorView;
            if (isMonitorView) {
                monitorView = (MonitorView) view;
            }

            if (monitorView != null) {
                // Each edge maps linearly into the fitted box: in the example above, a monitor
                // whose left is 1920 starts at 1920/3840*1000 + 10 = 510.
                double x1 = (monitorView.getMeta().getRect().left - minX) / (double) deltaX * childViewWidth + startX;
                double x2 = (monitorView.getMeta().getRect().right - minX) / (double) deltaX * childViewWidth + startX;
                double y1 = (monitorView.getMeta().getRect().top - minY) / (double) deltaY * childViewHeight + startY;
                double y2 = (monitorView.getMeta().getRect().bottom - minY) / (double) deltaY * childViewHeight + startY;
                monitorView.layout((int) x1, (int) y1, (int) x2, (int) y2);

                Log.e("ds", "monitor layout " + monitorView.getMeta().getIndex() + ", " + monitorView.getMeta().getRect() + ", " + x1 + ", " + y1 + ", " + this.getRight() + ", " + this.getBottom());
            }
            i++;
        }
    }

    public final void setCurrentMonitor(int index) {
        // The index is kept even when no child has it, and setMonitorList reapplies it to the
        // children it builds.
        currentMonitor = index;

        int childCount = getChildCount();
        var i = 0;
        while (i < childCount) {
            View view = getChildAt(i);
            MonitorView monitorView = null;
            boolean isMonitorView = view instanceof MonitorView;
            if (isMonitorView) {
                monitorView = (MonitorView) view;
            }

            if (monitorView != null) {
                // Children whose meta index matches become active, and every other monitor child
                // is reset.
                monitorView.setActive(monitorView.getMeta().getIndex() == index);
            }
            i++;
        }

    }

    public final void setMonitorList(List<MonitorMeta> monitorList) {
        monitors = monitorList;
        // Every child is removed, not only monitor views.
        removeAllViews();

        // The box starts at 0 rather than at the first rectangle, so it always contains the
        // origin. One monitor at (1920,0)-(3840,1080) gives a box 0 to 3840 wide, leaving the left
        // half of the map empty.
        minX = 0;
        minY = 0;
        maxX = 0;
        maxY = 0;
        for (MonitorMeta meta : monitorList) {
            if (meta.getRect().left < minX) minX = meta.getRect().left;
            if (meta.getRect().top < minY) minY = meta.getRect().top;
            if (meta.getRect().right > maxX) maxX = meta.getRect().right;
            if (meta.getRect().bottom > maxY) maxY = meta.getRect().bottom;
            Context context = getContext();
            addView(new MonitorView(context, meta, null, 0));
            Log.e("ds", "vs add monitor " + meta.getIndex() + ", " + meta.getRect());
        }

        // Gives the new children the stored active state.
        setCurrentMonitor(currentMonitor);
    }

    public final void setMonitorManagementListener(MonitorManagementListener listener) {
        monitorManagementListener = listener;
    }

    /**
     * Only stores the list; unlike setMonitorList, it builds no children and leaves the bounding
     * box as it was.
     */
    public final void setMonitors(List<MonitorMeta> monitors) {
        this.monitors = monitors;
    }

    /**
     * In pixels and used by the next layout pass; it replaces the constructor's 10dp.
     */
    public final void setPadding(int padding) {
        this.padding = padding;
    }
}
