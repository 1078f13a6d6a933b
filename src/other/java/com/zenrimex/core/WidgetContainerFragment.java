/*
 * Builds a panel view sized from a height limit and a ratio, and fills its ratio layout container
 * from a layout file or a named asset. The companion's newInstance packs both values into a bundle
 * under fixed keys. A0 reads them back into fields, and onCreateView uses those fields, so the
 * keys on both sides must match.
 */
package com.zenrimex.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zenrimex.controls.LayoutInfo;
import com.zenrimex.controls.MRatioLayoutContainer;

import java.io.File;
import java.io.InputStream;

public final class WidgetContainerFragment extends Fragment {

    /**
     * Null when there is no bundle or no parcelable under "layoutInfo"; onCreateView then returns
     * the bare view unsized and unfilled.
     */
    private LayoutInfo layoutInfo;
    /**
     * Stays 1024 only when the bundle is missing; a bundle without the key gives 0 from getInt,
     * which makes the panel height 0.
     */
    private int maxHeight = 1024;

    @Override
    public void A0(Bundle savedInstanceState) {
        super.A0(savedInstanceState);
        Bundle bundle = y();
        if (bundle != null) {
            maxHeight = bundle.getInt("maxHeight");
            layoutInfo = bundle.getParcelable("layoutInfo");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fg_widget_container, container, false);
        if(layoutInfo == null) {
            return view;
        }
        // Layout params exist here only because inflate was given a parent; with a null container
        // they are null, and nothing is sized or loaded.
        ViewGroup.LayoutParams layout = view.getLayoutParams();
        if(layout != null) {
            // Example: maxHeight 1024 and a panel ratio of 0.5 give 512 pixels; any fraction is
            // truncated by the int cast.
            layout.height = (int)(maxHeight * layoutInfo.getPanelRatio());
            final MRatioLayoutContainer container1 = view.findViewById(R.id.mRatioLayoutContainer);
            try {
                // A layout file takes priority; the asset name is read only when no file is set.
                File file = layoutInfo.getLayoutFile();
                if(file != null) {
                    String absolutePath = file.getAbsolutePath();
                    container1.setLayoutFile(absolutePath);
                } else {
                    String assetName = layoutInfo.getAssetName();
                    if(assetName != null) {
                        Context context = A();
                        if(context != null) {
                            AssetManager assetManager = context.getAssets();
                            if(assetManager != null) {
                                InputStream input = assetManager.open(assetName);
                                container1.setLayoutFile(input);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A failure while opening or loading is printed, and the sized but possibly empty
                // view is still returned.
                e.printStackTrace();
            }
        }
        return view;
    }


    public static final class WidgetContainerCompanion {
        private WidgetContainerCompanion() {
        }

        public final com.zenrimex.core.WidgetContainerFragment newInstance(int maxHeight, LayoutInfo layoutInfo) {
            WidgetContainerFragment fg = new WidgetContainerFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("maxHeight", maxHeight);
            bundle.putParcelable("layoutInfo", layoutInfo);
            fg.J1(bundle);
            return fg;
        }
    }

    public static final WidgetContainerCompanion Companion = new WidgetContainerCompanion();

}
