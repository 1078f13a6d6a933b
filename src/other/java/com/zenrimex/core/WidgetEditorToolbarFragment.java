/*
 * Drives the widget editor from a toolbar. It links to the separate editor fragment, wraps that
 * editor's layout container in an ImageLoader controller, and sends toolbar clicks, context menu
 * picks and add-module choices to that controller. A0 must find the editor fragment and its view
 * before the controller exists; until then, every handler sees a null controller and skips its
 * controller calls. Save and apply both push the editor's current height ratio into the controller
 * first. Save may then hide the editor through the touch pad fragment, and apply calls
 * applyChanges. Copy and paste share one ToolbarSizes per toolbar instance.
 */
package com.zenrimex.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenrimex.controls.LayoutInfo;
import com.zenrimex.controls.MControl;
import com.zenrimex.controls.MRatioLayoutContainer;
import com.zenrimex.layout.ImageLoader;

public final class WidgetEditorToolbarFragment extends Fragment {

    /**
     * The editor's layout container, kept so the snap button can read its edit mode; it is null if
     * A0 could not get it.
     */
    private MRatioLayoutContainer container;
    /**
     * Holds the last copied width and height; a paste before any copy applies the default of 0.1
     * for both.
     */
    private final ToolbarSizes sizes = new ToolbarSizes();
    /**
     * Set only when find locates the editor fragment; the toggle, save and apply handlers use it
     * to read or change the panel.
     */
    private WidgetEditorFragment editor;

    @Override
    public void A0(Bundle savedInstanceState) {
        super.A0(savedInstanceState);
        FragmentActivity activity = t();
        // Without an activity nothing is linked, so the editor and controller stay null.
        if(activity == null) {
            return;
        }
        Bundle bundle = y();
        Object info = bundle == null ? null : bundle.getParcelable("layoutInfo");
        LayoutInfo layoutInfo = info instanceof LayoutInfo ? (LayoutInfo)info : null;
        // The lookup uses the manager returned by this fragment's I(), under the tag
        // "widget_editor_fragment".
        WidgetEditorFragment internalContainer = WidgetEditorFragment.Companion.find(this);
        if(internalContainer == null) {
            return;
        }
        editor = internalContainer;
        try {
            if(layoutInfo != null) {
                // The panel ratio is applied before the container is fetched. Both depend on the
                // editor's view, so if that view does not exist yet, neither takes effect and no
                // controller is created.
                internalContainer.setPanelRatio(layoutInfo.getPanelRatio());
            }
            MRatioLayoutContainer container = internalContainer.getLayoutContainer();
            if(container != null) {
                this.container = container;
                // When the controller calls onClose, the toolbar runs notifyTouchPad, the same
                // step a save with snap enabled takes.
                setController(new ImageLoader(true, new ImageLoader.OnCloseListener() {
                    @Override
                    public void onClose() {
                        handleEditorClose(WidgetEditorToolbarFragment.this);
                    }
                }, activity, container, layoutInfo, "unspecified"));
            }
        } catch (Exception e) {
            // A failure here is printed and keeps any fields already set, so the editor can be
            // linked while the controller is still null.
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fg_widget_editor_toolbar, container, false);
        FragmentActivity activity = t();
        // With no activity the buttons get no listeners, since the snap and edit handlers need the
        // activity for the accent colour.
        if(activity == null) {
            return view;
        }
        final WidgetEditorToolbarFragment wf = this;
        // panelClose is wired to onSaveClick and panelApply to onApplyClick.
        view.findViewById(R.id.add).setOnClickListener(v -> onAddModuleClick(wf, v));
        view.findViewById(R.id.panelToggleSnap).setOnClickListener(v -> onSnapToggleClick(wf, activity, v));
        view.findViewById(R.id.panelToggleEdit).setOnClickListener(v -> onEditorToggleClick(wf, activity, v));
        view.findViewById(R.id.panelClose).setOnClickListener(v -> onSaveClick(wf, v));
        view.findViewById(R.id.panelApply).setOnClickListener(v -> onApplyClick(wf, v));
        return view;
    }

