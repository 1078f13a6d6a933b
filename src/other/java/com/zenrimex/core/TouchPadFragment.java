/*
 * A touch-pad screen that lays out an MTouchPad, three mouse buttons and an MSideBar in an
 * MRatioLayout, and keeps an ordered list of LayoutInfo widget layouts. A WidgetLoadTask fills
 * that list off the main thread. It reads either the saved "selectedWidgets" JSON or every bundled
 * asset under widgets/en, and on completion replaces the list and notifies the toolbar fragment's
 * adapter. addLayoutInfo and removeLayoutInfo change the list, report the affected index to the
 * adapter and save the list. The four show and hide methods swap fragments in widget_frame and in
 * the toolbar by tag. Until the load finishes, layoutInfos is null, so additions are ignored.
 */
package com.zenrimex.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import lib.common.input.MouseInput;

import com.zenrimex.controls.LayoutInfo;
import com.zenrimex.controls.LayoutRepository;
import com.zenrimex.controls.MButton;
import com.zenrimex.controls.MControl;
import com.zenrimex.controls.MRatioLayout;
import com.zenrimex.controls.MSideBar;
import com.zenrimex.controls.MTouchPad;
import com.zenrimex.ui.MToolbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;

public final class TouchPadFragment extends Fragment {

    /**
     * Shared entry point used to create this fragment with an empty arguments Bundle and to find
     * it again by the tag "touch_pad_fragment".
     */
    public static final Factory FACTORY = new Factory();

    /**
     * Null until WidgetLoadTask delivers a list or setLayoutInfos is called. Its order has to
     * match the toolbar adapter's positions, because add and remove notify the adapter by index.
     */
    private List<LayoutInfo> layoutInfos;
    private MTouchPad touchPad;
    /**
     * Starts at 1.2 and is recomputed in onCreateView, where only VIP users get a stored value.
     */
    private float sensitivity = 1.2f;

    public TouchPadFragment() {
    }

    /**
     * Each call starts a new background load and sets the title string on the hosting
     * AppCompatActivity's action bar when one exists.
     */
    @Override
    public void A0(Bundle savedInstanceState) {
        super.A0(savedInstanceState);
        // The task holds the fragment only through a WeakReference, so a pending load does not
        // keep a discarded fragment reachable.
        WidgetLoadTask task = new WidgetLoadTask(this);
        task.execute();
        AppCompatActivity appCompatActivity = null;
        FragmentActivity activity = t();
        if (activity instanceof AppCompatActivity) {
            appCompatActivity = (AppCompatActivity) activity;
        }
        if (appCompatActivity != null) {
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.w(StringIds.touch_pad_title);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_touch_pad, container, false);
        FragmentActivity activity = t();
        // Without an activity, the inflated view is returned empty, with no pad, buttons or side
        // bar added.
        if (activity == null)
            return view;

        MRatioLayout layout = view.findViewById(ViewIds.touch_pad_layout);
        // The pad takes the top-left 0.9 by 0.9. Below it the three buttons span x 0 to 0.41, 0.42
        // to 0.58 and 0.59 to 1.0 at height 0.1 with 0.01 gaps, and the side bar fills x 0.9 to
        // 1.0 beside the pad.
        MTouchPad pad = new MTouchPad(activity, 0.0f, 0.0f, 0.9f, 0.9f);
        touchPad = pad;
        if (pad != null) {
            pad.setTouchEnabled$core_release(true);
            layout.addView(pad);
        }
        // In each button's pair of MouseInput objects, the middle argument is 0 in the first and 1
        // in the second, and the last argument runs 0, 1, 2 across the three buttons.
        MButton button = new MButton(activity, "", 0.0f, 0.9f, 0.41f, 0.1f, new MouseInput(0, 0, 0), new MouseInput(0, 1, 0));
        button.setBackgroundResource(DrawableRes.mouse_button_background);
        button.setHoldTriggerDuration(1000L);
        layout.addView(button);
        MButton button2 = new MButton(activity, "", 0.42f, 0.9f, 0.16f, 0.1f, new MouseInput(0, 0, 1), new MouseInput(0, 1, 1));
        button2.setBackgroundResource(DrawableRes.mouse_button_background);
        button2.setHoldTriggerDuration(1000L);
        layout.addView(button2);
        MButton button3 = new MButton(activity, "", 0.59f, 0.9f, 0.41f, 0.1f, new MouseInput(0, 0, 2), new MouseInput(0, 1, 2));
        button3.setBackgroundResource(DrawableRes.mouse_button_background);
        button3.setHoldTriggerDuration(1000L);
        layout.addView(button3);

        MSideBar controlVolume = new MSideBar(activity, 0.9f, 0.0f, 0.1f, 0.9f);
        layout.addView(controlVolume);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        // Vibration is read from "key_vibrate" with a default of true and applied once here, so a
        // change to that setting takes effect the next time this view is created.
        MControl.Companion.setVibrationEnabled(activity, sp.getBoolean("key_vibrate", true));

        // Non-VIP users always get 1.2 whatever is stored. A VIP user with 2.0 saved under "Track
        // pad Sensitivity" gets 2.0, and one with nothing saved gets 1.2.
        sensitivity = 1.2f;
        Config config = Config.INSTANCE;
        if (config.isVIP(A())) {
            sensitivity = sp.getFloat("Track pad Sensitivity", 1.2f);
        }
        MTouchPad touchPad = this.touchPad;
        if (touchPad != null) {
            touchPad.setSensitivity$core_release(sensitivity);
        }

        MToolbar toolbar = activity.findViewById(ViewIds.toolbar);
        if (toolbar != null) {
            // The tag "tp_tb_frg" is the same one hideWidgetEditor uses when it puts this toolbar
            // fragment back.
            toolbar.showFragment(activity, TouchPadToolbarFragment.companion.newInstance(), "tp_tb_frg");
        }

        return view;
    }

