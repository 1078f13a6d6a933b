/*
 * Builds an about page with a header showing the app name and version, and a fixed list of seven
 * rows. Row position ties the parts together. AboutAdapter.w picks each row's icon and label by
 * position. onItemClick maps the same positions to actions: 0 sends feedback mail, 1 opens the
 * store page, 2 shares a text through a chooser, and 3 to 6 open a URL each. E0 keeps the binding
 * in a field so that onItemClick can reach the recycler view and find which row was clicked.
 */
package com.zenrimex.core.ui.about;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.a;
import androidx.appcompat.app.e_2;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.d_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import common.base.util.AppUtils;

import com.zenrimex.core.Config;
import com.zenrimex.core.DrawableRes;
import com.zenrimex.core.LayoutIds;
import com.zenrimex.core.StringIds;
import com.zenrimex.core.ViewIds;
import com.zenrimex.core.databinding.AboutFragmentBinding;

import kotlin.Unit;

public final class AboutFragment extends Fragment {
    public static final Companion Companion = new Companion();

    /**
     * Null until E0 has built the view. onItemClick reads it, and while it is null the position
     * stays null and a click does nothing.
     */
    private AboutFragmentBinding binding;

    @Override
    public void A0(Bundle bundle) {
        e_2 appCompatActivity;
        super.A0(bundle);
        d_2 activity = t();
        if (activity instanceof e_2) {
            appCompatActivity = (e_2) activity;
        } else {
            appCompatActivity = null;
        }
        if (appCompatActivity != null) {
            a actionBar = appCompatActivity.G();
            if (actionBar != null) {
                actionBar.w(StringIds.about_action_bar_title);
            }
        }
    }

    @Override
    public View E0(LayoutInflater layoutInflater, ViewGroup viewGroup,
            Bundle bundle) {
        Activity activity = t();
        // When there is no host activity, no view is created at all, and binding stays as it was.
        if (activity == null) {
            return null;
        }
        // The false flag means the inflated root is not added to viewGroup here; it is handed back
        // as the return value.
        AboutFragmentBinding viewBinding = AboutFragmentBinding.inflate(layoutInflater, viewGroup, false);
        viewBinding.u(this);
        Activity titleActivity = t();
        if (titleActivity != null) {
            titleActivity.setTitle(d0(StringIds.about_title));
        }
        viewBinding.appName.setText(Config.INSTANCE.getAppName(B1()));
        // The version is read for this app's own package. The label is the localized version word,
        // a space, and then that versionName.
        String packageName = activity.getApplicationContext().getPackageName();
        Object versionName;
        try {
            versionName = activity.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = Unit.INSTANCE;
        }
        String str = b0(StringIds.version) + " " + versionName;
        viewBinding.version.setText(str);
        viewBinding.recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        androidx.recyclerview.widget.g_2 divider = new androidx.recyclerview.widget.g_2(activity, 1);
        viewBinding.recyclerView.h(divider);
        // A new adapter is made each time the view is built, and it always has the same seven
        // rows.
        viewBinding.recyclerView.setAdapter(new AboutAdapter());
        // Stored only after setup is complete, so onItemClick never finds a half-built list.
        this.binding = viewBinding;
        return viewBinding != null ? viewBinding.l() : null;
    }

    public final AboutFragmentBinding getBinding() {
        return this.binding;
    }

    /**
     * An inner, non-static class, so y can capture AboutFragment.this for the click listener.
     */
    public final class AboutAdapter extends RecyclerView.h<AboutAdapter.ItemViewHolder> {

        /**
         * Looks up the icon and text views once per inflated row. The casts assume the
         * about_list_item layout has an ImageView with id icon and a TextView with id text.
         */
        public final class ItemViewHolder extends RecyclerView.e0 {
            private final ImageView icon;

            private final TextView label;

            public ItemViewHolder(View view) {
                super(view);
                View findViewById = view.findViewById(ViewIds.icon);
                this.icon = (ImageView) findViewById;
                View findViewById2 = view.findViewById(ViewIds.text);
                this.label = (TextView) findViewById2;
            }

            public final ImageView getIcon() {
                return this.icon;
            }

            public final TextView getLabel() {
                return this.label;
            }
        }

