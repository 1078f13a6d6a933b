/*
 * Shows a collapsible group of floating action buttons over a screen-receiving activity and
 * forwards their actions to the host ScreenReceiverActivity, its stream view, or the active
 * network connection. Most handlers look up the host activity each time and do nothing when it is
 * not a ScreenReceiverActivity. A layout picked in the nested LayoutsSelectorDialog is loaded into
 * a lazily created MRatioLayoutContainer. Its MPhysicalButton children are then collected so that
 * dispatchKeyEvent can map hardware key events to their input lists. The binding field is set only
 * at the end of onCreateView, and code that reads it checks it for null first.
 */
package com.zenrimex.utilitytools;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import common.base.input.DeviceAxis;
import common.base.util.ByteCodec;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zenrimex.controls.LayoutInfo;
import com.zenrimex.controls.LayoutRepository;
import com.zenrimex.controls.MControl;
import com.zenrimex.controls.MPhysicalButton;
import com.zenrimex.controls.MRatioLayoutContainer;
import com.zenrimex.core.AnimRes;
import com.zenrimex.core.ColorIds;
import com.zenrimex.core.DrawableRes;
import com.zenrimex.core.LayoutIds;
import com.zenrimex.core.StringIds;
import com.zenrimex.core.StyleIds;
import com.zenrimex.core.ViewIds;
import com.zenrimex.core.databinding.ActionButtonsBinding;
import com.zenrimex.core.databinding.ScreenViewHolder;
import com.zenrimex.core.ui.screenreceiver.ScreenReceiverActivity;
import com.zenrimex.layout.LoadLayoutsTask;
import com.zenrimex.network.ActiveConnection;
import com.zenrimex.network.ConnectionMaintainService;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Keeps two pieces of state. One is the overlay container for the current layout; the other is the
 * physical buttons found in it. loadLayout rebuilds buttons after a successful load, and
 * dispatchKeyEvent reads it. removeLayoutContainer detaches the container but leaves buttons as
 * they were.
 */
public final class SRActionButtonsFragment extends Fragment {
    /**
     * Shared instance through which newInstance is called; the private Companion constructor is
     * reachable here because Companion is nested in this class.
     */
    public static final Companion companion = new Companion();

    /**
     * MPhysicalButton children of the current layout container, in child order; dispatchKeyEvent
     * uses the first one whose key code matches.
     */
    private final ArrayList<MPhysicalButton> buttons = new ArrayList<>();
    private ActionButtonsBinding binding;
    /**
     * Created on the first loadLayout and attached to the activity's layout_container view.
     * removeLayoutContainer detaches it and sets it back to null, so the next load builds a new
     * one.
     */
    private MRatioLayoutContainer layoutContainer;

    @Override
    public void A0(Bundle savedInstanceState) {
        super.A0(savedInstanceState);
        y();
    }

    /**
     * Returns true only when a loaded button has the event's key code and a non-null input list
     * for the action. ACTION_DOWN picks getDownInputs, ACTION_UP picks getUpInputs, and any other
     * action gives null and returns false. With no layout loaded the list is empty and every event
     * returns false.
     */
    public final boolean dispatchKeyEvent(KeyEvent event) {
        Iterator<MPhysicalButton> iterator = buttons.iterator();
        MPhysicalButton inav = null;
        // Linear scan: if two buttons share a key code, only the first in child order is ever
        // used.
        while (true) {
            if (iterator.hasNext()) {
                MPhysicalButton next = iterator.next();
                if (next.getKeyCode() == event.getKeyCode()) {
                    inav = next;
                    break;
                }
            } else {
                break;
            }
        }
        if (inav == null) {
            return false;
        }
        int action = event.getAction();
        List<DeviceAxis> scheme = action != KeyEvent.ACTION_DOWN
                ? action == KeyEvent.ACTION_UP ? inav.getUpInputs() : null
                : inav.getDownInputs();

        if (scheme == null) {
            return false;
        }
        inav.sendInputs(scheme);
        return true;
    }

