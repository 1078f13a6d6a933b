/*
 * A positioned on-screen control that turns finger gestures into mouse reports sent through the
 * shared MouseOutput sender. It is paired with an editor dialog that writes its settings back into
 * the control. dispatchTouchEvent handles one-finger movement and a second finger lifting by
 * itself, then hands every event to a GestureDetectorCompat whose listener handles taps,
 * two-finger scroll and three-finger drag. Five gesture flags gate those actions; they pack into a
 * bit mask for saving and are unpacked by setupGestures. The face shows the icon bitmap, fitted by
 * onLayout into the middle of the view, or, when there is no icon, centred text drawn from a
 * StaticLayout.
 */
package com.zenrimex.controls;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.FragmentManager;

import common.device.mouse.MouseOutput;
import common.device.util.IconNames;

import com.zenrimex.core.StyleIds;
import com.zenrimex.core.ViewIds;
import com.zenrimex.core.databinding.TouchPadEditorBinding;
import com.zenrimex.layout.ImageLoader;

import java.io.File;
import java.io.IOException;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.xmlpull.v1.XmlSerializer;

public final class MTouchPad extends MControl {
    public static final Companion Companion = new Companion(null);

    /**
     * Wrapped text for onDraw. It is rebuilt by setText when the parent is an MRatioLayout and by
     * onLayout when the bounds change; until then no text is drawn.
     */
    private StaticLayout textLayout;

    /**
     * Scratch rect that onDraw reuses to measure the text height on every draw.
     */
    private final Rect textBounds = new Rect();

    /**
     * Multiplier applied to finger deltas before they are clamped to a byte. The editor seek bar
     * sets it as 0.5 + progress/50.
     */
    private float sensitivity = 1.3f;
    private String text;
    private TextPaint textPaint;

    /**
     * While false, touches go to default dispatch and no mouse output is sent.
     */
    private boolean touchEnabled;

    private Bitmap iconBitmap;

