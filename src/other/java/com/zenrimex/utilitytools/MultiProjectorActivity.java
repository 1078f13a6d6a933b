/*
 * Shows three projection tabs in a ViewPager linked to a TabLayout, unless a video projection is
 * already running, in which case it opens VideoProjectActivity and closes itself. onCreate picks
 * between these two paths. The inner adapter supplies each page's title and fragment by position.
 * showSnackbar shows styled messages anchored to a view in the inflated layout.
 */
package com.zenrimex.utilitytools;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import c.b.c.d_2;

import com.google.android.material.snackbar.Snackbar;
import com.zenrimex.core.BaseActivity;
import com.zenrimex.core.DrawableRes;
import com.zenrimex.core.LayoutIds;
import com.zenrimex.core.StringIds;
import com.zenrimex.core.StyleIds;
import com.zenrimex.core.ViewIds;
import com.zenrimex.core.databinding.ActivityMultiProjectorBinding;
import com.zenrimex.network.ConnectionMaintainService;

public final class MultiProjectorActivity extends BaseActivity {
    private ActivityMultiProjectorBinding binding;

    /**
     * Does nothing when no view with the snackbar anchor id is found, as on the redirect path
     * where onCreate never sets a content view.
     */
    public final void showSnackbar(int messageRes, int duration) {
        View view = findViewById(ViewIds.snackbar_anchor);
        if (view != null) {
            Snackbar snackbar = Snackbar.make(view, messageRes, duration);
            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundResource(DrawableRes.snackbar_background);
            snackbar.setTextColor(Color.WHITE);
            snackbar.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        d_2.a(this);
        // The theme is set before super.onCreate and before the layout is inflated, so the
        // inflated views take their styles from it.
        setTheme(StyleIds.app_theme);
        super.onCreate(savedInstanceState);
        // A running video projection sends the user straight to its screen. finish then removes
        // this activity, so pressing back does not return to an empty host.
        if (VideoProjectorService.Companion.isRunning()) {
            startActivity(new Intent(this, VideoProjectActivity.class));
            finish();
        } else {
            ActivityMultiProjectorBinding binding = DataBindingUtil.setContentView(
                    this,
                    LayoutIds.activity_multi_projector);
            // The binding needs a lifecycle owner so that LiveData expressions in the layout can
            // update the views.
            binding.setLifecycleOwner(this);
            this.binding = binding;
            // The ad view is only shown while a connection is reported.
            if (ConnectionMaintainService.Companion.isConnected()) {
                showAdView(
                        binding.adView);
            }

            TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
            binding.viewPager.setAdapter(adapter);
            binding.tabLayout.setupWithViewPager(binding.viewPager);
        }
    }

    private final class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            // With this behavior only the visible page's fragment reaches the resumed state, and
            // neighbouring pages stay merely started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        // return total number of pages
        @Override
        public int getCount() {
            // This count must match the cases in getPageTitle and getItem, which cover positions 0
            // to 2.
            return 3;
        }

        // return title of page using switch case accordingly
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(StringIds.screen_projection);
                case 1:
                    return getString(StringIds.image_projection);
                case 2:
                    return getString(StringIds.video_projection);
                default:
                    return null;
            }
        }

        // return item at position using switch case accordingly
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new ScreenProjectionFragment();
                case 1:
                    return new LaunchImageProjectionFragment();
                case 2:
                    return new LaunchVideoProjectionFragment();
                default:
                    // This case is not reached for positions below getCount, and it falls back to
                    // the video tab instead of returning null.
                    return new LaunchVideoProjectionFragment();
            }
        }

    }
}
