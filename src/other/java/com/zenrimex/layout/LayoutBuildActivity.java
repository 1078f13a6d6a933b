/*
 * A full-screen, immersive editor screen that hosts a MRatioLayoutContainer and hands input,
 * results, back presses and menu actions to an ImageLoader built in onCreate. The ImageLoader is
 * created only when the container view is found, so every handler checks for a null builder and
 * falls back to the default behaviour. The system bars are hidden through a two-stage delayed post
 * on one Handler, and that hide is re-scheduled on resume, after a context menu closes and after
 * the options dialog is dismissed. A context menu copies one control's size into a SizeHolder and
 * pastes it onto another. A nested dialog fragment turns button clicks into ImageLoader actions.
 */
package com.zenrimex.layout;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.zenrimex.controls.MControl;
import com.zenrimex.controls.MRatioLayoutContainer;
import com.zenrimex.controls.LayoutInfo;
import com.zenrimex.core.ViewIds;
import com.zenrimex.core.LayoutIds;
import com.zenrimex.core.StringIds;
import com.zenrimex.core.StyleIds;

public final class LayoutBuildActivity extends AppCompatActivity {
    public static final Companion companion = new Companion();
    /**
     * Stays null if onCreate cannot find the container view; callers must check it before use.
     */
    private ImageLoader builder;
    /**
     * Set in onCreate and read by the system-UI hide and by the options dialog to learn the edit
     * mode.
     */
    private MRatioLayoutContainer container;

    /**
     * Shared between the copy and paste context-menu actions, so a paste applies the last copied
     * size.
     */
    private final SizeHolder sizeHolder = new SizeHolder();

    /**
     * Does not hide the bars itself; it posts hideUiRunnable, so a hide runs about 100 + 300 = 400
     * ms after scheduleUiHide.
     */
    private final Runnable scheduleHideRunnable = () -> LayoutBuildActivity.runScheduleHide(LayoutBuildActivity.this);

    /**
     * Static accessor used by the nested dialog to read the private container of its host
     * activity.
     */
    public static final MRatioLayoutContainer getContainer(LayoutBuildActivity activity) {
        return activity.container;
    }

    public final void scheduleUiHide() {
        // Removing the pending runnable first makes repeated calls restart the 100 ms delay
        // instead of stacking first-stage posts.
        handler.removeCallbacks(scheduleHideRunnable);
        handler.postDelayed(scheduleHideRunnable, 100);
    }

    /**
     * Created without a Looper, so it binds to the thread that constructs the activity, and its
     * posts run on that thread.
     */
    private final Handler handler = new Handler();

    private final Runnable hideUiRunnable = () -> LayoutBuildActivity.hideSystemUi(LayoutBuildActivity.this);

    private void postHideSystemUi() {
        // These posts are never removed, so each first-stage run queues one more hide.
        handler.postDelayed(hideUiRunnable, 300);
    }

