/*
 * Shows a dialog fragment with a title and a hint, a check box, an ok button and an optional
 * cancel button. Companion.newInstance puts the title and hint into a bundle, applies
 * Styles.dialog and stores both listeners in fields. onCreate reads the texts back and
 * onCreateView fills the layout and wires the buttons. Each button passes the check box state to
 * its listener as 1 or 0. The listeners live only in fields, not in the bundle, so an instance
 * rebuilt from its bundle alone has none and hides its cancel button.
 */
package com.zenrimex.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.zenrimex.core.Ids;
import com.zenrimex.core.Layouts;
import com.zenrimex.core.Styles;

public final class HintDlg extends AppCompatDialogFragment {
    /**
     * The Companion constructor is private, so this field is the only way to reach newInstance.
     */
    public static final HintDlg.Companion companion = new HintDlg.Companion();
    /**
     * Defaults shown when no text is supplied, and restored in onCreate when a key is absent.
     */
    private String titleText = "title";
    private String hintText = "hint";
    private DialogInterface.OnClickListener okListener;
    private DialogInterface.OnClickListener cancelListener;

    public static final void setCancelListener(HintDlg dlg, DialogInterface.OnClickListener listener) {
        dlg.cancelListener = listener;
    }

    public static final void setOkListener(HintDlg dlg, DialogInterface.OnClickListener listener) {
        dlg.okListener = listener;
    }

    // Reports to the ok listener whether the check box is ticked (1) or not (0)
    private void onOkClicked(CheckBox checkBox, HintDlg dlg, View view) {
        // Nothing here dismisses the dialog. With no listener set, the click has no effect.
        if (checkBox.isChecked()) {
            DialogInterface.OnClickListener listener = dlg.okListener;
            if (listener == null) {
                return;
            }

            listener.onClick(dlg.i2(), 1);
        } else {
            DialogInterface.OnClickListener listener = dlg.okListener;
            if (listener == null) {
                return;
            }

            listener.onClick(dlg.i2(), 0);
        }
    }

    // Reports to the cancel listener whether the check box is ticked (1) or not (0)
    private void onCancelClicked(CheckBox checkBox, HintDlg dlg, View view) {
        if (checkBox.isChecked()) {
            DialogInterface.OnClickListener listener = dlg.cancelListener;
            if (listener == null) {
                return;
            }

            listener.onClick(dlg.i2(), 1);
        } else {
            DialogInterface.OnClickListener listener = dlg.cancelListener;
            if (listener == null) {
                return;
            }

            listener.onClick(dlg.i2(), 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle or a missing key falls back to the literal default, so titleText and
        // hintText are never null after this.
        Bundle arguments = this.y();
        this.titleText = arguments != null ? arguments.getString("title") : null;
        if (this.titleText == null) {
            this.titleText = "title";
        }

        arguments = this.y();
        this.hintText = arguments != null ? arguments.getString("hint") : null;
        if (this.hintText == null) {
            this.hintText = "hint";
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title and hint are set only if those ids resolve to TextViews. Otherwise the step is
        // skipped silently.
        View view = inflater.inflate(Layouts.dialog_hint, container, false);
        View child = view.findViewById(Ids.title);
        TextView textView;
        if (child instanceof TextView) {
            textView = (TextView) child;
        } else {
            textView = null;
        }

        if (textView != null) {
            textView.setText(this.titleText);
        }

        child = view.findViewById(Ids.hint);
        if (child instanceof TextView) {
            textView = (TextView) child;
        } else {
            textView = null;
        }

        if (textView != null) {
            textView.setText(this.hintText);
        }

        // Visibility is decided once, when the view is created, so a cancel listener set later
        // does not show the button until the view is rebuilt.
        if (this.cancelListener != null) {
            view.findViewById(Ids.cancel).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(Ids.cancel).setVisibility(View.GONE);
        }

        // The layout must hold a CheckBox under Ids.checkbox, since both click handlers call
        // isChecked on it.
        final CheckBox checkBox = (CheckBox) view.findViewById(Ids.checkbox);
        view.findViewById(Ids.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                HintDlg.this.onOkClicked(checkBox, HintDlg.this, clicked);
            }
        });
        // The handler is attached even when the button is hidden. It does nothing while
        // cancelListener is null.
        view.findViewById(Ids.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                HintDlg.this.onCancelClicked(checkBox, HintDlg.this, clicked);
            }
        });
        return view;
    }

    public static final class Companion {

        /**
         * A null title or hint is stored as-is and later replaced by the defaults in onCreate.
         */
        public final HintDlg newInstance(String title, String hint, DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener okListener) {
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            bundle.putString("hint", hint);
            HintDlg dlg = new HintDlg();
            dlg.J1(bundle);
            dlg.p2(0, Styles.dialog);
            HintDlg.setOkListener(dlg, okListener);
            HintDlg.setCancelListener(dlg, cancelListener);
            return dlg;
        }

        private Companion() {
        }
    }
}
