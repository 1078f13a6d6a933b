/*
 * Keeps the projection screen's views in step with ScreenProjectorService events for one
 * ScreenProjectionFragment. When projection succeeds it shows the stop icon and may lock the
 * source toggles. When projection fails it shows a toast. When projection stops it restores the
 * play icon and the toggles. It also hides the loading overlay that the fragment showed while
 * waiting. When the service asks to start, it passes the fragment's stored image ratio and capture
 * consent result back to the service.
 */
package com.zenrimex.core.ui.projector;

import connection.ConnectionInfo;

import android.content.Context;
import android.widget.Toast;

import com.zenrimex.network.ConnectionMaintainService;

import res.DrawableIds;
import res.StringIds;

import databinding.ProjectionFragmentBinding;

public final class ScreenProjectionCallback implements ScreenProjectorService.ScreenProjectorCallback {
    final ScreenProjectionFragment fragment;

    ScreenProjectionCallback(ScreenProjectionFragment screenProjectionFragment) {
        this.fragment = screenProjectionFragment;
    }

    @Override
    public void onProjectionResult(boolean success) {
        Context context = this.fragment.getContext();
        // A null context means the fragment is detached, so the method returns before touching the
        // views and the overlay is left as it was.
        if (context == null) {
            return;
        }
        if (success) {
            ProjectionFragmentBinding binding = this.fragment.getBinding();
            if (binding != null) {
                ConnectionInfo connectionInfo = ConnectionMaintainService.Companion.getConnectionInfo();
                boolean supportsAudio = false;
                if (connectionInfo != null && connectionInfo.supportsAudioProjection()) {
                    supportsAudio = true;
                }
                // The toggles are locked here only when the host supports audio; for other hosts
                // onCreateView has already disabled them.
                if (supportsAudio) {
                    binding.screenToggle.setEnabled(false);
                    binding.inputAudioToggle.setEnabled(false);
                    binding.playbackAudioToggle.setEnabled(false);
                }
                binding.projectButton.setImageResource(DrawableIds.ic_stop_projection);
            }
        } else {
            Toast.makeText(context, StringIds.projection_failed, Toast.LENGTH_SHORT).show();
        }
        // The overlay is hidden after both success and failure, but only when a context was
        // present.
        ScreenProjectionFragment.setOverlayVisibleOf(this.fragment, false);
    }

    @Override
    public void onProjectionStopped() {
        ProjectionFragmentBinding projectionFragmentBinding = this.fragment.getBinding();
        // With no view yet, nothing is updated, including the overlay.
        if (projectionFragmentBinding != null) {
            ScreenProjectionFragment projectionFragment = this.fragment;
            projectionFragmentBinding.projectButton.setImageResource(DrawableIds.ic_play_projection);
            ConnectionInfo connectionInfo = ConnectionMaintainService.Companion.getConnectionInfo();
            boolean supportsAudio = connectionInfo != null && connectionInfo.supportsAudioProjection();
            if (supportsAudio) {
                projectionFragmentBinding.screenToggle.setEnabled(true);
                projectionFragmentBinding.inputAudioToggle.setEnabled(true);
                projectionFragmentBinding.playbackAudioToggle.setEnabled(true);
            }
            ScreenProjectionFragment.setOverlayVisibleOf(projectionFragment, false);
        }
    }

    @Override
    public void onProjectionRequested() {
        ScreenProjectorService projectorService = ScreenProjectionFragment.getProjectorService(this.fragment);
        if (projectorService != null) {
            // These values come from handleScreenCaptureResult; if no consent result was stored,
            // they are still the field defaults 0 and null.
            projectorService.startProjection(ScreenProjectionFragment.getImageRatio(this.fragment), ScreenProjectionFragment.getResultCode(this.fragment), ScreenProjectionFragment.getResultData(this.fragment));
        }
    }
}
