/*
 * A control that fills its bounds with a VolumeContentLayout, writes its position and size to XML,
 * and opens a nested editor dialog. Both constructors call initView, so the content child exists
 * before any later call. showEditor builds the dialog through its Factory, which attaches this
 * control. In onViewCreated the dialog binds the remove button only when that control is an
 * MVolumeController. Removing reports the control to its MRatioLayout parent through
 * onControlChanged and then calls f2 on the dialog.
 */
package com.zenrimex.controls;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.fragment.app.FragmentManager;

import com.zenrimex.core.LayoutIds;
import com.zenrimex.core.StyleIds;
import com.zenrimex.core.ViewIds;
import com.zenrimex.layout.VolumeContentLayout;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public final class MVolumeController extends MControl {

    /**
     * The only child view, created in initView by both constructors and kept at this control's
     * full size by onSizeChanged.
     */
    private VolumeContentLayout contentView;

    public MVolumeController(Context context) {
        super(context);
        initView(context);
    }

    private final void initView(Context context) {
        contentView = new VolumeContentLayout(context);
        addView(contentView);
        // Clears the framework's will-not-draw flag so this ViewGroup's own drawing pass runs even
        // though it hosts a child.
        setWillNotDraw(false);
    }

    public MVolumeController(Context context, float x, float y, float width, float height) {
        super(context, x, y, width, height);
        initView(context);
    }


    /**
     * Lays the child out at (0, 0, w, h) so the content always tracks the control's current size;
     * a resize to 300 by 120 gives the child exactly 300 by 120.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        VolumeContentLayout volumeContentLayout = contentView;
        if (volumeContentLayout != null) {
            volumeContentLayout.layout(0, 0, w, h);
        }
    }

    /**
     * Emits a volumeController element holding a single shape child whose left, top, width and
     * height attributes are the control's stored geometry, written as String.valueOf text of the
     * getter values.
     */
    @Override
    public void saveTo(File file, XmlSerializer xmlSerializer) throws IOException {
        xmlSerializer.startTag("","volumeController");

        xmlSerializer.startTag("","shape");
        xmlSerializer.attribute("","left", String.valueOf(getMx$core_release()));
        xmlSerializer.attribute("", "top", String.valueOf(getMy$core_release()));
        xmlSerializer.attribute("", "width", String.valueOf(getMWidth$core_release()));
        xmlSerializer.attribute("", "height", String.valueOf(getMHeight$core_release()));
        xmlSerializer.endTag("", "shape");


        xmlSerializer.endTag("","volumeController");
    }

    @Override
    public void showEditor(FragmentManager fragmentManager) {
        super.showEditor(fragmentManager);
        // A new dialog is built on every call and handed the fragment manager with the tag
        // "vol_editor_dlg" through r2.
        VolumeEditorDialog.FACTORY.create(this).r2(fragmentManager, "vol_editor_dlg");
    }

    public static final class VolumeEditorDialog extends ControlEditorDialog {

        public static final Factory FACTORY = new Factory();

        public static final class Factory {
            private Factory() {
            }

            /**
             * Each call builds a fresh dialog, passes an empty Bundle to J1, applies
             * StyleIds.dialog_theme and attaches the given control; nothing is cached between
             * calls.
             */
            public final VolumeEditorDialog create(MControl mControl) {
                Bundle arguments = new Bundle();
                VolumeEditorDialog volumeEditorDialog = new VolumeEditorDialog();
                volumeEditorDialog.J1(arguments);
                volumeEditorDialog.setStyle(0, StyleIds.dialog_theme);
                volumeEditorDialog.setControl(mControl);

                return volumeEditorDialog;
            }

        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Slider binding happens here on the freshly inflated view, while the slider values
            // are synced later in onViewCreated once the control is known to be a volume
            // controller.
            View view = inflater.inflate(LayoutIds.editor_content_volume, container, false);
            bindSizeSliders(view);
            bindMoveSliders(view);

            return view;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            MControl control = getControl();
            // With any other control type the method returns early, so the remove button stays
            // unwired and the sliders are not synced.
            if(!(control instanceof MVolumeController))
                return;
            final MVolumeController volumeController = (MVolumeController)control;

            View removeButton = view.findViewById(ViewIds.remove_control);
            if (removeButton != null) {
                removeButton.setOnClickListener(clicked -> removeControl(volumeController, this, clicked));
            }

            syncSizeSliders(view);
            syncPositionSliders(view);
        }

        /**
         * Looks up the control's parent and only notifies it when it is an MRatioLayout; f2 on the
         * dialog is called in every case.
         */
        private static final void removeControl(MVolumeController volumeController, VolumeEditorDialog volumeEditorDialog, View v) {
            ViewParent parent;

            parent = volumeController.getParent();
            final MRatioLayout controlContainer = (parent instanceof MRatioLayout) ? (MRatioLayout) parent : null;
            if (controlContainer != null) {
                controlContainer.onControlChanged(volumeController);
            }
            volumeEditorDialog.f2();
        }

    }

}