    /**
     * Adds nothing when findLayoutInfo already finds a match, so duplicates are rejected. If the
     * list has not loaded yet, nothing is added, notified or saved. Otherwise the new entry goes
     * last and the adapter's o receives its index, so a list of 3 reports index 3. The selection
     * is then saved.
     */
    public final void addLayoutInfo(Activity activity, LayoutInfo layoutInfo) {
        LayoutInfo layoutInfo2 = findLayoutInfo(layoutInfo);
        if (layoutInfo2 != null) {
            return;
        }
        List<LayoutInfo> list = this.layoutInfos;
        if (list != null) {
            list.add(layoutInfo);
        }
        List<LayoutInfo> list2 = this.layoutInfos;
        Integer num = list2 == null ? null : list2.size() - 1;
        if (num != null) {
            int intValue = num;
            TouchPadToolbarFragment toolbarFragment = TouchPadToolbarFragment.companion.find(this);
            if (toolbarFragment != null) {
                RecyclerView.Adapter<?> adapter = toolbarFragment.getAdapter();
                if (adapter != null) {
                    adapter.o(intValue);
                }
            }
            saveSelectedWidgets(activity);
        }
    }

    /**
     * Does nothing when no WidgetContainerFragment carries the tag "widget_container_fg".
     * Otherwise that fragment is passed to p on a new transaction, which is then finished with i.
     */
    public final void removeWidgetContainer() {
        Fragment fragment;
        Fragment fragment2 = null;
        FragmentManager fragmentManager = I();
        if (fragmentManager == null) {
            fragment = null;
        } else {
            fragment = fragmentManager.findFragmentByTag("widget_container_fg");
        }
        if (fragment instanceof WidgetContainerFragment) {
            fragment2 = fragment;
        }
        WidgetContainerFragment widgetContainerFragment = (WidgetContainerFragment) fragment2;
        if (widgetContainerFragment != null) {
            FragmentManager fragmentManager2 = I();
            if (fragmentManager2 != null) {
                FragmentTransaction transaction = fragmentManager2.beginTransaction();
                if (transaction != null) {
                    FragmentTransaction next = transaction.p(widgetContainerFragment);
                    if (next != null) {
                        next.i();
                    }
                }
            }
        }
    }