    public final ImageLoader getController() {
        return controller;
    }

    public final void setController(ImageLoader controller) {
        this.controller = controller;
    }

    /**
     * Null until A0 builds it; every handler checks it for null before use.
     */
    private ImageLoader controller;

    @Override
    public boolean z0(MenuItem item) {
        // Items are told apart by comparing their titles with string resources. An item with no
        // title, or whose action view is not an MControl, goes straight to super.
        CharSequence title = item.getTitle();
        if(title == null) {
            return super.z0(item);
        } else {
            View actionView = item.getActionView();
            MControl control = actionView instanceof MControl ? (MControl)actionView : null;
            if(control == null) {
                return super.z0(item);
            } else {
                if(title.equals(d0(R.string.edit))) {
                    MControl.EditModeListener editModeListener = MControl.Companion.getEditListener();
                    if(editModeListener != null) {
                        editModeListener.onControlSelected(control);
                    }
                } else if(title.equals(d0(R.string.copy))) {
                    // Copy only stores the control's size in the shared sizes object; nothing
                    // changes on screen.
                    sizes.setWidth(control.getMWidth$core_release());
                    sizes.setHeight(control.getMHeight$core_release());
                } else if(title.equals(d0(R.string.paste))) {
                    ImageLoader ic = controller;
                    if(ic != null) {
                        // The controller is locked before the sizes change; the control is then
                        // laid out again against its parent with the copied values.
                        ic.setLocked(true);
                    }
                    control.setMWidth$core_release(sizes.getWidth());
                    control.setMHeight$core_release(sizes.getHeight());
                    control.relayoutToParent();
                }
                // Each handled choice still falls through to super.z0, and its return value is
                // what the caller gets.
                return super.z0(item);
            }
        }
    }

    public static final WidgetEditorToolbarCompanion Companion = new WidgetEditorToolbarCompanion();

    private static final void onAddModuleClick(WidgetEditorToolbarFragment fragment, View v) {
        FragmentManager manager = fragment.I();
        if(manager != null) {
            // Shown under the tag "wg_add_module_dlg" through r2 with this fragment's manager;
            // nothing happens when the manager is null.
            AddModuleDialog.Companion.newInstance().r2(manager, "wg_add_module_dlg");
        }
    }

    private static final void onSnapToggleClick(WidgetEditorToolbarFragment fragment, FragmentActivity activity, View v) {
        ImageLoader ic = fragment.getController();
        if(ic != null) {
            ic.toggleSnap();
        }

        MRatioLayoutContainer container = fragment.container;
        // After snap is toggled, the button colour comes from the container's edit mode. It is
        // cleared while editing and gets the accent tint otherwise, including when no container is
        // set.
        if(container == null ? false : container.isEditMode()) {
            ImageButton img = v instanceof ImageButton ? (ImageButton)v : null;
            if(img != null) {
                img.clearColorFilter();
            }
        } else {
            ImageButton img1 = v instanceof ImageButton ? (ImageButton)v : null;
            if(img1 != null) {
                img1.setColorFilter(ContextCompat.c(activity, R.color.colorAccent));
            }
        }
    }

    private static final void onEditorToggleClick(WidgetEditorToolbarFragment fragment, FragmentActivity activity, View v) {
        WidgetEditorFragment ef = fragment.editor;
        // toggleVisibility returns true when the panel has just been shown. So the button is
        // tinted while the panel is visible, and cleared when it is hidden or no editor is linked.
        if(ef == null ? false : ef.toggleVisibility()) {
            ImageButton img = v instanceof ImageButton ? (ImageButton)v : null;
            if(img != null) {
                img.setColorFilter(ContextCompat.c(activity, R.color.colorAccent));
            }
        } else {
            ImageButton img1 = v instanceof ImageButton ? (ImageButton)v : null;
            if(img1 != null) {
                img1.clearColorFilter();
            }
        }
    }

