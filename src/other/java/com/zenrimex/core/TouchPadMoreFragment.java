/*
 * Shows a bottom sheet for the touch pad. It lists layouts in a four-column grid that is loaded in
 * the background, and it offers buttons for the keyboard, numeric keypad, function keys, camera
 * selector and widget editor. A tap on a layout adds it to or removes it from the TouchPadFragment
 * found through TouchPadFragment.FACTORY, or asks to delete it while edit mode is on. A long tap
 * opens its property dialog. The `layouts` list, `adapter`, `recyclerView` and `editMode` are
 * shared by the fragment, the adapter and the load task, and they are only read and written on the
 * main thread. A sensitivity seek bar is active only when Config reports VIP, and on dismiss the
 * value is saved and pushed to the touch pad.
 */
package com.zenrimex.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zenrimex.controls.LayoutInfo;
import com.zenrimex.controls.LayoutRepository;
import com.zenrimex.controls.MTouchPad;
import com.zenrimex.layout.CameraSelectorDialog;
import com.zenrimex.layout.FunctionKeys;
import com.zenrimex.layout.LayoutPropertyDialog;
import com.zenrimex.layout.NumericKeypad;
import com.zenrimex.layout.TypewriterKeyboard;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public final class TouchPadMoreFragment extends BottomSheetDialogFragment {

    /**
     * Shared factory whose newInstance returns a fragment already given the bottom sheet style.
     */
    public static final Factory FACTORY = new Factory();

    /**
     * Stays null until LoadLayoutsTask delivers a list; the adapter treats null as empty. Deletes
     * shrink this list in place.
     */
    private List<LayoutInfo> layouts;
    private RecyclerView recyclerView;
    private LayoutAdapter adapter;
    /**
     * False when the sheet opens; the edit button flips it. It decides what a row tap does and
     * whether remove badges show.
     */
    private boolean editMode;

    /**
     * A public no-argument constructor is required so the fragment framework can recreate the
     * fragment.
     */
    public TouchPadMoreFragment() {
    }

    public static final class Factory {
        private Factory() {
        }

        public final TouchPadMoreFragment newInstance() {
            TouchPadMoreFragment fragment = new TouchPadMoreFragment();
            // The style must be set before the dialog is created, so it is applied here rather
            // than after showing.
            fragment.setStyle(STYLE_NORMAL, StyleIds.bottom_sheet);
            return fragment;
        }
    }

    /**
     * Holds the fragment only through a WeakReference, so a pending load doesn't keep a destroyed
     * fragment alive; a cleared reference makes both steps do nothing.
     */
    private static final class LoadLayoutsTask extends AsyncTask<Void, Void, List<LayoutInfo>> {

        public LoadLayoutsTask(@NonNull TouchPadMoreFragment fragment) {
            super();
            fragmentRef = new WeakReference<>(fragment);
        }

        private WeakReference<TouchPadMoreFragment> fragmentRef;

        @Override
        protected List<LayoutInfo> doInBackground(Void... voids) {
            TouchPadMoreFragment fragment = fragmentRef.get();
            if (fragment == null)
                return null;

            Context context;

            // With no Context from A(), the task returns null, and onPostExecute then leaves the
            // current list unchanged.
            if ((context = fragment.A()) == null)
                return null;

            // The result is the repository layouts followed by the extra layouts; addAll appends
            // into the list returned by getLayouts, so that list must accept additions.
            List<LayoutInfo> layouts = LayoutRepository.INSTANCE.getLayouts(context);
            // can't be null
            layouts.addAll(LayoutRepository.INSTANCE.getExtraLayouts(context, true));
            return layouts;
        }

        @Override
        protected void onPostExecute(List<LayoutInfo> layouts) {
            // This runs on the main thread, so replacing `fragment.layouts` cannot race with the
            // adapter reading it during binding.
            super.onPostExecute(layouts);

            TouchPadMoreFragment fragment = fragmentRef.get();
            if (fragment == null)
                return;

            // A null result means the background step aborted; the old list (possibly null) stays
            // and the adapter is not touched.
            if (layouts != null) {
                fragment.layouts = layouts;
                RecyclerView.Adapter adapter = fragment.adapter;
                if (adapter != null)
                    adapter.s(0, layouts.size());
            }
        }
    }

    /**
     * An inner class, so it reads the fragment's `layouts`, `editMode` and `recyclerView`
     * directly. One instance serves as click and long-click listener for every row and finds the
     * row from the clicked view.
     */
    public final class LayoutAdapter extends RecyclerView.Adapter<LayoutAdapter.LayoutViewHolder> implements View.OnClickListener, View.OnLongClickListener {
        @NonNull
        @Override
        public LayoutViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.layout_item, parent, false);
            // Listeners go on the row view once at creation, not at bind time, so the position is
            // resolved when the click happens.
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
            return new LayoutViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull LayoutViewHolder holder, int position) {
            LayoutInfo layoutInfo = (layouts != null) ? layouts.get(position) : null;
            // A missing list or entry returns early, leaving the holder showing whatever it was
            // last bound to.
            if (layoutInfo == null)
                return;

            ImageView removeView = holder.getRemoveView();
            // The remove badge appears only in edit mode and only for file-backed layouts, the
            // same rule onClick uses to allow deletion.
            if (editMode && (layoutInfo.getFile() != null)) {
                removeView.setVisibility(View.VISIBLE);
            } else {
                removeView.setVisibility(View.GONE);
            }

            // The select icon is tinted with the selected colour when the touch pad already holds
            // a matching layout, otherwise dark gray. Without a touch pad fragment or context the
            // tint is left as it was.
            TouchPadFragment touchPadFragment = TouchPadFragment.FACTORY.find(TouchPadMoreFragment.this);
            if (touchPadFragment != null) {
                Context context = TouchPadMoreFragment.this.A();
                if (context != null) {
                    if (touchPadFragment.findLayoutInfo(layoutInfo) != null) {
                        holder.getSelectView().setColorFilter(ContextCompat.getColor(context, ColorIds.selected));
                    } else {
                        holder.getSelectView().setColorFilter(ContextCompat.getColor(context, android.R.color.darker_gray));
                    }
                }
            }

            Bitmap bitmap = null;
            // Any failure loading the icon is printed and treated like no icon, so the row falls
            // back to the default drawable below.
            try {
                Context context = TouchPadMoreFragment.this.A();
                if (context != null)
                    bitmap = LayoutRepository.INSTANCE.loadIcon(context, layoutInfo);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            ImageView v = holder.getIconView();
            if (bitmap == null)
                v.setImageResource(DrawableRes.default_layout);
            else
                v.setImageBitmap(bitmap);

            holder.getNameView().setText(layoutInfo.getName());
        }

        @Override
        public int getItemCount() {
            return ((layouts == null) ? 0 : layouts.size());
        }

        @Override
        public void onClick(@NonNull View view) {
            FragmentActivity activity = TouchPadMoreFragment.this.t();
            if (activity == null)
                return;

            Integer position;
            // Gives up when there is no RecyclerView, no position, or RecyclerView.NO_POSITION, so
            // no list index is derived from a stale row.
            if ((position = (recyclerView == null) ? null : recyclerView.d0(view)) == null || position == RecyclerView.NO_POSITION)
                return;

            LayoutInfo layoutInfo;
            if ((layoutInfo = (layouts == null) ? null : layouts.get(position)) == null)
                return;

            TouchPadFragment touchPadFragment;
            if ((touchPadFragment = TouchPadFragment.FACTORY.find(TouchPadMoreFragment.this)) == null)
                return;

            // Edit mode means delete with confirmation; otherwise the tap toggles the layout's
            // membership in the touch pad.
            if (editMode) {
                // layouts without a file can't be deleted
                File file;
                if ((file = layoutInfo.getFile()) == null)
                    return;

                AlertDialog.Builder builder = new AlertDialog.Builder(TouchPadMoreFragment.this.t(), StyleIds.dialog);
                builder.setMessage(getText(StringIds.delete_layout_confirm).toString());
                builder.setTitle(StringIds.delete_layout_title);
                // Runs only on confirm and uses the file, layout, touch pad fragment and activity
                // captured at tap time. Nothing changes unless file.delete() returns true.
                builder.setPositiveButton(getText(StringIds.confirm), (d, w) -> {
                    if (file.delete()) {
                        touchPadFragment.removeLayoutInfo(activity, layoutInfo);
                        // The index is looked up again because the list may have changed while the
                        // dialog was open. For example, with [A, B, C] and B confirmed, indexOf
                        // gives 1, B is removed, and u is called on the adapter with 1.
                        Integer index;
                        if (layouts == null)
                            index = null;
                        else
                            index = layouts.indexOf(layoutInfo);
                        if (index == null)
                            return;
                        int value1 = index;

                        // An index of -1 means the layout is no longer listed, so there is nothing
                        // to remove or report.
                        if (value1 != -1) {
                            if (layouts != null)
                                layouts.remove(value1);

                            RecyclerView.Adapter adapter = TouchPadMoreFragment.this.adapter;
                            if (adapter != null)
                                adapter.u(value1);
                        }
                    }
                });
                // A null listener on cancel just closes the dialog and leaves the file and list
                // untouched.
                builder.setNegativeButton(getText(StringIds.cancel), null);
                Dialog dialog = builder.create();
                dialog.show();
            } else {
                LayoutInfo existingLayoutInfo;
                // The instance the touch pad holds, which may differ from the tapped one, is the
                // one removed. That keeps removal matched to what findLayoutInfo reported.
                existingLayoutInfo = touchPadFragment.findLayoutInfo(layoutInfo);
                if (existingLayoutInfo != null) {
                    touchPadFragment.removeLayoutInfo(activity, existingLayoutInfo);
                } else {
                    touchPadFragment.addLayoutInfo(activity, layoutInfo);
                }
                m(position);
            }
        }

        @Override
        public boolean onLongClick(@NonNull View view) {
            Integer index;

            // Returns false when no valid row is found, so the long click is not consumed. Past
            // this point it returns true even when no FragmentManager is available.
            if ((index = (recyclerView == null) ? null : recyclerView.d0(view)) == null || index == RecyclerView.NO_POSITION)
                return false;
            int value1 = index;

            LayoutInfo layoutInfo;
            if ((layoutInfo = (layouts == null) ? null : layouts.get(value1)) == null)
                return false;
            LayoutInfo nonNullLayout = layoutInfo;

            FragmentManager fragmentManager;
            if ((fragmentManager = TouchPadMoreFragment.this.I()) != null) {

                // The dialog is shown under the tag "layout_property_dlg" with the tapped layout.
                LayoutPropertyDialog.FACTORY.newInstance(nonNullLayout).r2(fragmentManager, "layout_property_dlg");
            }
            return true;
        }

        /**
         * Looks up the four child views once per holder; the casts require the item layout to give
         * `remove`, `select` and `icon` as ImageViews and `name` as a TextView.
         */
        public final class LayoutViewHolder extends RecyclerView.ViewHolder {
            private ImageView removeView;
            private ImageView selectView;
            private ImageView iconView;
            private TextView nameView;

            public final ImageView getRemoveView() {
                return removeView;
            }

            public final ImageView getSelectView() {
                return selectView;
            }

            public final ImageView getIconView() {
                return iconView;
            }

            public final TextView getNameView() {
                return nameView;
            }

            public LayoutViewHolder(View itemView) {
                super(itemView);

                View view = itemView.findViewById(ViewIds.remove);
                removeView = (ImageView) view;
                view = itemView.findViewById(ViewIds.select);
                selectView = (ImageView) view;
                view = itemView.findViewById(ViewIds.icon);
                iconView = (ImageView) view;
                view = itemView.findViewById(ViewIds.name);
                nameView = (TextView) view;
            }
        }
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.touch_pad_more, container, false);

        // A null layout is passed to showWidgetEditor here, while openLayoutEditor passes an
        // existing one. f2 runs even when no touch pad fragment or activity is found.
        view.findViewById(ViewIds.add_layout).setOnClickListener(v -> {
            TouchPadFragment touchPadFragment = TouchPadFragment.FACTORY.find(TouchPadMoreFragment.this);
            if (touchPadFragment != null) {
                FragmentActivity activity = t();
                if (activity != null)
                    touchPadFragment.showWidgetEditor(activity, null);
            }
            f2();
        });

        view.findViewById(ViewIds.edit).setOnClickListener(v -> {
            // The mode flips first. Entering it tints the button with the selected colour, which
            // is skipped when there is no context; leaving it clears the tint.
            editMode = !editMode;
            if (editMode) {
                Context context;
                if ((context = A()) != null) {
                    if (v instanceof ImageButton) {
                        ImageButton imageButton = (ImageButton) v;
                        imageButton.setColorFilter(ContextCompat.getColor(context, ColorIds.selected));
                    }
                }
            } else {
                if (v instanceof ImageButton) {
                    ImageButton imageButton = (ImageButton) v;
                    imageButton.clearColorFilter();
                }
            }

            // The range passed to the adapter runs from 0 to the list size, so it covers every
            // row.
            List<LayoutInfo> layouts_ = layouts;
            if (layouts_ != null) {
                RecyclerView.Adapter adapter = TouchPadMoreFragment.this.adapter;
                if (adapter != null)
                    adapter.q(0, layouts_.size());
            }
        });

        // The keyboard, numpad and function-key buttons each start their own activity from the
        // host activity and then call f2.
        view.findViewById(ViewIds.keyboard).setOnClickListener(v -> {
            startActivity(new Intent(t(), TypewriterKeyboard.class));
            f2();
        });

        view.findViewById(ViewIds.numpad).setOnClickListener(v -> {
            startActivity(new Intent(t(), NumericKeypad.class));
            f2();
        });

        view.findViewById(ViewIds.function_keys).setOnClickListener(v -> {
            startActivity(new Intent(t(), FunctionKeys.class));
            f2();
        });

        // Opens the camera selector with the shared dialog style only when an activity is
        // available; f2 runs either way.
        view.findViewById(ViewIds.camera).setOnClickListener(v -> {
            FragmentActivity activity = t();
            if (activity != null)
                new CameraSelectorDialog(activity, StyleIds.dialog, false).show();
            f2();
        });

        // The sensitivity controls are configured only when a touch pad fragment exists; otherwise
        // the seek bar keeps its layout defaults.
        TouchPadFragment touchPadFragment = TouchPadFragment.FACTORY.find(this);
        if (touchPadFragment != null) {
            SeekBar seekbar = (SeekBar) view.findViewById(ViewIds.sensitivity_bar);
            TextView sensitivityTextView = (TextView) view.findViewById(ViewIds.sensitivity_label);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(t());
            // VIP users get the saved value (default 1.2) and an enabled bar. Others are fixed at
            // 1.2 with a disabled bar and a red label.
            if (Config.INSTANCE.isVIP(A())) {
                touchPadFragment.setSensitivity(sharedPreferences.getFloat("Track pad Sensitivity", 1.2f));
                seekbar.setEnabled(true);
                seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar arg0, int progress, boolean isTouch) {
                        // The isTouch check keeps the programmatic setProgress below, made after
                        // this listener is attached, from writing a rounded value back as
                        // sensitivity.
                        if (isTouch) {
                            TouchPadFragment touchPadFragmentInner = TouchPadFragment.FACTORY.find(TouchPadMoreFragment.this);
                            // progress 0..100 maps to sensitivity 0.5..2.5
                            if (touchPadFragmentInner != null)
                                touchPadFragmentInner.setSensitivity((progress / 100f) * 2 + 0.5f);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                sensitivityTextView.setText(StringIds.sensitivity);
            } else {
                touchPadFragment.setSensitivity(1.2f);
                seekbar.setEnabled(false);
                sensitivityTextView.setTextColor(Color.RED);
            }
            // Inverse of the listener's mapping: sensitivity 1.2 gives (0.7 / 2) × 100 = 35. The
            // cast truncates, so 1.234 gives 36.7, which becomes 36.
            seekbar.setProgress((int) (((touchPadFragment.getSensitivity() - 0.5f) / 2) * 100));
        }

        recyclerView = (RecyclerView) view.findViewById(ViewIds.layout_list);

        GridLayoutManager layoutManager = new GridLayoutManager(t(), 4);
        if (recyclerView != null)
            recyclerView.setLayoutManager(layoutManager);

        // The adapter is attached before the load task starts, so onPostExecute finds a non-null
        // adapter when the list arrives.
        adapter = new LayoutAdapter();
        if (recyclerView != null)
            recyclerView.setAdapter(adapter);

        // Each onCreateView starts a fresh load, and its result replaces `layouts` when it
        // completes.
        LoadLayoutsTask task = new LoadLayoutsTask(this);
        task.execute();

        return view;
    }

    /**
     * Does the list side of a deletion without touching any file. With no touch pad fragment it
     * returns before changing anything. Without an activity the touch pad keeps the layout, but
     * the row is still removed here.
     */
    public final void removeLayout(@NonNull LayoutInfo layoutInfo) {
        TouchPadFragment touchPadFragment = TouchPadFragment.FACTORY.find(TouchPadMoreFragment.this);
        if (touchPadFragment == null) {
            return;
        }

        FragmentActivity activity = t();
        if (activity != null)
            touchPadFragment.removeLayoutInfo(activity, layoutInfo);

        Integer index;
        if (layouts == null)
            index = null;
        else
            index = layouts.indexOf(layoutInfo);
        if (index == null)
            return;
        int value1 = index;

        if (value1 != -1) {
            if (layouts != null)
                layouts.remove(value1);

            RecyclerView.Adapter adapter = this.adapter;
            if (adapter != null)
                adapter.u(value1);
        }
    }

    /**
     * Opens the widget editor on an existing layout, then calls f2 even when no touch pad fragment
     * or activity is found.
     */
    public final void openLayoutEditor(@NonNull LayoutInfo layoutInfo) {
        TouchPadFragment touchPadFragment = TouchPadFragment.FACTORY.find(TouchPadMoreFragment.this);
        if (touchPadFragment != null) {
            FragmentActivity activity = t();
            if (activity != null)
                touchPadFragment.showWidgetEditor(activity, layoutInfo);
        }
        f2();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);

        // Only VIP users have their sensitivity saved and applied here; for others nothing is
        // written, so the stored value stays as last saved.
        if (Config.INSTANCE.isVIP(t())) {

            TouchPadFragment touchPadFragment = TouchPadFragment.FACTORY.find(this);
            if (touchPadFragment != null) {

                // The value is stored under the same key that onCreateView reads. apply() writes
                // asynchronously, so dismissal isn't blocked on disk.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(A()).edit();
                editor.putFloat("Track pad Sensitivity", touchPadFragment.getSensitivity());
                editor.apply();

                // The new sensitivity is also copied into the touch pad view, when one exists, so
                // it takes effect without reopening the sheet.
                MTouchPad mTouchPad = touchPadFragment.getTouchPad();
                if (mTouchPad != null) {
                    mTouchPad.setSensitivity$core_release(touchPadFragment.getSensitivity());
                }
            }
        }
    }
}