    /**
     * Needs both a fragment manager and a created view, otherwise it returns without changing
     * anything. It reuses an existing editor found by the tag "widget_editor_fragment", or creates
     * one from the current view height. The editor goes through r into widget_frame, the same
     * frame showWidgetContainer uses. The toolbar then switches to an editor toolbar for
     * layoutInfo.
     */
    public final void showWidgetEditor(Activity activity, LayoutInfo layoutInfo) {
        FragmentManager fragmentManager = I();
        if (fragmentManager == null) {
            return;
        }
        View view = e0();
        if (view == null) {
            return;
        }
        Fragment fragment = fragmentManager.findFragmentByTag("widget_editor_fragment");
        if (!(fragment instanceof WidgetEditorFragment)) {
            fragment = null;
        }
        WidgetEditorFragment widgetEditorFragment = (WidgetEditorFragment) fragment;
        if (widgetEditorFragment == null) {
            widgetEditorFragment = WidgetEditorFragment.Companion.newInstance(view.getHeight());
        }
        WidgetEditorFragment widgetEditorFragment2 = widgetEditorFragment;
        fragmentManager.beginTransaction().r(ViewIds.widget_frame, widgetEditorFragment2, "widget_editor_fragment").i();
        FragmentActivity mainActivity = null;
        if (activity instanceof FragmentActivity) {
            mainActivity = (FragmentActivity) activity;
        }
        if (mainActivity != null) {
            ((MToolbar) mainActivity.findViewById(ViewIds.toolbar)).showFragment(mainActivity, WidgetEditorToolbarFragment.Companion.newInstance(layoutInfo), "widget_editor_toolbar_fg");
        }
    }

    /**
     * Handles the editor tag in the same way as removeWidgetContainer. It then restores the
     * touch-pad toolbar fragment under "tp_tb_frg", even when no editor fragment was found.
     */
    public final void hideWidgetEditor(Activity activity) {
        Fragment fragment;
        Fragment widgetEditorFragment = null;
        FragmentManager currentManager = I();
        if (currentManager == null) {
            fragment = null;
        } else {
            fragment = currentManager.findFragmentByTag("widget_editor_fragment");
        }
        if (fragment instanceof WidgetEditorFragment) {
            widgetEditorFragment = fragment;
        }
        WidgetEditorFragment widgetEditorFragment2 = (WidgetEditorFragment) widgetEditorFragment;

        if (widgetEditorFragment2 != null) {
            FragmentManager fragmentManager = I();
            if (fragmentManager != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                if (transaction != null) {
                    FragmentTransaction next = transaction.p(widgetEditorFragment2);
                    if (next != null) {
                        next.i();
                    }
                }
            }
        }
        FragmentActivity mainActivity = null;
        if (activity instanceof FragmentActivity) {
            mainActivity = (FragmentActivity) activity;
        }
        if (mainActivity != null) {
            ((MToolbar) mainActivity.findViewById(ViewIds.toolbar)).showFragment(mainActivity, TouchPadToolbarFragment.companion.newInstance(), "tp_tb_frg");
        }
    }

    public final List<LayoutInfo> getLayoutInfos() {
        return this.layoutInfos;
    }

    public final float getSensitivity() {
        return this.sensitivity;
    }

    public final MTouchPad getTouchPad() {
        return this.touchPad;
    }

    /**
     * Returns the stored instance, not the argument, so callers can use it with indexOf and
     * remove. The first entry that matches wins, and the method returns null while the list is not
     * loaded. A candidate with no file is compared only by asset path, so it never matches a
     * stored file-based entry that has no asset path.
     */
    public final LayoutInfo findLayoutInfo(LayoutInfo layoutInfo) {
        List<LayoutInfo> list = this.layoutInfos;
        if (list == null) {
            return null;
        }
        for (LayoutInfo layoutInfo2 : list) {
            // Match by file when both have one, otherwise by asset path.
            if (layoutInfo.getFile() == null || layoutInfo2.getFile() == null) {
                if (layoutInfo2.getAssetPath() != null && layoutInfo.getAssetPath() != null && Objects.equals(layoutInfo2.getAssetPath(), layoutInfo.getAssetPath())) {
                    return layoutInfo2;
                }
            } else if (Objects.equals(layoutInfo2.getFile(), layoutInfo.getFile())) {
                return layoutInfo2;
            }
        }
        return null;
    }