    private static final void onSaveClick(WidgetEditorToolbarFragment fragment, View v) {
        ImageLoader ic = fragment.getController();
        if(ic != null) {
            WidgetEditorFragment ef = fragment.editor;
            // Example: a 400 px editor with maxHeight 1024 gives 0.390625, which becomes the
            // controller's ratio. With no editor linked, the handler returns before any later
            // step.
            Float ratio = ef == null ? null : ef.getHeightRatio();
            if(ratio == null) {
                return;
            }

            ic.applyRatio(ratio);
        }
        ImageLoader ic2 = fragment.getController();
        // Only with snap enabled does saving go on to hide the editor through the touch pad
        // fragment.
        if(ic2 == null ? false : ic2.isSnapEnabled()) {
            fragment.notifyTouchPad();
        }
    }

    private static final void onApplyClick(WidgetEditorToolbarFragment fragment, View v) {
        ImageLoader ic = fragment.getController();
        if(ic != null) {
            WidgetEditorFragment ef = fragment.editor;
            // As in save, the editor's height ratio reaches the controller before applyChanges, so
            // the applied layout uses the current panel height.
            Float ratio = ef == null ? null : ef.getHeightRatio();
            if(ratio == null) {
                return;
            }

            ic.applyRatio(ratio);
        }
        ImageLoader ic2 = fragment.getController();
        if(ic2 != null) {
            // Apply does not call notifyTouchPad, so the editor stays open after applying.
            ic2.applyChanges();
        }
    }

    private static void handleEditorClose(WidgetEditorToolbarFragment fragment) {
        fragment.notifyTouchPad();
    }

    private final void notifyTouchPad() {
        FragmentActivity activity = t();
        if(activity == null) {
            return;
        }
        FragmentManager manager = I();
        // Looked up under the tag "touch_pad_fragment"; if it is absent or of another type,
        // hideWidgetEditor is not called.
        Fragment f = manager == null ? null : (Fragment)manager.i0("touch_pad_fragment");
        TouchPadFragment touchPadFragment = f instanceof TouchPadFragment ? (TouchPadFragment)f : null;
        if(touchPadFragment != null) {
            touchPadFragment.hideWidgetEditor(activity);
        }
    }

    public static final class WidgetEditorToolbarCompanion {
        private WidgetEditorToolbarCompanion() {
        }

        /**
         * The layoutInfo bundled here is read back in A0 under the same "layoutInfo" key.
         */
        public final com.zenrimex.core.WidgetEditorToolbarFragment newInstance(LayoutInfo layoutInfo) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("layoutInfo", layoutInfo);
            WidgetEditorToolbarFragment fg = new WidgetEditorToolbarFragment();
            fg.J1(bundle);
            return fg;
        }