        /**
         * Static, so the fragment comes in as a parameter. The Integer read from the binding's
         * recycler view for the clicked view is used as the row position.
         */
        private static final void onItemClick(AboutFragment aboutFragment, View view) {
            Integer position = null;
            AboutFragmentBinding binding = aboutFragment.getBinding();
            if (binding != null) {
                RecyclerView recyclerView = binding.recyclerView;
                if (recyclerView != null) {
                    position = recyclerView.d0(view);
                }
            }

            Activity activity;
            Intent viewIntent;
            // Each level of nesting takes off one position. For example, position 4 passes the
            // tests for 0 to 3, fails the test for 4, and goes to its else branch, which builds
            // the link_4 intent and then falls through to the shared launch. A null position, or
            // any value outside 0 to 6, reaches the bare return.
            if (position == null || position.intValue() != 0) {
                if (position == null || position.intValue() != 1) {
                    if (position == null || position.intValue() != 2) {
                        if (position == null || position.intValue() != 3) {
                            if (position == null || position.intValue() != 4) {
                                if (position == null || position.intValue() != 5) {
                                    if (position == null || position.intValue() != 6) {
                                        return;
                                    } else {
                                        viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(aboutFragment.b0(StringIds.link_6_url)));
                                    }
                                } else {
                                    viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(aboutFragment.b0(StringIds.link_5_url)));
                                }
                            } else {
                                viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(aboutFragment.b0(StringIds.link_4_url)));
                            }
                        } else {
                            viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(aboutFragment.b0(StringIds.link_3_url)));
                        }
                        // The four link rows, positions 3 to 6, share this single launch call.
                        aboutFragment.X1(viewIntent);
                        return;
                    }

                    // Sharing needs the activity, both for its text resources and to start the
                    // chooser, so a click made while detached is dropped.
                    activity = aboutFragment.t();
                    if (activity == null) {
                        return;
                    }

                    try {
                        Intent intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.SUBJECT", activity.getText(StringIds.share_subject));
                        intent.putExtra("android.intent.extra.TEXT", activity.getText(StringIds.share_text));
                        // The chooser is titled with the activity's title, which E0 set to the
                        // about title.
                        activity.startActivity(Intent.createChooser(intent, activity.getTitle()));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return;
                }

                activity = aboutFragment.t();
                if (activity == null) {
                    return;
                }
                // Opens the store page for this app's own package name.
                AppUtils.openStorePage(activity, activity.getPackageName());
            } else {
                try {
                    // The recipient and a prefilled, percent-encoded subject are both carried in
                    // the mailto URI.
                    Uri uri = Uri
                            .parse("mailto:feedback@mail.example?subject=[Android]%20[Feedback%20from%20PC%20Remote]");
                    aboutFragment.X1(new Intent("android.intent.action.SENDTO", uri));
                } catch (ActivityNotFoundException e2) {
                    e2.printStackTrace();
                }
            }
        }

        @Override
        public void w(ItemViewHolder itemViewHolder, int i) {
            if (itemViewHolder.j() == 0) {
                itemViewHolder.getIcon().setImageResource(DrawableRes.ic_feedback);
                itemViewHolder.getLabel().setText(StringIds.feedback);
            } else if (itemViewHolder.j() == 1) {
                itemViewHolder.getIcon().setImageResource(DrawableRes.ic_store_page);
                itemViewHolder.getLabel().setText(StringIds.store_page);
            } else if (itemViewHolder.j() == 2) {
                itemViewHolder.getIcon().setImageResource(DrawableRes.ic_share);
                itemViewHolder.getLabel().setText(StringIds.share);
            } else if (itemViewHolder.j() == 3) {
                itemViewHolder.getIcon().setImageResource(DrawableRes.ic_link_3);
                itemViewHolder.getLabel().setText(StringIds.link_3);
            } else if (itemViewHolder.j() == 4) {
                itemViewHolder.getIcon().setImageResource(DrawableRes.ic_link_4);
                itemViewHolder.getLabel().setText(StringIds.link_4);
            } else if (itemViewHolder.j() == 5) {
                itemViewHolder.getIcon().setImageResource(DrawableRes.ic_link_5);
                itemViewHolder.getLabel().setText(StringIds.link_5);
            } else if (itemViewHolder.j() == 6) {
                // Row 6's icon is chosen again at every bind, from AppUtils.useAlternateIcon().
                if (AppUtils.useAlternateIcon()) {
                    itemViewHolder.getIcon().setImageResource(DrawableRes.ic_link_6_alt);
                } else {
                    itemViewHolder.getIcon().setImageResource(DrawableRes.ic_link_6);
                }
                itemViewHolder.getLabel().setText(StringIds.link_6);
            }
        }

        @Override
        public ItemViewHolder y(ViewGroup viewGroup, int i) {
            // Inflated with attach false, so the parent adds the row itself.
            View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutIds.about_list_item, viewGroup, false);
            AboutFragment fragment = AboutFragment.this;
            // The listener passes on the clicked root view, so the row position is looked up when
            // the click happens rather than fixed here.
            inflate.setOnClickListener(clickedView -> onItemClick(fragment, clickedView));
            return new ItemViewHolder(inflate);
        }

        @Override
        public int g() {
            // The 7 matches the seven cases in w and onItemClick. Adding a row means changing all
            // three.
            return 7;
        }
    }

    /**
     * Has only a private constructor and no members.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