    /**
     * Builds a container sized to the current view height and puts it into widget_frame through r,
     * under the tag "widget_container_fg" that removeWidgetContainer looks for.
     */
    public final void showWidgetContainer(LayoutInfo layoutInfo) {
        View view = e0();
        if (view == null) {
            return;
        }
        WidgetContainerFragment widgetContainerFragment = WidgetContainerFragment.Companion.newInstance(view.getHeight(), layoutInfo);
        if (widgetContainerFragment == null) {
            return;
        }
        FragmentManager fragmentManager = I();
        if (fragmentManager == null) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (transaction != null) {
            FragmentTransaction next = transaction.r(ViewIds.widget_frame, widgetContainerFragment, "widget_container_fg");
            if (next != null) {
                next.i();
            }
        }
    }

    /**
     * The index is taken before removal so the adapter's u receives the old position. Removing the
     * entry at index 2 from a list of 5 reports 2 and leaves 4 entries, and the shorter list is
     * then saved. Unknown entries return early without saving.
     */
    public final void removeLayoutInfo(Activity activity, LayoutInfo layoutInfo) {
        LayoutInfo layoutInfo2 = findLayoutInfo(layoutInfo);
        if (layoutInfo2 == null) {
            return;
        }

        List<LayoutInfo> list = this.layoutInfos;
        Integer num = list == null ? null : Integer.valueOf(list.indexOf(layoutInfo2));
        if (num == null) {
            return;
        }
        int intValue = num.intValue();
        List<LayoutInfo> list2 = this.layoutInfos;
        if (list2 != null) {
            list2.remove(layoutInfo2);
        }
        TouchPadToolbarFragment toolbarFragment = TouchPadToolbarFragment.companion.find(this);
        if (toolbarFragment != null) {
            RecyclerView.Adapter<?> adapter = toolbarFragment.getAdapter();
            if (adapter != null) {
                adapter.u(intValue);
            }
        }
        saveSelectedWidgets(activity);
    }

    /**
     * Only swaps the reference. The adapter is not notified and nothing is saved, so callers must
     * refresh the toolbar themselves, as onPostExecute does.
     */
    public final void setLayoutInfos(List<LayoutInfo> list) {
        this.layoutInfos = list;
    }

    public final void setSensitivity(float sensitivity) {
        this.sensitivity = sensitivity;
    }

    public static final class Factory {
        private Factory() {
        }

        /**
         * Returns null unless k0() is true. In that case it searches the manager returned by P()
         * for the tag "touch_pad_fragment" and returns a match only when it is a TouchPadFragment.
         */
        public final TouchPadFragment find(Fragment fragment) {
            TouchPadFragment touchPadFragment = null;
            Object obj = null;
            if (fragment.k0()) {
                Fragment found = fragment.P().findFragmentByTag("touch_pad_fragment");
                if (found instanceof TouchPadFragment) {
                    obj = found;
                }
                touchPadFragment = (TouchPadFragment) obj;
            }
            return touchPadFragment;
        }

        public final TouchPadFragment newInstance() {
            TouchPadFragment fragment = new TouchPadFragment();
            fragment.J1(new Bundle());
            return fragment;
        }
    }

    private static final class WidgetLoadTask extends AsyncTask<Void, Void, List<LayoutInfo>> {

        private WeakReference<TouchPadFragment> fragmentRef;