    /**
     * Built during field initialisation with the application context. The listener reads this
     * control's flags and sensitivity.
     */
    private GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getContext().getApplicationContext(), new TouchGestureListener());
    /**
     * Central box with a 20% margin on each side, used only to fit the icon.
     */
    private final RectF viewBounds = new RectF();
    /**
     * Target rect for the icon bitmap in onDraw, computed in onLayout.
     */
    private final RectF iconBounds = new RectF();
    /**
     * All five gesture flags default to on, so the packed mask starts at 31.
     */
    private boolean oneFingerClick = true;
    private boolean oneFingerMove = true;
    private boolean twoFingerRightClick = true;
    private boolean twoFingerScroll = true;
    private boolean threeFingerDrag = true;
    /**
     * Previous event position, read only while hasLastTouch is true.
     */
    private float lastTouchX;
    private float lastTouchY;
    private boolean hasLastTouch = false;

    public MTouchPad(Context context) {
        super(context);
    }

    public MTouchPad(Context context, float x, float y, float width, float height) {
        super(context, x, y, width, height);
    }

    public MTouchPad(Context context, String text, float x, float y, float width, float height) {
        super(context, x, y, width, height);

        setText$core_release(text);
    }

    /**
     * Edit mode and a disabled pad both fall back to default dispatch. Otherwise every event is
     * consumed here and never passed on.
     */
    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        if (isEditMode()) {
            return super.dispatchTouchEvent(event);
        }
        if (!touchEnabled) {
            return super.dispatchTouchEvent(event);
        }
        if (event == null) {
            return true;
        }
        switch (event.getActionMasked()) {
            // A second finger lifting within 100 ms of the first down sends the click this flag
            // enables. A later lift sends a report with no buttons and no motion. For example, a
            // 60 ms two-finger tap clicks, while a 300 ms one only releases.
            case MotionEvent.ACTION_POINTER_UP:
                if (twoFingerRightClick) {
                    final long duration = event.getEventTime() - event.getDownTime();
                    final MouseOutput output = MControl.Companion.getMouseOutput();
                    if (duration < 100) {
                        output.getSender().click(false, false, true);
                    } else {
                        output.getSender().report(false, false, false, (byte)0, (byte)0, (byte)0);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // One-finger motion is handled here rather than in onScroll, which only acts on
                // two or three pointers. The delta is measured from the previous event.
                if (oneFingerMove && event.getPointerCount() == 1 && hasLastTouch) {
                    // The delta is previous minus current, so it is negated below. A finger moving
                    // right therefore gives dx < 0 and sends a positive value.
                    final float dx = lastTouchX - event.getX();
                    final float dy = lastTouchY - event.getY();

                    final MControl.Companion cps = MControl.Companion;
                    final MouseOutput output = cps.getMouseOutput();
                    // Example: a 10 px move at sensitivity 1.3 sends 13. The truncated value is
                    // clamped to -128..127 before the byte cast, so a result of 200 arrives as 127.
                    output.getSender().move((byte) Math.max(-128, Math.min(127, (int) (-dx * sensitivity))), (byte) Math.max(-128, Math.min(127, (int) (-dy * sensitivity))));
                    // The queued move is followed by an explicit send on the same sender.
                    cps.getMouseOutput().getSender().send();
                }
                break;
        }
        // The stored point counts only after a single-pointer DOWN or MOVE. After UP or a second
        // finger's event, the next one-finger MOVE only records a position instead of jumping.
        hasLastTouch = event.getPointerCount() == 1 && (event.getActionMasked() == MotionEvent.ACTION_DOWN
                || event.getActionMasked() == MotionEvent.ACTION_MOVE);
        // The position is stored for every event, but it is used only while hasLastTouch holds.
        lastTouchX = event.getX();
        lastTouchY = event.getY();

        // The detector sees every event after the direct handling above. A one-finger move also
        // reaches onScroll, which ignores single-pointer events.
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }

        return true;
    }

    /**
     * Packs the flags as click 1, move 2, right click 4, scroll 8 and drag 16. For example, all on
     * except scroll gives 1+2+4+16 = 23. saveTo writes this value and setupGestures reverses it.
     */
    public final int getGesturesValue() {
        int i = (int) (oneFingerClick ? 1 : 0) + (oneFingerMove ? 2 : 0) + (twoFingerRightClick ? 4 : 0) + (twoFingerScroll ? 8 : 0);
        return threeFingerDrag ? i + 16 : i;
    }

    public final Bitmap getIconBitmap$core_release() {
        return this.iconBitmap;
    }

    public final boolean getOneFingerClick() {
        return this.oneFingerClick;
    }

    public final boolean getOneFingerMove() {
        return this.oneFingerMove;
    }

    public final float getSensitivity$core_release() {
        return this.sensitivity;
    }

    public final String getText$core_release() {
        return this.text;
    }

    public final boolean getThreeFingerDrag() {
        return this.threeFingerDrag;
    }

    public final boolean getTouchEnabled$core_release() {
        return this.touchEnabled;
    }

    public final boolean getTwoFingerRightClick() {
        return this.twoFingerRightClick;
    }

    public final boolean getTwoFingerScroll() {
        return this.twoFingerScroll;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clears the will-not-draw flag so that the framework calls onDraw for this view.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (canvas == null) {
            return;
        }
        // The icon takes the place of the text; text is drawn only while no bitmap is set.
        boolean hasIcon = iconBitmap == null ? false : true;
        if (hasIcon) {
            // The null source rect draws the whole bitmap, scaled into iconBounds.
            canvas.drawBitmap(iconBitmap, null, iconBounds, null);
        }
        if (!hasIcon) {
            String text = this.text;
            if (text == null) {
                return;
            }
            TextPaint paint = textPaint;
            if (paint == null) {
                return;
            }
            // The measured glyph height of the whole string stands in for the line height when
            // centring below.
            paint.getTextBounds(text, 0, text.length(), textBounds);
            StaticLayout sl = textLayout;
            if(sl != null) {
                canvas.save();
                final int i = getHeight();
                // Integer arithmetic centres the text block vertically. For example, a 200 px view
                // with 22 px text over 2 lines translates by (200 - 44) / 2 = 78.
                canvas.translate(0, (i - textBounds.height() * sl.getLineCount()) / 2);
                sl.draw(canvas);
                // Restoring undoes the translate, so it does not shift anything drawn after the
                // text.
                canvas.restore();
            }
        }
    }

    /**
     * setIconBitmap also calls this with the current frame and changed=false, so only the icon
     * geometry is recomputed on that path.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final Bitmap icon = this.iconBitmap;
        if(icon != null) {
            // The box is in local coordinates derived from the width r-l and height b-t.
            viewBounds.left = (r - l) * 0.2f;
            viewBounds.right = (r - l) * 0.8f;
            viewBounds.top = (b - t) * 0.2f;
            viewBounds.bottom = (b - t) * 0.8f;

            float dstWidth;
            float dstHeight;
            // Comparing aspect ratios fits the icon inside the box: wider icons fill the box
            // width, taller ones its height. For example, a 100x100 view gives a 60x60 box; a
            // 200x100 icon has ratio 2 ≥ 1, so it gets 60x30, placed at 20..80 across and 35..65
            // down.
            if (icon.getWidth() / (float)icon.getHeight() >= viewBounds.width() / viewBounds.height()) {
                dstWidth = viewBounds.width();
                dstHeight = dstWidth * (icon.getHeight() / (float)icon.getWidth());
            } else {
                dstHeight = viewBounds.height();
                dstWidth = dstHeight * (icon.getWidth() / (float)icon.getHeight());
            }
            iconBounds.left = ((r - l) - dstWidth) / 2;
            iconBounds.right = ((r - l) + dstWidth) / 2;
            iconBounds.top = ((b - t) - dstHeight) / 2;
            iconBounds.bottom = ((b - t) + dstHeight) / 2;
        }

        // The text is re-wrapped only when the bounds changed, using the full view width.
        if(changed) {
            String text = this.text;
            if (text == null) return;
            TextPaint paint = textPaint;
            if (paint == null) return;

            textLayout = new StaticLayout(text, paint, (r - l), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        }
    }

    @Override
    public void saveTo(File savePath, XmlSerializer xmlSerializer) throws IOException {
        xmlSerializer.startTag("", "touchpad");
        xmlSerializer.attribute("", "sensitivity", String.valueOf(sensitivity));
        xmlSerializer.attribute("", "inputType", "touchpad");
        xmlSerializer.attribute("", "gestures", String.valueOf(getGesturesValue()));
        {
            xmlSerializer.startTag("", "text");
            xmlSerializer.text(text == null ? "" : text);
            xmlSerializer.endTag("", "text");
        }

        {
            xmlSerializer.startTag("", "background");
            {
                xmlSerializer.startTag("", "up");
                xmlSerializer.text("");
                xmlSerializer.endTag("", "up");
            }
            {
                xmlSerializer.startTag("", "down");
                xmlSerializer.text("");
                xmlSerializer.endTag("", "down");
            }
            xmlSerializer.endTag("", "background");
        }

        String downIcon;
        final Bitmap icon = iconBitmap;
        // Only when an icon is set is the bitmap saved under savePath with a name from IconNames.
        // The tag then holds whatever saveBitmap returns.
        if(icon == null) {
            downIcon = "";
        } else {
            final String newName = IconNames.Companion.newName();
            final LayoutRepository.Companion cps = LayoutRepository.Companion;
            downIcon = cps.saveBitmap(savePath, newName, icon);
        }
        {
            xmlSerializer.startTag("", "downIcon");
            xmlSerializer.text(downIcon);
            xmlSerializer.endTag("", "downIcon");
        }

        {
            xmlSerializer.startTag("", "upIcon");
            xmlSerializer.text("");
            xmlSerializer.endTag("", "upIcon");
        }

        {
            // The shape stores the four position and size values from the superclass getters.
            xmlSerializer.startTag("", "shape");
            xmlSerializer.attribute("", "left", String.valueOf(getMx$core_release()));
            xmlSerializer.attribute("", "top", String.valueOf(getMy$core_release()));
            xmlSerializer.attribute("", "width", String.valueOf(getMWidth$core_release()));
            xmlSerializer.attribute("", "height", String.valueOf(getMHeight$core_release()));
            xmlSerializer.endTag("", "shape");
        }

        xmlSerializer.endTag("", "touchpad");
    }

    /**
     * Recomputes iconBounds from the current frame at once rather than waiting for a layout pass,
     * then redraws. Passing null leaves the old bounds in place, but onDraw then falls back to
     * text.
     */
    public final void setIconBitmap$core_release(Bitmap iconBitmap) {
        this.iconBitmap = iconBitmap;
        onLayout(false, getLeft(), getTop(), getRight(), getBottom());
        invalidate();
    }

    public final void setOneFingerClick(boolean oneFingerClick) {
        this.oneFingerClick = oneFingerClick;
    }

    public final void setOneFingerMove(boolean oneFingerMove) {
        this.oneFingerMove = oneFingerMove;
    }

    public final void setSensitivity$core_release(float sensitivity) {
        this.sensitivity = sensitivity;
    }

    /**
     * The default 30 px white paint is created only on the first call and kept after that. The
     * wrap width is the control's width value times the parent's pixel width; for example, 0.25 in
     * a 1200 px parent gives 300 px. Without an MRatioLayout parent, the text waits for onLayout
     * to lay it out.
     */
    public final void setText$core_release(String text) {
        this.text = text;

        TextPaint paint = textPaint;
        if (paint == null) {
            paint = new TextPaint();
            paint.setTextSize(30f);
            paint.setColor(0xFFFFFFFF);
        }
        textPaint = paint;

        final ViewParent parent = getParent();
        final MRatioLayout parentRatioLayout = parent instanceof MRatioLayout ? (MRatioLayout)parent : null;
        if (parentRatioLayout != null) {
            final float textWidth = getMWidth$core_release() * parentRatioLayout.getWidth();  //text width is the MControl width
            final TextPaint textPaint1 = textPaint;
            if (textPaint1 == null) return;
            textLayout = new StaticLayout(text, textPaint1, (int)textWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        }
        invalidate();
    }

    public final void setThreeFingerDrag(boolean threeFingerDrag) {
        this.threeFingerDrag = threeFingerDrag;
    }

    public final void setTouchEnabled$core_release(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public final void setTwoFingerRightClick(boolean twoFingerRightClick) {
        this.twoFingerRightClick = twoFingerRightClick;
    }

    public final void setTwoFingerScroll(boolean twoFingerScroll) {
        this.twoFingerScroll = twoFingerScroll;
    }

    /**
     * Reverses getGesturesValue; bits above 16 are ignored. For example, 5 enables only one-finger
     * click and two-finger right click.
     */
    public final void setupGestures(int gestures) {
        this.oneFingerClick = (gestures & 1) > 0;
        this.oneFingerMove = (gestures & 2) > 0;
        this.twoFingerRightClick = (gestures & 4) > 0;
        this.twoFingerScroll = (gestures & 8) > 0;
        this.threeFingerDrag = (gestures & 16) > 0;
    }

    @Override
    public void showEditor(FragmentManager fragmentManager) {
        super.showEditor(fragmentManager);
        // The editor is shown under the tag "touch_editor_dlg" after the superclass's own
        // handling.
        TouchPadEditorDialog.Companion.newInstance(this).show(fragmentManager, "touch_editor_dlg");
    }

    /**
     * Receives every event from dispatchTouchEvent and turns taps, two-finger scrolls and
     * three-finger drags into sender calls.
     */
    private final class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTapEvent(final MotionEvent e) {
            // On the up of the second tap of a double tap, a hold under 100 ms sends the same
            // click as onSingleTapUp. Together with the first tap's onSingleTapUp, a quick double
            // tap therefore sends two clicks.
            final Integer action = e == null ? null : e.getActionMasked();
            if(action != null) {
                switch (action) {
                    case MotionEvent.ACTION_UP: {
                        if (getOneFingerClick()) {
                            final long duration = e.getEventTime() - e.getDownTime();
                            if(duration < 100) {
                                MControl.Companion.getMouseOutput().getSender().click(true, false, false);
                            }
                        }
                    }
                }
            }
            return true;
        }

        @Override
        public boolean onScroll(final MotionEvent e1,
                                final MotionEvent e2,
                                final float distanceX,
                                final float distanceY) {
            //both three-finger drag and two-finger scroll will trigger this event, so I have to distinguish them
            final boolean isTwoFingerScrollEvent = e2 != null && e2.getPointerCount() == 2;
            // The scroll ignores the distance size: each callback sends one wheel step. The step
            // is -1 when distanceY > 0 and +1 otherwise, including zero.
            if(isTwoFingerScrollEvent) {
                if (getTwoFingerScroll()) {
                    if (distanceY > 0) {
                        MControl.Companion.getMouseOutput().getSender().report(false, false, false, (byte) 0, (byte) 0, (byte) -1);
                    } else {
                        MControl.Companion.getMouseOutput().getSender().report(false, false, false, (byte) 0, (byte) 0, (byte) 1);
                    }
                }
            } else {
                // Three fingers send a report with the first button flag held, plus scaled and
                // byte-clamped deltas. The distances are previous minus current, hence the
                // negation.
                final boolean isThreeFingerDragEvent = e2 != null && e2.getPointerCount() == 3;
                if(isThreeFingerDragEvent) {
                    if(getThreeFingerDrag()) {
                        MControl.Companion.getMouseOutput().getSender().report(true, false, false, (byte) Math.max(-128, Math.min(127, (int) (-distanceX * getSensitivity$core_release()))), (byte) Math.max(-128, Math.min(127, (int) (-distanceY * getSensitivity$core_release()))), (byte)0);
                    }
                }
            }

            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The detector calls this on a tap that ends without becoming a scroll or long press.
            if(getOneFingerClick()) {
                MControl.Companion.getMouseOutput().getSender().click(true, false, false);
            }
            return true;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Edits the control handed to newInstance, and each change is applied to it at once. The
     * binding is live only between onCreateView and onDestroyView.
     */
    public static final class TouchPadEditorDialog extends ControlEditorDialog {
        public static final Companion Companion = new Companion(null);
        private TouchPadEditorBinding binding;

        /**
         * Opens the content picker for any image type. The chosen image comes back in
         * onActivityResult under request code 2.
         */
        private static final void pickIcon(TouchPadEditorDialog dialog, View view) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // request code 2 is handled in onActivityResult
            dialog.startActivityForResult(intent, 2);
        }

        /**
         * Passes the control to an MRatioLayout parent through onControlChanged, then closes the
         * dialog. With any other parent, only the dialog closes.
         */
        private static final void removeFromLayout(MTouchPad mTouchPad, TouchPadEditorDialog dialog, View view) {
            MRatioLayout parent = mTouchPad.getParent() instanceof MRatioLayout ? (MRatioLayout)mTouchPad.getParent() : null;
            if (parent != null) {
                parent.onControlChanged(mTouchPad);
            }
            dialog.dismiss();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TouchPadEditorBinding it = TouchPadEditorBinding.inflate(inflater, container, false);
            binding = it;

            // Base-class size and move sliders are wired against the inflated root.
            bindSizeSliders(it.getRoot());
            bindMoveSliders(it.getRoot());

            ScrollView root = it.getRoot();
            return root;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Cleared so that later callbacks find no stale binding.
            binding = null;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            MControl control = getControl();
            // If the control is not an MTouchPad, nothing is bound and the slider sync below is
            // skipped.
            MTouchPad mTouchPad = control instanceof MTouchPad ? (MTouchPad) control : null;
            if (mTouchPad == null) {
                return;
            }
            TouchPadEditorBinding it = this.binding;
            final MTouchPad.TouchPadEditorDialog dialog = this;
            if (it != null) {
                // The checkboxes take the control's state before their listeners are attached.
                it.oneFingerClickCheck.setChecked(mTouchPad.getOneFingerClick());
                it.oneFingerMoveCheck.setChecked(mTouchPad.getOneFingerMove());
                it.twoFingerRightClickCheck.setChecked(mTouchPad.getTwoFingerRightClick());
                it.twoFingerScrollCheck.setChecked(mTouchPad.getTwoFingerScroll());
                it.threeFingerDragCheck.setChecked(mTouchPad.getThreeFingerDrag());

                // Each listener reads the checkbox after it toggles and copies that state into the
                // control.
                it.oneFingerClickCheck.setOnClickListener(clicked -> onOneFingerClickClicked(mTouchPad, it, clicked));
                it.oneFingerMoveCheck.setOnClickListener(clicked -> onOneFingerMoveClicked(mTouchPad, it, clicked));
                it.twoFingerRightClickCheck.setOnClickListener(clicked -> onTwoFingerRightClickClicked(mTouchPad, it, clicked));
                it.twoFingerScrollCheck.setOnClickListener(clicked -> onTwoFingerScrollClicked(mTouchPad, it, clicked));
                it.threeFingerDragCheck.setOnClickListener(clicked -> onThreeFingerDragClicked(mTouchPad, it, clicked));

                it.textInput.setText(mTouchPad.getText$core_release());
                // The watcher is added after the field is filled, so the initial text is not
                // written back.
                it.textInput.addTextChangedListener(new TextChangeListener(mTouchPad));
                it.iconImage.setOnClickListener(clicked -> pickIcon(dialog, clicked));
                Bitmap iconBitmap$core_release = mTouchPad.getIconBitmap$core_release();
                if (iconBitmap$core_release != null) {
                    it.iconImage.setImageBitmap(iconBitmap$core_release);
                }
                it.removeButton.setOnClickListener(clicked -> removeFromLayout(mTouchPad, dialog, clicked));
                it.sensitivitySeekBar.setOnSeekBarChangeListener(new SensitivityChangeListener(mTouchPad));
                // Inverse of SensitivityChangeListener's mapping; for example, a sensitivity of
                // 1.5 gives (1.0 / 2) * 100 = 50.
                it.sensitivitySeekBar.setProgress((int) (((mTouchPad.getSensitivity$core_release() - 0.5f) / 2) * 100));
            }
            dialog.syncSizeSliders(view);
            dialog.syncPositionSliders(view);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            Context context;

            super.onActivityResult(requestCode, resultCode, data);
            // -1 is Activity.RESULT_OK. Other results, request codes or a missing context are
            // ignored.
            if (resultCode == -1 && requestCode == 2 && (context = getContext()) != null) {
                Intent intent = data;
                Uri uri = intent != null ? intent.getData() : null;
                if(uri != null) {
                    // The loaded bitmap goes to the control first, then to the icon preview found
                    // by ViewIds.icon in the dialog view.
                    ImageLoader.Companion.loadBitmap(context, uri, new ImageLoader.BitmapCallback() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap) {
                            MControl control = getControl();
                            MTouchPad mTouchPad = control instanceof MTouchPad ? (MTouchPad) control : null;
                            if (mTouchPad != null) {
                                mTouchPad.setIconBitmap$core_release(bitmap);
                            }
                            View view = getView();
                            if (view != null) {
                                ImageView imageView = (ImageView) view.findViewById(ViewIds.icon);
                                if (imageView != null) {
                                    imageView.setImageBitmap(bitmap);
                                }
                            }
                        }
                    });
                }
            }
        }

        public static final class Companion {
            private Companion() {
            }

            public Companion(DefaultConstructorMarker marker) {
                this();
            }

            /**
             * The dialog is built with an empty arguments bundle and the edit dialog style, and
             * the control is attached before it is returned for showing.
             */
            public final TouchPadEditorDialog newInstance(MControl control) {
                TouchPadEditorDialog dialog = new TouchPadEditorDialog();
                dialog.setArguments(new Bundle());
                dialog.setStyle(0, StyleIds.EditDialogStyle);
                dialog.setControl(control);
                return dialog;
            }
        }

        /**
         * The five handlers ignore the clicked view and read the state from the binding's
         * checkbox.
         */
        private static final void onOneFingerClickClicked(MTouchPad mTouchPad, TouchPadEditorBinding binding, View it) {
            mTouchPad.setOneFingerClick(binding.oneFingerClickCheck.isChecked());
        }

        private static final void onOneFingerMoveClicked(MTouchPad mTouchPad, TouchPadEditorBinding binding, View it) {
            mTouchPad.setOneFingerMove(binding.oneFingerMoveCheck.isChecked());
        }

        private static final void onTwoFingerRightClickClicked(MTouchPad mTouchPad, TouchPadEditorBinding binding, View it) {
            mTouchPad.setTwoFingerRightClick(binding.twoFingerRightClickCheck.isChecked());
        }

        private static final void onTwoFingerScrollClicked(MTouchPad mTouchPad, TouchPadEditorBinding binding, View it) {
            mTouchPad.setTwoFingerScroll(binding.twoFingerScrollCheck.isChecked());
        }

        private static final void onThreeFingerDragClicked(MTouchPad mTouchPad, TouchPadEditorBinding binding, View it) {
            mTouchPad.setThreeFingerDrag(binding.threeFingerDragCheck.isChecked());
        }
    }
}