    // Immersive sticky full screen
    private static final void hideSystemUi(LayoutBuildActivity activity) {
        // Does nothing when onCreate found no container.
        ViewGroup container = activity.container;
        if (container != null) {
            // With IMMERSIVE_STICKY, a swipe shows the bars for a short time and then they hide
            // again without another call.
            container.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
    private static final void runScheduleHide(LayoutBuildActivity activity) {
        activity.postHideSystemUi();
    }

    private static final void showMoreOptions(LayoutBuildActivity activity, View view) {
        // Shows a new options dialog under a fixed tag each time the button is clicked.
        MoreOptionsDialog.factory.create().show(activity.getSupportFragmentManager(), "gp_btn_input_getter_dlg");
    }

    public final ImageLoader getBuilder() {
        return this.builder;
    }

    public final void setBuilder(ImageLoader imageBuilder) {
        this.builder = imageBuilder;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // Copied into a local so the null check and the call use the same reference.
        ImageLoader builder = this.builder;
        if (builder == null) {
             return super.dispatchKeyEvent(keyEvent);
        } else {
            // The builder sees the key first; the default dispatch runs only when the builder
            // returns false.
            return builder.handleKeyEvent(keyEvent) || super.dispatchKeyEvent(keyEvent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ImageLoader builder = this.builder;
        if (builder != null) {
            // The builder is told about the result before the default handling, so fragments get
            // it afterwards.
            builder.handleActivityResult(this, requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        ImageLoader builder = this.builder;
        // With no builder the back press is swallowed and the activity stays open.
        if (builder == null) {
        } else {
            // Leaving is allowed only when the builder reports that it can go back; otherwise
            // nothing happens.
            if (builder.canGoBack()) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items are told apart by comparing their titles with string resources, so a title
        // with no match changes nothing.
        CharSequence title = item.getTitle();
        if (title == null) {
            return super.onContextItemSelected(item);
        } else {
            // The control the menu was opened for is carried as the item's action view; items
            // without an MControl get the default handling.
            View source = item.getActionView();
            MControl control = source instanceof MControl ? ((MControl) source) : null;
            if (control == null) {
                return super.onContextItemSelected(item);
            } else {
                // Passes the control to the global edit listener, if one is registered.
                if (title.equals(getText(StringIds.V))) {
                    final MControl.EditModeListener listener = MControl.Companion.getEditListener();
                    if (listener != null) {
                        listener.onControlSelected(control);
                    }
                } else {
                    if (title.equals(getText(StringIds.H))) {
                        // Copy: remembers the control's current width and height for a later
                        // paste.
                        sizeHolder.setWidth(control.getMWidth$core_release());
                        sizeHolder.setHeight(control.getMHeight$core_release());
                    } else {
                        if (title.equals(getText(StringIds.m2))) {
                            ImageLoader builder = this.builder;
                            if (builder != null) {
                                // Paste puts the builder in editing before the size changes, so
                                // the change counts as an edit.
                                builder.setEditing(true);
                            }
                            control.setMWidth$core_release(sizeHolder.getWidth());
                            control.setMHeight$core_release(sizeHolder.getHeight());
                            // Values before a first copy are SizeHolder's defaults of 0.1 each.
                            control.relayoutToParent();
                        }
                    }
                }
                // All matched actions still fall through to the default handler and return its
                // result.
                return super.onContextItemSelected(item);
            }
        }
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);

        // Menus can bring the system bars back, so they are hidden again once the menu closes.
        scheduleUiHide();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The theme has to be set before super.onCreate and setContentView for the inflated views
        // to use it.
        setTheme(StyleIds.d);

        super.onCreate(bundle);

        // Keeps the display awake for as long as this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(LayoutIds.j);

        Bundle extras = getIntent().getExtras();
        // Extras may carry a full LayoutInfo or, without one, just an orientation string.
        LayoutInfo layoutInfo = extras == null ? null : ((LayoutInfo)extras.getParcelable("layoutInfo"));
        // Order of preference: the LayoutInfo's orientation, then the "orientation" extra, then
        // "landscape" when neither gives a value.
        String orientation = layoutInfo == null ? (extras == null ? null : extras.getString("orientation", "landscape")) : layoutInfo.getOrientation();
        if (orientation == null) {
            orientation = "landscape";
        }

        // Only the exact string "landscape" gives landscape; any other value, e.g. "portrait" or
        // "auto", locks the screen to portrait.
        if ("landscape".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        final MControl.Companion companion = MControl.Companion;

        // Vibration is on unless the "key_vibrate" preference has been set to false.
        companion.setupVibrator(this, preferences.getBoolean("key_vibrate", true));

        // Lets the user drag this view around the screen.
        findViewById(ViewIds.F3).setOnTouchListener(new DragTouchListener());

        this.findViewById(ViewIds.T5).setOnClickListener((view) -> LayoutBuildActivity.showMoreOptions(LayoutBuildActivity.this, view));

        MRatioLayoutContainer ratioLayoutContainer = this.findViewById(ViewIds.i0);
        this.container = ratioLayoutContainer;

        // Without the container no builder is made, and the null-builder paths in the other
        // handlers apply.
        if (ratioLayoutContainer != null) {
            ImageLoader builder = new ImageLoader(false, new ImageLoader.OnCloseListener() {
                @Override
                public final void onClose() {
                    // The builder closes the screen through this callback, which finishes the
                    // activity.
                    LayoutBuildActivity.this.finish();
                }
            }, this, ratioLayoutContainer, layoutInfo, orientation);
            this.setBuilder(builder);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Hides the bars again after returning from another screen or a dialog.
        scheduleUiHide();
    }

    public final static class Companion {
        private Companion() {
        }
    }

    // Lets the view be dragged around by touch
    public final static class DragTouchListener implements View.OnTouchListener {
        /**
         * Distance from the view's left and top edges to the finger, recorded on ACTION_DOWN; -1
         * until then.
         */
        private float touchOffsetX = -1.0F;
        private float touchOffsetY = -1.0F;


        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Raw coordinates are in screen space, so they stay steady while the view itself moves
            // under the finger.
            float touchX = event.getRawX();
            float touchY = event.getRawY();

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    this.touchOffsetX = event.getX();
                    this.touchOffsetY = event.getY();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Keeps the touch point under the finger: down at x=20 inside the view, then a
                    // move to raw x=220, sets the view's x to 200.
                    view.setX(touchX - this.touchOffsetX);
                    view.setY(touchY - this.touchOffsetY);
                    break;
                }
            }
            // Returning true for every action keeps the whole gesture coming to this listener.
            return true;
        }
    }

    // Size copied from one control to be pasted onto another
    public final static class SizeHolder {
        /**
         * Both sizes start at 0.1 so a paste with no earlier copy still gets a nonzero size.
         */
        private float width = 0.1F;

        private float height = 0.1F;


        public final float getHeight() {
            return this.height;
        }

        public final float getWidth() {
            return this.width;
        }

        public final void setHeight(float height) {
            this.height = height;
        }

        public final void setWidth(float width) {
            this.width = width;
        }
    }

    /**
     * Options sheet whose buttons call the host activity's builder; each handler tolerates a null
     * builder.
     */
    public final static class MoreOptionsDialog extends AppCompatDialogFragment {
        public static final Factory factory = new Factory();

        private final void onActionGClicked(LayoutBuildActivity dialog, MoreOptionsDialog act, View view) {
            ImageLoader builder = dialog.getBuilder();
            if (builder != null) {
                builder.actionG();
            }
            // Dismissing triggers onDismiss, which schedules the system-UI hide again.
            act.dismiss();
        }

        private final void onActionHClicked(LayoutBuildActivity dialog, MoreOptionsDialog act, View view) {
            ImageLoader builder = dialog.getBuilder();
            if (builder != null) {
                builder.actionH();
            }
            act.dismiss();
        }

        private final void onActionIClicked(LayoutBuildActivity dialog, MoreOptionsDialog act, View view) {
            ImageLoader builder = dialog.getBuilder();
            if (builder != null) {
                builder.actionI();
            }
            act.dismiss();
        }

        private final void onActionJClicked(LayoutBuildActivity dialog, MoreOptionsDialog act, View view) {
            ImageLoader builder = dialog.getBuilder();
            if (builder != null) {
                builder.actionJ();
            }
            act.dismiss();
        }

        private final void onActionKClicked(LayoutBuildActivity dialog, MoreOptionsDialog act, View view) {
            ImageLoader builder = dialog.getBuilder();
            if (builder != null) {
                builder.actionK();
            }
            act.dismiss();
        }

        private final void onActionLClicked(LayoutBuildActivity dialog, MoreOptionsDialog act, View view) {
            ImageLoader builder = dialog.getBuilder();
            if (builder != null) {
                builder.actionL();
            }
            act.dismiss();
        }

        /**
         * Unlike most actions, X and Y leave the dialog open so they can be pressed again.
         */
        private final void onActionXClicked(LayoutBuildActivity dialog, View view) {
            ImageLoader builder = dialog.getBuilder();
            if (builder != null) {
                builder.actionX();
            }
        }

        private final void onActionYClicked(LayoutBuildActivity dialog, View view) {
            ImageLoader builder = dialog.getBuilder();
            if (builder != null) {
                builder.actionY();
            }
        }

        private final void onActionEClicked(LayoutBuildActivity dialog, MoreOptionsDialog act, View view) {
            ImageLoader builder = dialog.getBuilder();
            if (builder != null) {
                builder.actionE();
            }
            act.dismiss();
        }

        private final void onActionFClicked(LayoutBuildActivity dialog, MoreOptionsDialog act, View view) {
            ImageLoader builder = dialog.getBuilder();
            if (builder != null) {
                builder.actionF();
            }
            act.dismiss();
        }

        private final void onDismissClicked(final MoreOptionsDialog dialog, View view) {
            dialog.dismiss();
        }

        /**
         * The parameter named dialog is the host activity, not this fragment.
         */
        private final void onToggleClicked(LayoutBuildActivity dialog, final MoreOptionsDialog act, View view) {
            ImageLoader builder = dialog.getBuilder();
            if (builder != null) {
                builder.toggleEditMode();
            }

            // The label is read from the container after toggling, so it shows the new mode.
            boolean isEditMode = false;
            MRatioLayoutContainer container = LayoutBuildActivity.getContainer(dialog);
            if (container != null && container.isEditMode()) {
                isEditMode = true;
            }

            // This lookup searches the activity's layout, not the dialog's, and is skipped when
            // the view is absent.
            TextView textView = dialog.findViewById(ViewIds.h6);

            if (isEditMode) {
                if (textView != null) {
                    textView.setText(StringIds.W);
                }
            } else {
                if (textView != null) {
                    textView.setText(StringIds.l3);
                }
            }

            act.dismiss();
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
            return inflater.inflate(LayoutIds.i0, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // When the host is not a LayoutBuildActivity, no listener is set and the buttons do
            // nothing.
            final FragmentActivity activity = getActivity();
            LayoutBuildActivity dialog = activity instanceof LayoutBuildActivity ? ((LayoutBuildActivity)activity) : null;
            if (dialog == null) {
            } else {
                final MoreOptionsDialog moreOptionsDialog = this;

                // Each looked-up view except the toggle button is used without a null check, so
                // the layout must contain them all.
                View dismissView = view.findViewById(ViewIds.W);

                dismissView.setOnClickListener((view1) -> {
                    moreOptionsDialog.onDismissClicked(moreOptionsDialog, view1);
                });

                View actionEView = view.findViewById(ViewIds.i);
                actionEView.setOnClickListener((view1) -> {
                    moreOptionsDialog.onActionEClicked(dialog, moreOptionsDialog, view1);
                });

                View actionGView = view.findViewById(ViewIds.k);
                actionGView.setOnClickListener((view1) -> {
                    moreOptionsDialog.onActionGClicked(dialog, moreOptionsDialog, view1);
                });

                View actionKView = view.findViewById(ViewIds.q);
                actionKView.setOnClickListener((view1) -> {
                    moreOptionsDialog.onActionKClicked(dialog, moreOptionsDialog, view1);
                });

                View actionFView = view.findViewById(ViewIds.j);
                actionFView.setOnClickListener((view1) -> {
                    moreOptionsDialog.onActionFClicked(dialog, moreOptionsDialog, view1);
                });

                View actionJView = view.findViewById(ViewIds.p);
                actionJView.setOnClickListener((view1) -> {
                    moreOptionsDialog.onActionJClicked(dialog, moreOptionsDialog, view1);
                });

                View actionIView = view.findViewById(ViewIds.o);
                actionIView.setOnClickListener((view1) -> {
                    moreOptionsDialog.onActionIClicked(dialog, moreOptionsDialog, view1);
                });

                View actionLView = view.findViewById(ViewIds.r);
                actionLView.setOnClickListener((view1) -> {
                    moreOptionsDialog.onActionLClicked(dialog, moreOptionsDialog, view1);
                });

                View actionHView = view.findViewById(ViewIds.m);
                actionHView.setOnClickListener((view1) -> {
                    moreOptionsDialog.onActionHClicked(dialog, moreOptionsDialog, view1);
                });

                View actionXView = view.findViewById(ViewIds.F4);
                actionXView.setOnClickListener((view1) -> {
                    moreOptionsDialog.onActionXClicked(dialog, view1);
                });

                Button button = view.findViewById(ViewIds.o6);
                if (button != null) {
                    button.setOnClickListener((view1) -> {
                        moreOptionsDialog.onToggleClicked(dialog, moreOptionsDialog, view1);
                    });
                }

                // Sets the toggle's label to match the current edit mode at the time the dialog
                // opens.
                boolean isEditMode = false;
                MRatioLayoutContainer container = LayoutBuildActivity.getContainer(dialog);
                if (container != null && container.isEditMode()) {
                    isEditMode = true;
                }

                if (isEditMode) {
                    if (button != null) {
                        button.setText(moreOptionsDialog.getString(StringIds.g3));
                    }
                } else {
                    if (button != null) {
                        button.setText(moreOptionsDialog.getString(StringIds.f3));
                    }
                }

                // Y, like X, calls the builder without dismissing.
                View actionYView = view.findViewById(ViewIds.B5);
                actionYView.setOnClickListener((view1) -> {
                    moreOptionsDialog.onActionYClicked(dialog, view1);
                });
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);

            final FragmentActivity activity = getActivity();
            // Any way the dialog closes (a button, back or a tap outside) ends here and re-hides
            // the system bars.
            LayoutBuildActivity dialog2 = activity instanceof LayoutBuildActivity ? ((LayoutBuildActivity)activity) : null;
            if (dialog2 != null) {
                dialog2.scheduleUiHide();
            }
        }

        public final static class Factory {
            private Factory() {
            }

            public MoreOptionsDialog create() {
                // The arguments bundle is empty; the dialog reads all state from its host
                // activity.
                Bundle bundle = new Bundle();
                MoreOptionsDialog dialogFragment = new MoreOptionsDialog();
                dialogFragment.setArguments(bundle);
                // Style 0 is STYLE_NORMAL, used with the app's dialog theme.
                dialogFragment.setStyle(0, StyleIds.a);
                return dialogFragment;
            }
        }


    }
}
