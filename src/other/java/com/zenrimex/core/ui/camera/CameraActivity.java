/*
 * Shows the camera screen through a data-bound layout, and sets up an ad view only when
 * ConnectionMaintainService reports that ads are enabled.
 */
package com.zenrimex.core.ui.camera;

import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.databinding.e_2;

import com.zenrimex.core.BaseActivity;
import com.zenrimex.core.LayoutIds;
import com.zenrimex.core.StyleIds;
import com.zenrimex.core.databinding.CameraActivityBinding;
import com.zenrimex.network.ConnectionMaintainService;

public final class CameraActivity extends BaseActivity {
    private CameraActivityBinding binding;

    @Override
    protected void onCreate(Bundle bundle) {
        // The theme is set before super.onCreate so the layout is inflated with it.
        setTheme(StyleIds.CameraTheme);
        super.onCreate(bundle);
        CameraActivityBinding cameraActivityBinding = (CameraActivityBinding) e_2.f(this,
                LayoutIds.activity_camera);
        cameraActivityBinding.u(this);
        if (ConnectionMaintainService.Companion.isAdEnabled()) {
            LinearLayout linearLayout = cameraActivityBinding.adView;
            setupAdView(linearLayout);
        }
        // Keeps the binding for the life of the activity.
        this.binding = cameraActivityBinding;
    }
}
