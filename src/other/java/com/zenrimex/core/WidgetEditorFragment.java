/*
 * Hosts a resizable edit panel whose height is kept as a share of a maximum height passed in
 * through the companion's newInstance. Dragging inside the panel frame resizes the panel within
 * fixed bounds. Other fragments read the result through getHeightRatio, set it through
 * setPanelRatio, reach the inner layout container, and show or hide the frame. The companion's
 * find looks the instance up by the tag "widget_editor_fragment", so it must be added under that
 * tag.
 */
package com.zenrimex.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenrimex.controls.MRatioLayoutContainer;

public final class WidgetEditorFragment extends Fragment {

    // Resizes the editor panel to the drag point while it stays between 10% and 80% of the max height.
    private static boolean onEditorTouch(WidgetEditorFragment fragment, View v, MotionEvent event) {
        View vc = fragment.e0();
        if(vc != null) {
            float y = event.getRawY();
            int[] position = new int[2];
            vc.getLocationOnScreen(position);

            // This is the finger's distance below the panel's top edge on screen. Example with
            // maxHeight 1024: a drag 300 px down passes 102.4 < 300 < 819.2 and sets the height to
            // 300, while a drag 900 px down is ignored.
            double toolbar = y - position[1];
            if(toolbar > fragment.maxHeight * 0.1 && toolbar < fragment.maxHeight * 0.8) {
                ViewGroup.LayoutParams layout = vc.getLayoutParams();
                layout.height = (int)(y - position[1]);
                vc.setLayoutParams(layout);
            }
        }
        // Returning true consumes every touch event, including ignored ones, so the frame keeps
        // getting the rest of the gesture.
        return true;
    }

    @Override
    public void A0(Bundle savedInstanceState) {
        Bundle bundle =y();
        if (bundle != null) {
            maxHeight = bundle.getInt("maxHeight");
        }
        super.A0(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fg_widget_editor, container, false);
        ViewGroup.LayoutParams layout = view.getLayoutParams();
        // The starting height is 0.382 of the maximum, for example 1024 * 0.382 = 391.168,
        // truncated to 391.
        layout.height = (int)(maxHeight * 0.382);
        final WidgetEditorFragment wf = this;
        view.findViewById(R.id.panelEditFrame).setOnTouchListener((fragmentView, event) -> onEditorTouch(wf, fragmentView, event));
        return view;
    }

    public final float getHeightRatio() {
        View vc = e0();
        if(vc == null) {
            // With no view yet, the ratio is reported as 1.0.
            return 1.0f;
        }
        // Example: a 512 px panel with maxHeight 1024 gives 0.5.
        return ((float)vc.getHeight()) / maxHeight;
    }

    public final MRatioLayoutContainer getLayoutContainer() {
        View vc = e0();
        View container = vc == null ? null : vc.findViewById(R.id.editorLayoutContainer);
        return container instanceof MRatioLayoutContainer ? (MRatioLayoutContainer)container : null;
    }

    public final void setPanelRatio(float f) {
        View vc = e0();
        ViewGroup.LayoutParams layout = vc == null ? null : vc.getLayoutParams();
        if(layout != null) {
            layout.height = (int)(maxHeight * f);
        }
        View vc2 = e0();
        if(vc2 != null) {
            // The params object is changed in place without setLayoutParams, so requestLayout is
            // what makes the new height take effect.
            vc2.requestLayout();
        }
    }

    public final boolean toggleVisibility() {
        View vc = e0();
        if(vc == null) {
            return false;
        }
        View container = vc.findViewById(R.id.panelEditFrame);
        // Returns the new state, true when the frame has just been shown. Any state other than
        // VISIBLE, INVISIBLE included, is switched to VISIBLE.
        if(container.getVisibility() == View.VISIBLE) {
            container.setVisibility(View.GONE);
            return false;
        } else {
            container.setVisibility(View.VISIBLE);
            return true;
        }
    }

    private int maxHeight = 1024;

    public static final WidgetEditorCompanion Companion = new WidgetEditorCompanion();

    public static final class WidgetEditorCompanion {
        private WidgetEditorCompanion() {
        }

        public final com.zenrimex.core.WidgetEditorFragment newInstance(int maxHeight) {
            Bundle bundle = new Bundle();
            bundle.putInt("maxHeight", maxHeight);
            WidgetEditorFragment fg = new WidgetEditorFragment();
            fg.J1(bundle);
            return fg;
        }

        /**
         * Returns null when the manager is missing or the tagged fragment is of another type.
         */
        public final WidgetEditorFragment find(Fragment fragment) {
            FragmentManager manager = fragment.I();
            Fragment editor = manager == null ? null : (Fragment)manager.i0("widget_editor_fragment");
            return editor instanceof WidgetEditorFragment ? (WidgetEditorFragment)editor : null;
        }
    }
}
