/*
 * Hosts up to three projection pages in a tabbed pager: a live camera feed, photo thumbnails and
 * video thumbnails. If a video projection has already started, creation skips the pager and goes
 * straight to VideoProjectActivity, then finishes. The page count is recomputed from the
 * connection: when the remote host uses RTC and no live connection exists, only the first two
 * pages are offered.
 */
package com.zenrimex.core.ui.projector;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.DrawableIds;
import app.LayoutIds;
import app.StringIds;
import app.StyleIds;
import app.ThemedActivity;
import app.ViewIds;

import binding.MultiProjectorActivityBinding;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.zenrimex.network.ConnectionMaintainService;

import connection.Connection;
import connection.ConnectionType;

import util.UiUtils;

public final class MultiProjectorActivity extends ThemedActivity {
    private MultiProjectorActivityBinding binding;

    /**
     * Gives titles to pager positions 0 to 2, in the same order as the fragments in
     * ProjectorPagerAdapter; any other position leaves the tab untitled.
     */
    private static void configureTab(MultiProjectorActivity activity, TabLayout.Tab tab, int position) {
        int titleRes;
        switch (position) {
            case 0:
                titleRes = StringIds.option_for_live_camera_feed;
                break;
            case 1:
                titleRes = StringIds.option_for_photos_thumbnails;
                break;
            case 2:
                titleRes = StringIds.option_for_videos_thumbnails;
                break;
            default:
                return;
        }
        tab.r(activity.getString(titleRes));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UiUtils.applySettings(this);
        // The theme is set before super.onCreate so that it applies to the views created during
        // creation.
        setTheme(StyleIds.Theme_ZenrimexUi_Projector);
        super.onCreate(savedInstanceState);
        if (VideoProjectorService.singleInstance.isStarted()) {
            startActivity(new Intent(this, VideoProjectActivity.class));
            finish();
        } else {
            MultiProjectorActivityBinding binding = (MultiProjectorActivityBinding) DataBindingUtil.setContentView(this, LayoutIds.multi_projector_activity);
            binding.t(this);

            // Checked once, at creation; the ad view is not shown or hidden later when the
            // connection changes.
            if (ConnectionMaintainService.runningInstance.isConnected()) {
                showAdView(binding.adView);
            }

            ProjectorPagerAdapter adapter = new ProjectorPagerAdapter(this);
            binding.pager.setAdapter(adapter);

            new TabLayoutMediator(binding.tabLayout, binding.pager, (tab, position) -> configureTab(this, tab, position)).a();
            // The field is set only on this path, so it stays null when creation redirected to
            // VideoProjectActivity.
            this.binding = binding;
        }
    }

    /**
     * messageRes is a string resource; if the view with id multi_activity_view is not found,
     * nothing is shown.
     */
    public final void showSnackbar(int messageRes, int duration) {
        View view = findViewById(ViewIds.multi_activity_view);
        if (view != null) {
            Snackbar snackbar = Snackbar.make(view, messageRes, duration);
            snackbar.A().setBackgroundResource(DrawableIds.rounded_corner);
            snackbar.g0(Color.WHITE);
            snackbar.Q();
        }
    }

    private final class ProjectorPagerAdapter extends FragmentStateAdapter {

        public ProjectorPagerAdapter(FragmentActivity fa) {
            super(fa);
        }

        @Override
        public Fragment createFragment(int position) {
            // Position order must match configureTab; positions outside 0 to 2 fall back to the
            // live camera fragment.
            switch (position) {
                case 0:
                    return new ScreenProjectionFragment();
                case 1:
                    return new LaunchImageProjectionFragment();
                case 2:
                    return new LaunchVideoProjectionFragment();
                default:
                    return new ScreenProjectionFragment();
            }
        }

        @Override
        public int getItemCount() {
            ConnectionMaintainService.Companion service = ConnectionMaintainService.runningInstance;
            // With RTC and a null or disconnected connection the count is 2, so the video page at
            // position 2 is never created; any other connection type always yields 3.
            if (service.getRemoteHost().getConnectionType() == ConnectionType.RTC) {
                Connection connection = service.getConnection();
                if (connection == null || !connection.isConnected()) {
                    // only the first two pages under RTC without a live connection
                    return 2;
                }
            }
            // full feature set
            return 3;
        }
    }
}