    /**
     * Loads a layout into the overlay container and rebuilds buttons from it; does nothing without
     * a ScreenReceiverActivity host. A layout file path takes precedence over an asset name. If
     * both are null, the container keeps its current content, but buttons is still rebuilt from it
     * and the button group is hidden.
     */
    public final void loadLayout(LayoutInfo layout) {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof ScreenReceiverActivity)) {
            activity = null;
        }
        ScreenReceiverActivity act = (ScreenReceiverActivity) activity;
        if (act == null) {
            return;
        }

        // The container is built once and reused. Alpha 0.618 makes the overlay partly
        // see-through, and setClickable(true) makes it consume touches on its empty areas instead
        // of passing them to views beneath.
        if (layoutContainer == null) {
            layoutContainer = new MRatioLayoutContainer(act);
            MRatioLayoutContainer mRatioLayoutContainer = layoutContainer;
            if (mRatioLayoutContainer != null) {
                mRatioLayoutContainer.setAlpha(0.618f);
            }
            MRatioLayoutContainer mRatioLayoutContainer2 = layoutContainer;
            if (mRatioLayoutContainer2 != null) {
                mRatioLayoutContainer2.setClickable(true);
            }
            View findViewById = act.findViewById(ViewIds.layout_container);
            if (!(findViewById instanceof ViewGroup)) {
                findViewById = null;
            }
            ViewGroup vg = (ViewGroup) findViewById;
            // If the activity has no ViewGroup with id layout_container, the container is kept in
            // the field but never attached.
            if (vg != null) {
                vg.addView(layoutContainer);
            }
        }
        try {
            String ln = layout.getLayoutFilePath();
            String an = layout.getAssetName();
            if (ln != null) {
                MRatioLayoutContainer mRatioLayoutContainer4 = layoutContainer;
                if (mRatioLayoutContainer4 != null) {
                    mRatioLayoutContainer4.setLayoutFile(ln);
                }
            } else if (an != null) {
                AssetManager am = act.getAssets();
                MRatioLayoutContainer mRatioLayoutContainer5 = layoutContainer;
                if (mRatioLayoutContainer5 != null) {
                    // try-with-resources closes the asset stream after setLayoutFile returns or
                    // throws.
                    try (InputStream open = am.open(an)) {
                        mRatioLayoutContainer5.setLayoutFile(open);
                    }
                }
            }

            // Reached only after loading succeeds. If am.open or setLayoutFile throws, the catch
            // below prints the error, and the previous buttons list and button group visibility
            // stay unchanged.
            buttons.clear();
            MRatioLayoutContainer lc = layoutContainer;
            if (lc != null) {
                // Walks direct children only, so buttons nested inside child groups are not
                // collected. i is incremented before getChildAt(i - 1), so 3 children give reads
                // at indexes 0, 1 and 2.
                int i = 0;
                int childCount = lc.getChildCount();
                if (childCount > 0) {
                    do {
                        i++;
                        MRatioLayoutContainer lc2 = layoutContainer;
                        View cc = lc2 == null ? null : lc2.getChildAt(i - 1);
                        if (MPhysicalButton.class.isInstance(cc)) {
                            MPhysicalButton button = cc instanceof MPhysicalButton ? (MPhysicalButton) cc : null;
                            if (button != null) {
                                buttons.add(button);
                            }
                        }
                    } while (i < childCount);
                }
            }
            ActionButtonsBinding actionButtonsBinding = binding;
            ViewGroup viewGroup = actionButtonsBinding == null ? null : actionButtonsBinding.buttonGroup;
            if (viewGroup != null) {
                // 8 is View.GONE: the floating button group is hidden while a layout is shown, and
                // removeLayoutContainer makes it visible again.
                viewGroup.setVisibility(8);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ActionButtonsBinding binding = ActionButtonsBinding.inflate(inflater, container, false);
        ActiveConnection currentConnection = ConnectionMaintainService.Companion.getConnection();
        // Without a live connection, the FTP, blackboard, capture and tools buttons are hidden (8
        // is View.GONE). The keyboard, touch-mode, layout and expand buttons stay visible.
        if (!(currentConnection != null && currentConnection.isConnected())) {
            binding.ftpButton.setVisibility(8);
            binding.blackBoardButton.setVisibility(8);
            binding.captureButton.setVisibility(8);
            binding.toolsButton.setVisibility(8);
        }
        binding.expandButton.setOnClickListener(view -> showButtonGroup(SRActionButtonsFragment.this, view));
        // The group starts collapsed, so only expandButton shows until it is tapped.
        binding.buttonGroup.setVisibility(8);
        binding.collapseButton.setOnClickListener(view -> onHideButtonsClick(binding, SRActionButtonsFragment.this, view));
        binding.ftpButton.setOnClickListener(view -> onOverlayClick(SRActionButtonsFragment.this, view));
        // The FTP button is highlighted only if the service reports running when the view is
        // created.
        if (FTPServerService.Companion.isRunning()) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                binding.ftpButton.setColorFilter(ContextCompat.getColor(activity, ColorIds.highlight));
            }
        } else {
            binding.ftpButton.clearColorFilter();
        }

        binding.blackBoardButton.setOnClickListener(view -> onBlackBoardClick(SRActionButtonsFragment.this, view));
        binding.keyboardButton.setOnClickListener(view -> showKeyboard(SRActionButtonsFragment.this, binding, view));

        FragmentActivity activity22 = getActivity();
        StreamTextureView mtv = null;
        if (!(activity22 instanceof ScreenReceiverActivity)) {
            activity22 = null;
        }
        ScreenReceiverActivity act = (ScreenReceiverActivity) activity22;
        // The touch-mode button is highlighted when the stream view is in MULTITOUCH. Without a
        // host activity, the button keeps its default look.
        if (act != null) {
            ScreenViewHolder binding1 = act.getBinding();
            if (binding1 != null) {
                mtv = binding1.streamView;
            }
            StreamTextureView.TouchMode touchMode = mtv == null ? null : mtv.getTouchMode();
            if (touchMode == StreamTextureView.TouchMode.MULTITOUCH) {
                binding.touchModeButton.setColorFilter(ContextCompat.getColor(act, ColorIds.highlight));
            } else {
                binding.touchModeButton.clearColorFilter();
            }
        }
        binding.touchModeButton.setOnClickListener(view -> toggleTouchMode(SRActionButtonsFragment.this, binding, view));
        binding.captureButton.setOnClickListener(view -> onCaptureClick(SRActionButtonsFragment.this, view));
        binding.layoutButton.setOnClickListener(view -> showLayoutSelector(SRActionButtonsFragment.this, view));
        // A long press, or the click handler below, opens a context menu filled by
        // populateContextMenu. Its item titles are the ones z0 compares against.
        binding.toolsButton.setOnCreateContextMenuListener((contextMenu, view, contextMenuInfo) -> populateContextMenu(contextMenu, view, contextMenuInfo));
        binding.toolsButton.setOnClickListener(view -> openContextMenu(view));

        // Assigned last, so getBinding returns null until the view has been inflated and wired.
        this.binding = binding;
        return binding.getRoot();
    }

    public final ActionButtonsBinding getBinding() {
        return binding;
    }

    /**
     * Hides the button group, even when the method returns early. Then, if the host and its stream
     * view exist and k0() is true, it places a BlackBoardFragment tagged black_board_fg into
     * black_board_container. It reuses a fragment already registered under that tag when one is
     * found.
     */
    public final void showBlackBoard() {
        ActionButtonsBinding actionButtonsBinding = binding;
        ViewGroup viewGroup = actionButtonsBinding == null ? null : actionButtonsBinding.buttonGroup;
        if (viewGroup != null) {
            viewGroup.setVisibility(8);
        }
        FragmentActivity activity = getActivity();
        if (!(activity instanceof ScreenReceiverActivity)) {
            activity = null;
        }
        ScreenReceiverActivity act = (ScreenReceiverActivity) activity;
        if (act == null) {
            return;
        }

        // The stream view is required because the close callback resizes it.
        FragmentActivity activity2 = getActivity();
        if (!(activity2 instanceof ScreenReceiverActivity)) {
            activity2 = null;
        }
        ScreenReceiverActivity act2 = (ScreenReceiverActivity) activity2;
        ScreenViewHolder binding1 = act2 == null ? null : act2.getBinding();
        TextureView mtv = binding1 == null ? null : binding1.streamView;
        if (mtv == null) {
            return;
        }
        if (k0()) {
            FragmentManager p = P();
            BlackBoardFragment bb = null;
            Fragment fragmentByTag = p.findFragmentByTag("black_board_fg");
            if (fragmentByTag instanceof BlackBoardFragment) {
                bb = (BlackBoardFragment) fragmentByTag;
            }

            if (bb == null) {
                // Created only when no fragment is found under the tag; the callback captures act
                // and mtv from this call.
                bb = BlackBoardFragment.companion.newInstance(0, new BlackBoardFragment.Callback() {
                    @Override
                    public void onClose() {
                        ActionButtonsBinding actionButtonsBinding = getBinding();
                        FloatingActionButton floatingActionButton = actionButtonsBinding == null ? null : actionButtonsBinding.expandButton;
                        if (floatingActionButton != null) {
                            floatingActionButton.setVisibility(0);
                        }
                        DisplayMetrics metrics = new DisplayMetrics();
                        act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        mtv.layout(0, 0, metrics.widthPixels, mtv.getHeight());
                        Fragment fragmentByTag = P().findFragmentByTag("black_board_fg");
                        BlackBoardFragment fragment = null;
                        if (fragmentByTag instanceof BlackBoardFragment) {
                            fragment = (BlackBoardFragment) fragmentByTag;
                        }

                        if (fragment == null) {
                            return;
                        }
                        P().beginTransaction().p(fragment).i();
                    }

                    @Override
                    public void onSizeChanged(int width, int height) {
                    }
                });
            }
            FragmentManager p2 = P();
            p2.beginTransaction().c(ViewIds.black_board_container, bb, "black_board_fg").i();
        }
    }

    /**
     * Detaches the overlay container if one exists and shows the button group again. Returns true
     * when a container was removed and false when none was present.
     */
    public final boolean removeLayoutContainer(ScreenReceiverActivity act) {
        if (layoutContainer != null) {
            View findViewById = act.findViewById(ViewIds.layout_container);
            ViewGroup viewGroup = null;
            if (!(findViewById instanceof ViewGroup)) {
                findViewById = null;
            }

            ViewGroup vg = (ViewGroup) findViewById;
            if (vg != null) {
                vg.removeView(layoutContainer);
            }
            // Nulling the field makes the next loadLayout create and attach a fresh container.
            layoutContainer = null;
            ActionButtonsBinding actionButtonsBinding = binding;
            if (actionButtonsBinding != null) {
                viewGroup = actionButtonsBinding.buttonGroup;
            }
            if (viewGroup != null) {
                viewGroup.setVisibility(View.VISIBLE);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean z0(MenuItem item) {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof ScreenReceiverActivity)) {
            activity = null;
        }
        ScreenReceiverActivity act = (ScreenReceiverActivity) activity;
        if (act == null) {
            return super.z0(item);
        }

        CharSequence title = item.getTitle();
        if (Intrinsics.areEqual(title, d0(StringIds.task_manager))) {
            // The task manager and device manager items send a command string over the connection;
            // the screenshot item is handled locally by the activity.
            runCommandInBackground("taskmgr");
        } else if (Intrinsics.areEqual(title, d0(StringIds.screenshot))) {
            act.saveScreenshot();
        } else if (Intrinsics.areEqual(title, d0(StringIds.device_manager))) {
            runCommandInBackground("devmgmt.msc");
        }
        return super.z0(item);
    }

    /**
     * Starts a new thread per call, so encoding and the send stay off the calling thread. With no
     * connection the packet is dropped without notice, and an IOException is printed and
     * swallowed.
     */
    private final void runCommandInBackground(final String cmd) {
        new Thread(() -> {
            try {
                byte[] cmdBytes = ByteCodec.stringToBytes(cmd);
                // one type byte, a four-byte length, then the command bytes
                byte[] data = new byte[5 + cmdBytes.length];
                // Example: if the command encodes to 7 bytes, data holds 12 bytes, with the type
                // at index 0, the length 7 at indexes 1 to 4, and the command at 5 to 11.
                data[0] = 36;
                ByteCodec.writeInt(cmdBytes.length, data, 1);
                System.arraycopy(cmdBytes, 0, data, 5, cmdBytes.length);
                ActiveConnection aliveConnection = ConnectionMaintainService.Companion.getConnection();
                if (aliveConnection != null) {
                    aliveConnection.send(data);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Switches the group's visibility at once, VISIBLE for show and GONE for hide, then starts the
     * enter or exit animation on it. Returns quietly when the binding, the group or the activity
     * is missing, for example once getActivity returns null after detachment.
     */
    private final void animateButtonGroup(boolean show) {
        ActionButtonsBinding actionButtonsBinding = binding;
        if (actionButtonsBinding == null) {
            return;
        }
        ViewGroup buttonGroup = actionButtonsBinding.buttonGroup;
        if (buttonGroup == null) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        Animation animation;
        if (show) {
            buttonGroup.setVisibility(View.VISIBLE);
            animation = AnimationUtils.loadAnimation(activity, AnimRes.enter);
        } else {
            buttonGroup.setVisibility(View.GONE);
            animation = AnimationUtils.loadAnimation(activity, AnimRes.exit);
        }

        buttonGroup.startAnimation(animation);
    }

    /**
     * Adds the three tools items in a fixed order with StringIds titles. z0 identifies them by
     * title, so a title changed here needs the matching change there. Each item's action view is
     * set to the anchor view.
     */
    private static final void populateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(StringIds.tools);
        menu.add(StringIds.screenshot).setActionView(view);
        menu.add(StringIds.task_manager).setActionView(view);
        menu.add(StringIds.device_manager).setActionView(view);
    }

    /**
     * Used as the tools button's click handler, so a short tap opens the same menu as a long
     * press.
     */
    private static final void openContextMenu(View view) {
        view.showContextMenu();
    }

    /**
     * Expand handler: shows the group with the enter animation and hides the expand button that
     * was tapped.
     */
    private static final void showButtonGroup(SRActionButtonsFragment this$0, View view) {
        this$0.animateButtonGroup(true);
        view.setVisibility(8);
    }

    /**
     * Collapse handler: brings the expand button back before animating the group out.
     */
    private static final void onHideButtonsClick(ActionButtonsBinding this_apply, SRActionButtonsFragment this$0, View view) {
        this_apply.expandButton.setVisibility(0);
        this$0.animateButtonGroup(false);
    }

    /**
     * The host activity performs the toggle; the FTP button's highlight is not changed here.
     */
    private static final void onOverlayClick(SRActionButtonsFragment this$0, View view) {
        FragmentActivity activity = this$0.getActivity();
        if (!(activity instanceof ScreenReceiverActivity)) {
            activity = null;
        }
        ScreenReceiverActivity act = (ScreenReceiverActivity) activity;
        if (act == null) {
            return;
        }

        act.toggleFtpServer();
    }

    private static final void onBlackBoardClick(SRActionButtonsFragment this$0, View it) {
        this$0.showBlackBoard();
    }

    /**
     * Collapses the group, brings back the expand button and gives focus to the stream view. It
     * then toggles the soft keyboard on the stream view's window. Nothing happens without a host
     * or stream view, but focus is still requested when the input method service is unavailable.
     */
    private static final void showKeyboard(SRActionButtonsFragment this$0, ActionButtonsBinding this_apply, View view) {
        FragmentActivity activity = this$0.getActivity();
        if (!(activity instanceof ScreenReceiverActivity)) {
            activity = null;
        }
        ScreenReceiverActivity act = (ScreenReceiverActivity) activity;
        if (act == null) {
            return;
        }

        FragmentActivity activity2 = this$0.getActivity();
        if (!(activity2 instanceof ScreenReceiverActivity)) {
            activity2 = null;
        }
        ScreenReceiverActivity act2 = (ScreenReceiverActivity) activity2;
        ScreenViewHolder binding = act2 == null ? null : act2.getBinding();
        TextureView mtv = binding == null ? null : binding.streamView;
        if (mtv == null) {
            return;
        }

        this_apply.expandButton.setVisibility(0);
        this$0.animateButtonGroup(false);
        // "input_method" is the value of Context.INPUT_METHOD_SERVICE; the instanceof check turns
        // any other result into null.
        Object systemService = act.getSystemService("input_method");

        InputMethodManager inputMethodManager = null;
        if (systemService instanceof InputMethodManager) {
            inputMethodManager = (InputMethodManager) systemService;
        }

        mtv.requestFocus();
        if (inputMethodManager == null) {
            return;
        }
        // Both flag arguments are 0, so no show or hide flags are passed to the toggle.
        inputMethodManager.toggleSoftInputFromWindow(
                mtv.getWindowToken(), 0, 0);
    }

    /**
     * Builds a selector whose listener loads the picked layout and ignores null, which onDismiss
     * reports when the dialog closes without a pick. The dialog is passed to r2 only when
     * owner.k0() is true, and only then is scheduleHideUi called with 1000.
     */
    private static final void showLayoutSelector(SRActionButtonsFragment owner, View view) {
        Companion.LayoutsSelectorDialog layoutsSelectorDialog = Companion.LayoutsSelectorDialog.FACTORY.create(new Companion.LayoutsSelectorDialog.LayoutSelectedListener() {
            @Override
            public void onLayoutSelected(LayoutInfo layout) {
                if (layout != null) {
                    owner.loadLayout(layout);
                }
            }
        });

        if (owner.k0()) {
            layoutsSelectorDialog.r2(owner.P(), "layout_selector_dlg");
            FragmentActivity activity = owner.getActivity();
            if (!(activity instanceof ScreenReceiverActivity)) {
                activity = null;
            }
            ScreenReceiverActivity act = (ScreenReceiverActivity) activity;
            if (act != null) {
                act.scheduleHideUi(1000);
            }
        }
    }

    /**
     * On API 23 and later the photo is taken only when checkCameraPermission returns true; earlier
     * versions skip the check.
     */
    private static final void onCaptureClick(SRActionButtonsFragment this$0, View view) {
        FragmentActivity activity = this$0.getActivity();
        if (!(activity instanceof ScreenReceiverActivity)) {
            activity = null;
        }
        ScreenReceiverActivity act = (ScreenReceiverActivity) activity;
        if (act == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !act.checkCameraPermission(act)) {
            return;
        }

        act.takePhoto(act);
    }

    /**
     * TRACKPAD switches to MULTITOUCH, and every other mode switches to TRACKPAD. The mode is then
     * read back to set the button highlight and the cursor view. The cursor is hidden in
     * MULTITOUCH (4 is View.INVISIBLE) and shown otherwise (0 is View.VISIBLE).
     */
    private static final void toggleTouchMode(SRActionButtonsFragment this$0, ActionButtonsBinding this_apply, View view) {
        FragmentActivity activity = this$0.getActivity();
        if (!(activity instanceof ScreenReceiverActivity)) {
            activity = null;
        }
        ScreenReceiverActivity act = (ScreenReceiverActivity) activity;
        if (act == null) {
            return;
        }

        FragmentActivity activity2 = this$0.getActivity();
        if (!(activity2 instanceof ScreenReceiverActivity)) {
            activity2 = null;
        }
        ScreenReceiverActivity act2 = (ScreenReceiverActivity) activity2;
        ScreenViewHolder binding = act2 == null ? null : act2.getBinding();
        StreamTextureView mtv = binding == null ? null : binding.streamView;
        if (mtv == null) {
            return;
        }

        if (mtv.getTouchMode() == StreamTextureView.TouchMode.TRACKPAD) {
            mtv.setTouchMode(StreamTextureView.TouchMode.MULTITOUCH);
        } else {
            mtv.setTouchMode(StreamTextureView.TouchMode.TRACKPAD);
        }

        if (mtv.getTouchMode() == StreamTextureView.TouchMode.MULTITOUCH) {
            this_apply.touchModeButton.setColorFilter(ContextCompat.getColor(act, ColorIds.highlight));
            act.getBinding().cursorView.setVisibility(4);
        } else {
            this_apply.touchModeButton.clearColorFilter();
            act.getBinding().cursorView.setVisibility(0);
            // Sent only on the switch away from multitouch, never on entering it.
            MControl.Companion.getInput().getMouse().sendMouseState(false, false, false, (byte) 1, (byte) 0, (byte) 0);
        }
    }

    /**
     * Holds the factory method for the fragment and the nested layout selector dialog.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * Lists stored layouts in a four-column grid; the grid stays empty until the asynchronous
         * load reports back. A click records the picked layout and calls f2(). onDismiss then
         * passes selectedLayout, which is null when nothing was picked, to the listener set by
         * Factory.create.
         */
        public static final class LayoutsSelectorDialog extends AppCompatDialogFragment {
            /**
             * Single shared factory whose create method builds and configures each dialog.
             */
            public static final LayoutsSelectorDialog.Factory FACTORY = new LayoutsSelectorDialog.Factory();

            /**
             * Reads the dialog's layouts list on every call, so a list replaced through setLayouts
             * shows only after notifyDataSetChanged. Each item view uses this adapter as both its
             * click and long-click listener.
             */
            public final class LayoutsGridAdapter extends RecyclerView.Adapter<LayoutsGridAdapter.LayoutViewHolder> implements View.OnClickListener, View.OnLongClickListener {
                /**
                 * Caches the four child views of a layout_grid_item row, looked up by id once per
                 * inflated row.
                 */
                public final class LayoutViewHolder extends RecyclerView.ViewHolder {
                    private ImageView iconView;
                    private TextView nameView;
                    private ImageView removeButton;
                    private ImageView selectButton;

                    public LayoutViewHolder(View itemView) {
                        super(itemView);
                        View findViewById = itemView.findViewById(ViewIds.remove);
                        removeButton = (ImageView) findViewById;
                        View findViewById2 = itemView.findViewById(ViewIds.select);
                        selectButton = (ImageView) findViewById2;
                        View findViewById3 = itemView.findViewById(ViewIds.icon);
                        iconView = (ImageView) findViewById3;
                        View findViewById4 = itemView.findViewById(ViewIds.name);
                        nameView = (TextView) findViewById4;
                    }

                    public final ImageView getIconView() {
                        return iconView;
                    }

                    public final TextView getNameView() {
                        return nameView;
                    }

                    public final ImageView getRemoveButton() {
                        return removeButton;
                    }

                    public final ImageView getSelectButton() {
                        return selectButton;
                    }
                }

                public LayoutsGridAdapter() {
                    super();
                }

                @Override
                public void onBindViewHolder(LayoutViewHolder viewHolder, int position) {
                    List<LayoutInfo> layouts2 = LayoutsSelectorDialog.this.getLayouts();
                    // If layouts is null, the row is left as inflated.
                    if (layouts2 != null) {
                        LayoutsSelectorDialog fragment = LayoutsSelectorDialog.this;
                        LayoutInfo layout = layouts2.get(position);
                        Bitmap bitmap = null;
                        Context ctx = fragment.getContext();
                        if (ctx != null) {
                            try {
                                bitmap = LayoutRepository.Companion.loadThumbnail(ctx, layout);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        viewHolder.getRemoveButton().setVisibility(8);
                        viewHolder.getSelectButton().setVisibility(8);
                        if (bitmap == null) {
                            viewHolder.getIconView().setImageResource(DrawableRes.default_layout_icon);
                        } else {
                            viewHolder.getIconView().setImageBitmap(bitmap);
                        }
                        viewHolder.getNameView().setText(layout.getName());
                    }
                }

                @Override
                public LayoutViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.layout_grid_item, parent, false);
                    view.setOnClickListener(this);
                    view.setOnLongClickListener(this);
                    return new LayoutViewHolder(view);
                }

                @Override
                public int getItemCount() {
                    List<LayoutInfo> layouts2 = LayoutsSelectorDialog.this.getLayouts();
                    return layouts2 == null ? 0 : layouts2.size();
                }

                @Override
                public void onClick(View v) {
                    int index = LayoutsSelectorDialog.this.getLayoutRecyclerView().d0(v);
                    if (index == RecyclerView.NO_POSITION) {
                        return;
                    }
                    LayoutsSelectorDialog dialog = LayoutsSelectorDialog.this;
                    List<LayoutInfo> layouts2 = dialog.getLayouts();
                    dialog.setSelectedLayout(layouts2 == null ? null : layouts2.get(index));
                    LayoutsSelectorDialog.this.f2();
                }

                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            }

            private LayoutsGridAdapter adapter;
            /**
             * Set in onCreateView; onClick reads it through getLayoutRecyclerView.
             */
            public RecyclerView layoutRecyclerView;
            private List<LayoutInfo> layouts;
            private LayoutSelectedListener selectedListener;
            /**
             * Stays null until an item is clicked; onDismiss hands this value to the listener.
             */
            private LayoutInfo selectedLayout;

            public static final class Factory {
                private Factory() {
                }

                /**
                 * Gives the dialog an empty Bundle through J1 and sets style 0 with dialog_theme.
                 * The listener is kept only in a field, not in the Bundle.
                 */
                public final LayoutsSelectorDialog create(LayoutSelectedListener layoutSelectedListener) {
                    Bundle bundle = new Bundle();
                    LayoutsSelectorDialog dialog = new LayoutsSelectorDialog();
                    dialog.J1(bundle);
                    dialog.setStyle(0, StyleIds.dialog_theme);
                    dialog.setSelectedListener(layoutSelectedListener);
                    return dialog;
                }
            }

            public interface LayoutSelectedListener {
                void onLayoutSelected(LayoutInfo layoutInfo);
            }

            /**
             * Static accessor that the load callback in onCreateView uses to reach the private
             * adapter.
             */
            public static final LayoutsGridAdapter access$getAdapter(LayoutsSelectorDialog layoutsSelectorDialog) {
                return layoutsSelectorDialog.adapter;
            }

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                View dialogView = inflater.inflate(LayoutIds.dialog_layouts_selector, container, false);
                View findViewById = dialogView.findViewById(ViewIds.recycler_view);
                setLayoutRecyclerView((RecyclerView) findViewById);
                GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);
                getLayoutRecyclerView().setLayoutManager(layoutManager);
                adapter = new LayoutsGridAdapter();
                getLayoutRecyclerView().setAdapter(adapter);
                new LoadLayoutsTask().executeOnExecutor(Executors.newCachedThreadPool(), getActivity(),
                        new LoadLayoutsTask.Listener() {

                            @Override
                            public void onLayoutsLoaded(List<LayoutInfo> layoutInfos) {
                                setLayouts(layoutInfos);
                                RecyclerView.Adapter<?> hVar = LayoutsSelectorDialog.access$getAdapter(LayoutsSelectorDialog.this);
                                hVar.notifyDataSetChanged();
                            }
                        });

                return dialogView;
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                super.onDismiss(dialog);
                LayoutSelectedListener layoutSelectedListener = selectedListener;
                if (layoutSelectedListener != null) {
                    layoutSelectedListener.onLayoutSelected(selectedLayout);
                }
            }

            public final List<LayoutInfo> getLayouts() {
                return layouts;
            }

            public final RecyclerView getLayoutRecyclerView() {
                return layoutRecyclerView;
            }

            public final void setLayouts(List<LayoutInfo> list) {
                layouts = list;
            }

            public final void setLayoutRecyclerView(RecyclerView recyclerView) {
                layoutRecyclerView = recyclerView;
            }

            public final void setSelectedListener(LayoutSelectedListener listener) {
                selectedListener = listener;
            }

            public final void setSelectedLayout(LayoutInfo layoutInfo) {
                selectedLayout = layoutInfo;
            }
        }

        /**
         * Creates the fragment and passes an empty argument Bundle to J1; this class reads no
         * arguments from it.
         */
        public final SRActionButtonsFragment newInstance() {
            SRActionButtonsFragment fragment = new SRActionButtonsFragment();
            Bundle args = new Bundle();
            fragment.J1(args);
            return fragment;
        }
    }
}
