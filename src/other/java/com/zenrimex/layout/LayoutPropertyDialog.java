/*
 * Shows a LayoutInfo's name, description, author and website in a dialog, with buttons to delete,
 * edit, export or get support for that layout. The layout comes in as a parcelable argument made
 * by the Factory, and onCreate reads it back. Delete and edit pass the layout to a list fragment
 * found by tag, either the touch-pad list or the regular layouts list depending on the layout's
 * type. Export shares the layout's file through a FileProvider, and support hands the website and
 * name to an email helper.
 */
package com.zenrimex.layout;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenrimex.controls.LayoutInfo;
import com.zenrimex.core.TouchPadMoreFragment;
import com.zenrimex.core.ViewIds;
import com.zenrimex.core.LayoutIds;
import com.zenrimex.core.StringIds;
import com.zenrimex.core.StyleIds;

import java.io.File;

public final class LayoutPropertyDialog extends AppCompatDialogFragment {
    public static final Factory factory = new Factory();
    /**
     * Null when no arguments were given; onCreateView then shows the empty layout with no
     * listeners.
     */
    private LayoutInfo layoutInfo;

    private static final void onDeleteClicked(LayoutInfo layout, LayoutPropertyDialog dialog, View view) {
        // The result of delete is ignored, so the list fragment is told to remove the entry even
        // if the file stayed.
        File file = layout.getFile();
        if (file != null) {
            file.delete();
        }

        // Dismiss first, then find the owning list fragment through this fragment's manager.
        dialog.dismiss();

        FragmentManager fragmentManager = dialog.getFragmentManager();
        if (fragmentManager != null) {
            // Touch-pad layouts belong to the fragment tagged "layout_more_fragment" and all
            // others to "layout_fragment"; if no fragment of the matching type is found, no list
            // is updated.
            if (layout.isTouchPadLayout()) {
                Fragment tag = fragmentManager.findFragmentByTag("layout_more_fragment");
                TouchPadMoreFragment tagFragment = tag instanceof TouchPadMoreFragment ? ((TouchPadMoreFragment)tag) : null;
                if (tagFragment != null) {
                    tagFragment.deleteLayout(layout);
                }
            } else {
                Fragment tag2 = fragmentManager.findFragmentByTag("layout_fragment");
                LayoutsFragment layoutsFragment = tag2 instanceof LayoutsFragment ? ((LayoutsFragment)tag2) : null;
                if (layoutsFragment != null) {
                    layoutsFragment.deleteLayout(layout);
                }
            }
        }
    }

    private static final void onEditClicked(LayoutPropertyDialog dialog, LayoutInfo layout, View view) {
        dialog.dismiss();

        boolean touchPadLayout = layout.isTouchPadLayout();
        // Uses the same tag lookup as delete to hand the layout to its list for editing.
        FragmentManager fragmentManager = dialog.getParentFragmentManager();
        if (touchPadLayout) {
            Fragment tag = fragmentManager.findFragmentByTag("layout_more_fragment");
            TouchPadMoreFragment tagFragment = tag instanceof TouchPadMoreFragment ? ((TouchPadMoreFragment)tag) : null;
            if (tagFragment != null) {
                tagFragment.editLayout(layout);
            }
        } else {
            Fragment tag2 = fragmentManager.findFragmentByTag("layout_fragment");
            LayoutsFragment layoutsFragment = tag2 instanceof LayoutsFragment ? ((LayoutsFragment)tag2) : null;
            if (layoutsFragment != null) {
                layoutsFragment.editLayout(layout);
            }
        }
    }

    private static final void onExportClicked(LayoutPropertyDialog dialog, File file, View view) {
        dialog.dismiss();
        // Without a context, dismiss still happens but nothing is shared.
        final Context context = dialog.getContext();
        if (context != null) {
            // A generic SEND of an octet-stream, so any app that accepts binary attachments can
            // appear in the chooser.
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("application/octet-stream");
            // The authority is the app's package name plus ".fileProvider" and must match a
            // provider declared with that authority.
            Uri uri = FileProvider.getUriForFile(context, context.getApplicationInfo().packageName + ".fileProvider", file);

            intent.putExtra("android.intent.extra.STREAM", uri);
            // A chooser is always shown, titled from the StringIds.V2 resource.
            Intent intentChool = Intent.createChooser(intent, dialog.getResources().getString(StringIds.V2));
            dialog.startActivity(intentChool);
        }
    }