        public WidgetLoadTask(TouchPadFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<LayoutInfo> doInBackground(Void... voids) {
            TouchPadFragment touchPadFragment = fragmentRef.get();
            if (touchPadFragment == null)
                return null;

            Activity activity = touchPadFragment.t();
            if (activity == null)
                return null;


            ArrayList<LayoutInfo> newLayoutInfos = new ArrayList<>();
            // Uses the activity's private preferences, the same store saveSelectedWidgets writes,
            // so the saved selection belongs to whichever activity hosts this fragment.
            SharedPreferences sp = activity.getPreferences(Context.MODE_PRIVATE);
            String selectedWidgetsStr = sp.getString("selectedWidgets", null);

            // A selected widget that fails to load is skipped. Any other failure, such as bad
            // JSON or a missing bundled asset, stops loading. The entries parsed
            // so far are kept, and even an empty list still replaces layoutInfos.
            try {
                if (selectedWidgetsStr != null) {
                    ArrayList<String> selectedWidgets = new ArrayList<>();
                    JSONArray jsonArray = new JSONArray(selectedWidgetsStr);
                    for (int i = 0, c = jsonArray.length(); i < c; i++) {
                        // Entries that are not strings are dropped, so ["a", 5, "b"] selects only
                        // "a" and "b".
                        String path = jsonArray.get(i) instanceof String ? (String) jsonArray.get(i) : null;
                        if (path != null)
                            selectedWidgets.add(path);
                    }

                    for (String path : selectedWidgets) {
                        try {
                        File file = new File(path);
                        // A saved path that exists on disk is parsed as a file. Any other path is
                        // opened as an asset, and its asset path is recorded so findLayoutInfo and
                        // saveSelectedWidgets can match and store it again.
                        if (file.exists()) {
                            LayoutInfo info = LayoutRepository.Factory.parse(activity, file, new FileInputStream(file));
                            if (info == null)
                                continue;
                            newLayoutInfos.add(info);
                        } else {
                            // load file from assets
                            InputStream assetStream = activity.getAssets().open(path);
                            LayoutInfo info = LayoutRepository.Factory.parse(activity, null, assetStream);
                            if (info == null)
                                continue;
                            info.setAssetPath(path);
                            newLayoutInfos.add(info);
                        }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Log.e("ds", "load selected widgets: " + selectedWidgets);
                } else {
                    // No saved selection yet: use every bundled widget.
                    AssetManager assetManager = activity.getAssets();
                    // Bundled names are bare file names and are prefixed with "widgets/en/" to
                    // form both the path that is opened and the recorded asset path.
                    String[] files = assetManager.list("widgets/en");

                    if (files != null) {

                        for (String filename : files) {
                            String assetName = "widgets/en/" + filename;
                            InputStream assetStream = activity.getAssets().open(assetName);
                            LayoutInfo info = LayoutRepository.Factory.parse(activity, null, assetStream);
                            if (info == null)
                                continue;
                            info.setAssetPath(assetName);
                            newLayoutInfos.add(info);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return newLayoutInfos;
        }

        @Override
        protected void onPostExecute(List<LayoutInfo> layoutInfos) {
            super.onPostExecute(layoutInfos);

            TouchPadFragment touchPadFragment = fragmentRef.get();
            if (touchPadFragment == null)
                return;
            if (layoutInfos == null)
                return;

            touchPadFragment.setLayoutInfos(layoutInfos);
            TouchPadToolbarFragment toolbarFragment = TouchPadToolbarFragment.companion.find(touchPadFragment);
            if (toolbarFragment == null)
                return;
            RecyclerView.Adapter<?> adapter = toolbarFragment.getAdapter();
            if (adapter == null)
                return;
            adapter.s(0, layoutInfos.size());
        }
    }

    /**
     * Does nothing before the list is loaded. Each entry is stored by absolute file path when it
     * has a file, otherwise by asset path, and entries with neither are dropped. Saving an empty
     * list writes "[]", which is not null, so later loads take the saved-selection branch and no
     * longer fall back to all bundled widgets.
     */
    private void saveSelectedWidgets(Activity activity) {
        List<LayoutInfo> infoList = layoutInfos;
        if (infoList == null)
            return;
        ArrayList<String> selectedWidgets = new ArrayList<>();
        for (LayoutInfo info : infoList) {
            // File-based widgets are stored by absolute path, bundled ones by asset path.
            File file = info.getFile();
            String path = file != null ? file.getAbsolutePath() : info.getAssetPath();
            if (path == null)
                continue;
            selectedWidgets.add(path);
        }

        SharedPreferences sp = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = sp.edit();
        String optionsString = new JSONArray(selectedWidgets).toString();
        preferencesEditor.putString("selectedWidgets", optionsString);
        preferencesEditor.apply();

        Log.e("ds", "updateSelectedWidgets: " + selectedWidgets);
    }

}
