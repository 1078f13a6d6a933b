/*
 * Models a hidden control bound to one hardware key code, holding a list of DeviceAxis inputs for
 * key down and a list for key up, and writes them as XML. It also provides two dialog fragments to
 * manage such buttons. PhysicalButtonsSetupDialog lists the buttons held by an
 * MRatioLayoutContainer. Its add, edit and remove actions update that list, the container's
 * MRatioLayout child views and the layout's control list together. Each add or edit goes through
 * PhysicalButtonEditorDialog, which records a key press into the button, checks that a key and
 * both input lists are set, and hands the button to an EditListener that rejects key codes already
 * used by another entry.
 */
package com.zenrimex.controls;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import input.mapping.device.DeviceAxis;

import com.zenrimex.core.LayoutIds;
import com.zenrimex.core.StringIds;
import com.zenrimex.core.StyleIds;
import com.zenrimex.core.ViewIds;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public final class MPhysicalButton extends MControl implements MControl.ControlBinding {
    public static final Companion Companion = new Companion();
    /**
     * Key code this button is bound to; the editor overwrites it with the code of the key pressed
     * in its dialog, and the editor treats 0 as not set when saving.
     */
    private int keyCode = 25;
    /**
     * Inputs for the key going down and up; the editor refuses to save while either list is empty.
     * The setters store the list passed in rather than a copy, so two buttons given the same list
     * share it.
     */
    private List<DeviceAxis> downInputs= new ArrayList<>();
    private List<DeviceAxis> upInputs= new ArrayList<>();
    private String script;

    @Override public List<DeviceAxis> getDownInputs() {
        return downInputs;
    }
    public void setDownInputs(List<DeviceAxis> downInputs) {
        this.downInputs=downInputs;
    }

    @Override public List<DeviceAxis> getUpInputs() {
        return upInputs;
    }
    public void setUpInputs(List<DeviceAxis> upInputs) {
        this.upInputs=upInputs;
    }
    @Override public String getScript() { return script; }
    @Override public void setScript(String s) { script = s; }

    public final int getKeyCode() {
        return keyCode;
    }

    public final void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }

    public MPhysicalButton(Context context) {
        super(context);
        // Kept GONE: the button is added to MRatioLayout as a child view, but it draws nothing and
        // takes no room there.
        setVisibility(GONE);
    }

    @Override
    public void saveTo(File savePath, XmlSerializer xmlSerializer) throws IOException {
        Log.e("ds","physical button serial begin");
        // Writes a physicalButton element holding keyCode with the decimal code, then downInputs
        // and upInputs, each wrapping whatever every DeviceAxis writes for itself in list order;
        // empty lists still produce their empty wrapper tags.
        xmlSerializer.startTag("", "physicalButton");
        xmlSerializer.startTag("", "keyCode");
        xmlSerializer.text(String.valueOf(keyCode));
        xmlSerializer.endTag("", "keyCode");

        xmlSerializer.startTag("", "downInputs");
        for(DeviceAxis deviceAxis:getDownInputs()) {
            deviceAxis.serialize(xmlSerializer);
        }
        xmlSerializer.endTag("", "downInputs");

        xmlSerializer.startTag("", "upInputs");
        for(DeviceAxis deviceAxis:getUpInputs()) {
            deviceAxis.serialize(xmlSerializer);
        }
        xmlSerializer.endTag("", "upInputs");
        xmlSerializer.endTag("", "physicalButton");
        Log.e("ds","physical button serial end");
    }

    public static final class PhysicalButtonsSetupDialog extends AppCompatDialogFragment {
        public static final Companion Companion = new Companion();
        /**
         * newInstance replaces this with the container's own list when the container has one, so
         * adds and removes here change the container's list directly; otherwise this empty list is
         * used.
         */
        private ArrayList<MPhysicalButton> physicalButtonList = new ArrayList<>();//传入
        private RecyclerView recyclerView;
        private PhysicalButtonsAdapter adapter;
        /**
         * Layout that receives added buttons as child views and in its control list; every use
         * checks for null, so without it only the list and adapter change.
         */
        private MRatioLayoutContainer ratioLayoutContainer;

        public final MRatioLayoutContainer getRatioLayoutContainer() {
            return ratioLayoutContainer;
        }

        public final void setRatioLayoutContainer(MRatioLayoutContainer ratioLayoutContainer) {
            this.ratioLayoutContainer = ratioLayoutContainer;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(LayoutIds.physical_buttons_setup_dialog, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Without an attached activity nothing is wired up, so the add button and the list
            // stay inactive.
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            ((ImageButton) view.findViewById(ViewIds.add)).setOnClickListener(v -> {
                // The add action opens the editor on a fresh button, and apply rejects any key
                // code already in the list. For example, with keys [24, 25] a new 25 shows
                // key_exists and returns false, so the editor's save handler skips its f2() call.
                PhysicalButtonEditorDialog.Companion.newInstance(activity, new MPhysicalButton(activity), new PhysicalButtonEditorDialog.EditListener() {
                    @Override
                    public boolean apply(MPhysicalButton physicalButton) {
                        //检查键盘映射值是否存在
                        for (MPhysicalButton pb : physicalButtonList) {
                            if (pb.getKeyCode() == physicalButton.getKeyCode()) {
                                Toast.makeText(activity, StringIds.key_exists, Toast.LENGTH_LONG).show();
                                return false;
                            }
                        }
                        // On success the button goes into three places in this order: the shared
                        // list, the layout's children and the layout's control list; removal later
                        // takes it out of the last two before the first.
                        physicalButtonList.add(physicalButton);
                        MRatioLayoutContainer container = getRatioLayoutContainer();
                        if (container != null) {
                            MRatioLayout mRatioLayout = container.getMRatioLayout();
                            if (mRatioLayout != null) {
                                mRatioLayout.addView(physicalButton);
                            }
                        }
                        MRatioLayoutContainer container1 = getRatioLayoutContainer();
                        if (container1 != null) {
                            MRatioLayout mRatioLayout = container1.getMRatioLayout();
                            if (mRatioLayout != null) {
                                ArrayList<MControl> controlList = mRatioLayout.getControlList();
                                if (controlList != null) {
                                    controlList.add(physicalButton);
                                }
                            }
                        }
                        //通知改变界面

                        if (adapter != null) {
                            // The new entry is always the last one, so with three buttons already
                            // listed the insert is reported at index 3.
                            adapter.notifyItemInserted(physicalButtonList.size() - 1);
                        }
                        return true;
                    }
                }).show(getParentFragmentManager(), "physical_button_editor_dlg");
            });

            // The layout manager is set before the adapter; the adapter is created even if the
            // list view is missing, so the add action can still notify it.
            recyclerView = (RecyclerView) view.findViewById(ViewIds.list);
            if (recyclerView != null) {
                recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            }

            adapter = new PhysicalButtonsAdapter();

            if (recyclerView != null) {
                recyclerView.setAdapter(adapter);
            }
        }

        /**
         * Adapter over physicalButtonList with one row per button; it is also the click listener
         * of every row, and a row click opens the editor for that row.
         */
        public final class PhysicalButtonsAdapter extends RecyclerView.Adapter<PhysicalButtonsAdapter.ButtonViewHolder>
                implements View.OnClickListener {

            public final class ButtonViewHolder extends RecyclerView.ViewHolder {
                private TextView titleView;
                private ImageView removeIcon;

                public ButtonViewHolder(View itemView) {
                    super(itemView);
                    titleView = (TextView) itemView.findViewById(ViewIds.title);
                    removeIcon = (ImageView) itemView.findViewById(ViewIds.remove);
                }

                public final TextView getTitleView() {
                    return titleView;
                }

                public final ImageView getRemoveIcon() {
                    return removeIcon;
                }
            }

            @Override
            public ButtonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Each holder's remove-icon listener is attached once here and looks up the row's
                // current position when clicked, so it stays correct after earlier rows are
                // inserted or removed.
                View view = LayoutInflater.from(parent.getContext()).inflate(
                        LayoutIds.physical_button_item, parent, false);
                ButtonViewHolder holder = new ButtonViewHolder(view);
                view.setOnClickListener(this);

                holder.getRemoveIcon().setOnClickListener(v -> {
                    Integer pos = recyclerView == null ? null : recyclerView.getChildAdapterPosition(view);
                    // NO_POSITION is returned while the row has no adapter position, for example
                    // during removal; the click is then ignored.
                    if (pos == null || pos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    int position = pos;

                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    new AlertDialog.Builder(activity)
                            .setTitle(StringIds.remove_title).setMessage(StringIds.remove_message)
                            .setPositiveButton(StringIds.ok, (dialogInterface, which) -> {

                                // The button is fetched before anything is removed, so the same
                                // object can be taken out of the layout's children and control
                                // list, then out of the list by index.
                                MPhysicalButton button = physicalButtonList.get(position);
                                MRatioLayoutContainer container = getRatioLayoutContainer();
                                if (container != null) {
                                    ViewGroup mRatioLayout = container.getMRatioLayout();
                                    if (mRatioLayout != null) {
                                        mRatioLayout.removeView(button);
                                    }
                                }
                                MRatioLayoutContainer container1 = getRatioLayoutContainer();
                                if (container1 != null) {
                                    MRatioLayout mRatioLayout = container1.getMRatioLayout();
                                    if (mRatioLayout != null) {
                                        ArrayList<MControl> controlList = mRatioLayout.getControlList();
                                        if (controlList != null) {
                                            controlList.remove(button);
                                        }
                                    }
                                }

                                physicalButtonList.remove(position);
                                notifyItemRemoved(position);
                            })
                            .setNegativeButton(StringIds.cancel, (dialogInterface, which) -> {
                                //不删除了
                                dialogInterface.dismiss();
                            })
                            .create().show();

                });

                return holder;
            }


            @Override
            public void onBindViewHolder(ButtonViewHolder holder, int position) {

                // Rows bound while no activity is attached keep their old text, since the label
                // lookup needs a Context.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }

                MPhysicalButton mPhysicalButton = physicalButtonList.get(position);
                holder.getTitleView().setText(MPhysicalButton.Companion.getKeyLabel(activity, mPhysicalButton.getKeyCode()));
            }

            @Override
            public int getItemCount() {

                return physicalButtonList.size();
            }

            @Override
            public void onClick(View v) {
                if (v == null) {

                    return;
                }
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // Position is read from the clicked row view at click time, not from a value saved
                // at bind time.
                Integer pos = recyclerView == null ? null : recyclerView.getChildAdapterPosition(v);
                if (pos == null || pos == RecyclerView.NO_POSITION) {

                    return;
                }
                int position = pos;

                // The editor works on a new button seeded with the row's key code and input lists.
                // The lists are the same objects the stored button holds, not copies, so any
                // change made to those list objects also shows up in the stored button.
                MPhysicalButton newBtn = new MPhysicalButton(activity);
                newBtn.setKeyCode(physicalButtonList.get(position).getKeyCode());

                newBtn.setDownInputs(physicalButtonList.get(position).getDownInputs());
                newBtn.setUpInputs(physicalButtonList.get(position).getUpInputs());

                PhysicalButtonEditorDialog.Companion.newInstance(activity, newBtn, new PhysicalButtonEditorDialog.EditListener() {
                    @Override
                    public boolean apply(MPhysicalButton physicalButton) {
                        //检查键盘映射值是否存在
                        for (int i = 0; i < physicalButtonList.size(); i++) {
                            MPhysicalButton pb = physicalButtonList.get(i);
                            if (i != position && pb.getKeyCode() == physicalButton.getKeyCode()) {
                                Toast.makeText(activity, StringIds.key_exists, Toast.LENGTH_LONG).show();
                                return false;
                            }
                        }
                        // Accepted values are copied onto the stored button rather than replacing
                        // it, so the same object stays in the layout's children and control list.
                        physicalButtonList.get(position).setKeyCode(physicalButton.getKeyCode());
                        physicalButtonList.get(position).setDownInputs(physicalButton.getDownInputs());
                        physicalButtonList.get(position).setUpInputs(physicalButton.getUpInputs());

                        //通知改变界面

                        if (adapter != null) {
                            adapter.notifyItemChanged(position);
                        }
                        return true;
                    }
                }).show(getParentFragmentManager(), "physical_button_editor_dlg");

            }
        }

        public static final class Companion {
            private Companion() {}

            /**
             * Builds the dialog with an empty argument bundle and the dialog theme; the container
             * is held only in a field and is not part of the arguments.
             */
            public final PhysicalButtonsSetupDialog newInstance(MRatioLayoutContainer mRatioLayoutContainer) {

                Bundle args = new Bundle();
                PhysicalButtonsSetupDialog fragment = new PhysicalButtonsSetupDialog();
                fragment.setArguments(args);
                fragment.setStyle(STYLE_NORMAL, StyleIds.dialog_theme);
                fragment.setRatioLayoutContainer(mRatioLayoutContainer);
                MRatioLayoutContainer container = fragment.getRatioLayoutContainer();
                if (container != null) {
                    ArrayList<MPhysicalButton> mPhysicalButtonList = container.getMPhysicalButtonList();
                    if (mPhysicalButtonList != null) {
                        fragment.physicalButtonList = mPhysicalButtonList;
                    }
                }

                return fragment;
            }
        }
    }

    /**
     * Editor for one button: it binds its views to the button, records the key pressed while the
     * dialog has focus, and on save validates the button before passing it to the listener.
     */
    public static final class PhysicalButtonEditorDialog extends MControl.ControlEditorDialog {
        public static final Companion Companion = new Companion();
        private MPhysicalButton button;
        private EditListener editListener;

        public interface EditListener {
            boolean apply(MPhysicalButton physicalButton);
        }

        public final MPhysicalButton getButton() {
            return button;
        }

        public final EditListener getEditListener() {
            return editListener;
        }

        public final void setButton(MPhysicalButton button) {
            this.button = button;
        }

        public final void setEditListener(EditListener editListener) {
            this.editListener = editListener;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(LayoutIds.physical_button_editor_dialog, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Editor views are bound only when a button was supplied; newInstance always supplies
            // one.
            if (button != null) {
                bindEditor(view, button);
            }


            ((Button) view.findViewById(ViewIds.cancel)).setOnClickListener(v -> f2());
            ((Button) view.findViewById(ViewIds.save)).setOnClickListener(v -> {
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                EditListener listener = getEditListener();
                if (listener == null) {
                    f2();
                    return;
                }
                MPhysicalButton button = getButton();
                if (button == null) {
                    f2();
                    return;
                }

                // Checks run in order: the key first, then both input lists. For example, a set
                // key with an empty up list gives inputs_not_set. Only a fully set button reaches
                // the listener, and f2() runs only if the listener accepts it.
                int errmsg;
                if (button.getKeyCode() == 0) {
                    errmsg = StringIds.key_not_set;
                } else if (button.getDownInputs().isEmpty() || button.getUpInputs().isEmpty()) {
                    errmsg = StringIds.inputs_not_set;
                } else {
                    if (listener.apply(button)) {
                        f2();
                    }
                    return;
                }
                Toast.makeText(activity,
                    errmsg, Toast.LENGTH_LONG).show();
            });

            updateTitle();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Back is left to the dialog's default handling by returning false, and every other
            // key is consumed. Only a key's ACTION_DOWN event changes the button, storing that
            // key's code and refreshing the title, so pressing a key picks it as the binding.
            Dialog dialog = i2();
            if (dialog != null) {
                dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        return false;
                    }
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (A() != null) {
                            MPhysicalButton button = getButton();
                            if (button != null) {
                                button.setKeyCode(keyCode);
                                updateTitle();
                            }
                        }
                    }
                    return true;
                });
            }
        }

        /**
         * Shows the button's key label in the name view; it does nothing before the view exists or
         * while no activity is attached.
         */
        private void updateTitle() {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            View v = getView();
            if (v == null) {
                return;
            }
            MPhysicalButton button = this.button;
            if (button == null) {
                return;
            }
            TextView title = (TextView) v.findViewById(ViewIds.name);
            title.setText(MPhysicalButton.Companion.getKeyLabel(activity, button.getKeyCode()));
        }

        public static final class Companion {
            private Companion() {}

            /**
             * A null button is replaced by a new one built from the context, so the editor never
             * starts without a button.
             */
            public final PhysicalButtonEditorDialog newInstance(Context context, MPhysicalButton button, EditListener editListener) {

                Bundle args = new Bundle();
                PhysicalButtonEditorDialog fragment = new PhysicalButtonEditorDialog();
                fragment.setArguments(args);
                fragment.setStyle(STYLE_NORMAL, StyleIds.dialog_theme);
                fragment.setButton(button == null ? new MPhysicalButton(
                    context
                ) : button);
                fragment.setEditListener(editListener);

                return fragment;
            }
        }
    }

    public static final class Companion {
        private Companion() {}

        /**
         * Returns KeyEvent.keyCodeToString for the code and falls back to the unknown string
         * resource when that is null. The method is private, yet the nested dialog classes can
         * call it because they share this top-level class.
         */
        private String getKeyLabel(Context context, int keyCode) {
            String label = KeyEvent.keyCodeToString(keyCode);
            if (label == null) {
                label = context.getString(StringIds.unknown);
            }

            return label;
        }
    }
}