    private static final void onSupportClicked(LayoutInfo layout, LayoutPropertyDialog dialog, View view) {
        // A null or empty website makes the support link do nothing.
        String supportUrl = layout.getWebsite();
        if (supportUrl == null) {

        } else {
            boolean notBlank = supportUrl.length() > 0;
            if (notBlank) {
                FragmentActivity activity = dialog.getActivity();
                if (activity != null) {
                    String str = layout.getName();
                    // Passes the website and a fixed recipient to the helper, with the layout name
                    // in brackets, e.g. "[Pad]", and an empty last argument.
                    common.base.util.ByteCodec.sendEmail(activity, supportUrl, "support@vendor.example", "[" + str + "]", "");
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so the layout is set before any view is built.
        Bundle args = getArguments();
        if (args != null) {
            this.layoutInfo = (LayoutInfo)args.getParcelable("layoutInfo");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View theView = inflater.inflate(LayoutIds.k0, container, false);

        LayoutInfo layout = layoutInfo;
        if (layout == null) {
            return theView;
        } else {
            TextView nameTv = null;
            View nameView = theView.findViewById(ViewIds.M3);
            if (nameView instanceof TextView) {
                nameTv = (TextView) nameView;
            }
            if (nameTv != null) {
                nameTv.setText(layout.getName());
            }

            TextView descTv = null;
            View descView = theView.findViewById(ViewIds.A0);
            if (descView instanceof TextView) {
                descTv = (TextView) descView;
            }
            if (descTv != null) {
                CharSequence desc = layout.getDescription();
                // A null or empty description shows the StringIds.q3 placeholder in italics
                // instead of blank space.
                boolean empty = desc == null ? true : desc.length() == 0;
                if (empty) {
                    descTv.setTypeface(null, Typeface.ITALIC);
                    descTv.setText(StringIds.q3);
                } else {
                    descTv.setText(desc);
                }
            }

            TextView authorTv = null;
            View authorView = theView.findViewById(ViewIds.w);
            if (authorView instanceof TextView) {
                authorTv = (TextView) authorView;
            }
            if (authorTv != null) {
                CharSequence authorStr = layout.getAuthor();
                // The author uses the same null-or-empty rule and placeholder as the description.
                boolean b = authorStr == null ? true : authorStr.length() == 0;
                if (b) {
                    authorTv.setTypeface(null, Typeface.ITALIC);
                    authorTv.setText(StringIds.q3);
                } else {
                    authorTv.setText(authorStr);
                }
            }

            final LayoutPropertyDialog dialog = this;
            TextView support = theView.<TextView>findViewById(ViewIds.R0);

            // The website text is underlined so it looks like a link; null shows an empty field.
            support.setText(layoutInfo == null ? null : layoutInfo.getWebsite());
            support.setPaintFlags(support.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            support.setOnClickListener((view) -> {
                dialog.onSupportClicked(layout, dialog, view);
            });

            View deleteBtn = theView.findViewById(ViewIds.y0);
            File file = layout.getFile();
            // Delete and export are shown only for layouts backed by a file; without one, both are
            // hidden and have no listener.
            if (file != null) {
                deleteBtn.setVisibility(View.VISIBLE);
                deleteBtn.setOnClickListener((view) -> {
                    dialog.onDeleteClicked(layout, dialog, view);
                });
            } else {
                deleteBtn.setVisibility(View.GONE);
            }

            View editBtn = theView.findViewById(ViewIds.Q0);
            // Edit is offered for every layout, with or without a file.
            editBtn.setOnClickListener((view) -> {
                dialog.onEditClicked(dialog, layout, view);
            });

            View exportBtn = theView.findViewById(ViewIds.U5);
            File file2 = layout.getFile();
            if (file2 != null) {
                exportBtn.setVisibility(View.VISIBLE);
                exportBtn.setOnClickListener((view) -> {
                    dialog.onExportClicked(dialog, file2, view);
                });
            } else {
                exportBtn.setVisibility(View.GONE);
            }
            return theView;
        }
    }


    public final static class Factory {
        private Factory() {
        }

        public LayoutPropertyDialog create(LayoutInfo layoutInfo) {
            Bundle arguments = new Bundle();
            // Uses the same "layoutInfo" key that onCreate reads back.
            arguments.putParcelable("layoutInfo", layoutInfo);
            LayoutPropertyDialog fragment = new LayoutPropertyDialog();
            fragment.setArguments(arguments);
            fragment.setStyle(DialogFragment.STYLE_NORMAL, StyleIds.a);

            return fragment;
        }
    }
}
