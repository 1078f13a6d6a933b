/*
 * Handles ScreenProjectorService state events for a ScreenProjectionFragment by reading the
 * fragment's stored capture result and updating its switch icon, its progress indicator and a
 * failure toast. The fragment registers this listener when the service binds. onServiceReady
 * starts projection only once onActivityResult has stored the permission data.
 */
package com.zenrimex.utilitytools;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zenrimex.core.DrawableRes;
import com.zenrimex.core.StringIds;
import com.zenrimex.core.ViewIds;

public final class ProjectionStateCallback implements ScreenProjectorService.ProjectorStateListener {
    private final ScreenProjectionFragment fragment;

    ProjectionStateCallback(ScreenProjectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onServiceReady() {
        // This stays null until screen capture permission is granted, so the service being ready
        // is not enough to start projection.
        Intent data = fragment.resultData;
        if (data != null) {
            ScreenProjectorService service = fragment.projectorService;
            if (service != null) {
                service.startProjection(
                        fragment.effectRatio, fragment.resultCode, data);
            }
        }
    }

    @Override
    public void onStartResult(boolean success) {
        Context context = fragment.getContext();
        // Once the fragment has no context, neither the toast nor the view updates are attempted.
        if (context == null) {
            return;
        }
        if (success) {
            View view = fragment.getView();
            if (view != null) {
                ImageButton btnSwitchProjection = view.findViewById(ViewIds.projection_switch);
                if (btnSwitchProjection != null) {
                    btnSwitchProjection.setImageResource(DrawableRes.ic_projection_stop);
                }
            }
        } else {
            Toast.makeText(context, StringIds.projection_start_failed, Toast.LENGTH_SHORT).show();
        }

        // Hides the indicator that the fragment showed while starting, whether the start succeeded
        // or failed.
        fragment.setIndicatorVisible(false);
    }

    @Override
    public void onStopped() {
        // A missing view only skips the icon reset; the indicator call below still runs.
        View view = fragment.getView();
        if (view != null) {
            ImageButton btnSwitchProjection = view.findViewById(ViewIds.projection_switch);
            if (btnSwitchProjection != null) {
                btnSwitchProjection.setImageResource(DrawableRes.ic_projection_start);
            }
        }
        fragment.setIndicatorVisible(false);
    }
}