        public final com.zenrimex.core.WidgetEditorToolbarFragment find(FragmentManager fragmentManager) {
            // Returns null when nothing is registered under the tag or it is another fragment
            // type.
            Fragment component = fragmentManager.i0("widget_editor_toolbar_fg");
            return component instanceof WidgetEditorToolbarFragment ? (WidgetEditorToolbarFragment)component : null;
        }
    }

    public static final class AddModuleDialog extends AppCompatDialogFragment {

        public static final AddModuleDialogCompanion Companion = new AddModuleDialogCompanion();

        public static final class AddModuleDialogCompanion {
            private AddModuleDialogCompanion() {
            }

            public final com.zenrimex.core.WidgetEditorToolbarFragment.AddModuleDialog newInstance() {
                Bundle bundle = new Bundle();
                AddModuleDialog dialog = new AddModuleDialog();
                dialog.J1(bundle);
                // The bundle is empty; the DialogStyle resource goes to p2 before the dialog is
                // returned.
                dialog.p2(0, R.style.DialogStyle);
                return dialog;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dlg_widget_editor_add_module, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            FragmentManager manager1 = I();
            if(manager1 == null) {
                return;
            }

            // If the toolbar fragment can't be found, none of the dialog's buttons gets a
            // listener.
            WidgetEditorToolbarFragment fragment = WidgetEditorToolbarFragment.Companion.find(manager1);
            if(fragment != null) {
                final AddModuleDialog dialog = this;
                view.findViewById(R.id.panelClose).setOnClickListener(v -> onCloseClick(dialog, v));
                view.findViewById(R.id.buttonModule).setOnClickListener(v -> onFirstOptionClick(fragment, dialog, v));
                view.findViewById(R.id.joystickModule).setOnClickListener(v -> onSecondOptionClick(fragment, dialog, v));
                view.findViewById(R.id.sliderModule).setOnClickListener(v -> onThirdOptionClick(fragment, dialog, v));
                view.findViewById(R.id.touchPadModule).setOnClickListener(v -> onFourthOptionClick(fragment, dialog, v));
                view.findViewById(R.id.trackPadModule).setOnClickListener(v -> onFifthOptionClick(fragment, dialog, v));
                view.findViewById(R.id.dpadModule).setOnClickListener(v -> onSixthOptionClick(fragment, dialog, v));
                view.findViewById(R.id.keyboardKeyModule).setOnClickListener(v -> onSeventhOptionClick(fragment, dialog, v));
                view.findViewById(R.id.customModule).setOnClickListener(v -> onEighthOptionClick(fragment, v));
            }
        }

        private static final void onCloseClick(final AddModuleDialog dialog, View v) {
            dialog.f2();
        }

        /**
         * Each option asks the controller to add one kind of module, then calls f2 on the dialog;
         * with no controller only f2 runs.
         */
        private static final void onFirstOptionClick(final WidgetEditorToolbarFragment toolbarFragment, AddModuleDialog dialog, View v) {
            ImageLoader ic = toolbarFragment.getController();
            if(ic != null) {
                ic.addButton();
            }

            dialog.f2();
        }

        private static final void onSecondOptionClick(final WidgetEditorToolbarFragment toolbarFragment, AddModuleDialog dialog, View vc) {
            ImageLoader ic = toolbarFragment.getController();
            if(ic != null) {
                ic.addJoystick();
            }

            dialog.f2();
        }

        private static final void onThirdOptionClick(final WidgetEditorToolbarFragment toolbarFragment, AddModuleDialog dialog, View v) {
            ImageLoader ic = toolbarFragment.getController();
            if(ic != null) {
                ic.addSlider();
            }

            dialog.f2();
        }

        private static final void onFourthOptionClick(final WidgetEditorToolbarFragment toolbarFragment, AddModuleDialog dialog, View v) {

            ImageLoader ic = toolbarFragment.getController();
            if(ic != null) {
                ic.addTouchPad();
            }

            dialog.f2();
        }

        private static final void onFifthOptionClick(final WidgetEditorToolbarFragment toolbarFragment, AddModuleDialog dialog, View v) {

            ImageLoader ic = toolbarFragment.getController();
            if(ic != null) {
                ic.addTrackPad();
            }

            dialog.f2();
        }

        private static final void onSixthOptionClick(final WidgetEditorToolbarFragment toolbarFragment, AddModuleDialog dialog, View v) {

            ImageLoader ic = toolbarFragment.getController();
            if(ic != null) {
                ic.addDpad();
            }

            dialog.f2();
        }

        private static final void onSeventhOptionClick(final WidgetEditorToolbarFragment toolbarFragment, AddModuleDialog dialog, View v) {

            ImageLoader ic = toolbarFragment.getController();
            if(ic != null) {
                ic.addKeyboardKey();
            }

            dialog.f2();
        }

        private static final void onEighthOptionClick(final WidgetEditorToolbarFragment toolbarFragment, View v) {

            ImageLoader ic = toolbarFragment.getController();
            if(ic != null) {
                ic.addCustomModule();
            }
        }
    }


}
