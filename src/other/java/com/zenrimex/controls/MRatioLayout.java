/*
 * ViewGroup holding MControl children; it lets each control position itself from the layout's full
 * width and height and passes redraws down to them. setControls stores the control list and
 * rebuilds the children from it. addView gives each control an ID, and when not editing each
 * MSensor is switched as it is added. Control changes are forwarded to an MRatioLayoutContainer
 * parent.
 */
package com.zenrimex.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.Iterator;

public final class MRatioLayout extends ViewGroup {
    private ArrayList<MControl> controlList;
    private int currentControlId;
    /**
     * setControls reads this, so it must be set before that call to decide whether sensors are
     * switched.
     */
    private boolean editing;

    public final ArrayList<MControl> getControlList() {
        return controlList;
    }

    public final void setControlList(ArrayList<MControl> controlList) {
        this.controlList = controlList;
    }

    public final int getCurrentControlID() {
        return this.currentControlId;
    }

    public final void setCurrentControlID(int currentControlId) {
        this.currentControlId = currentControlId;
    }

    public final boolean isEditing() {
        return this.editing;
    }

    public final void setEditing(boolean editing) {
        this.editing = editing;
    }

    public MRatioLayout(Context context) {
        super(context);
        // Children may draw outside their own bounds.
        this.setClipChildren(false);
    }

    public MRatioLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setClipChildren(false);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        MControl control;
        // Every MControl gets the layout's size, not its position: l=100 and r=1180 give a width
        // of 1080. Other children are not laid out here.
        int width = r - l;
        int height = b - t;
        int count = this.getChildCount();

        for(int i = 0; i < count; ++i) {
            View view = this.getChildAt(i);
            if (view instanceof MControl) {
                control = (MControl)view;
            } else {
                control = null;
            }

            if (control != null) {
                control.layoutToParent(width, height);
            }
        }

    }

    @Override
    public void invalidate() {
        // Extends the redraw to each MControl child as well.
        super.invalidate();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            MControl control;

            View view = getChildAt(i);
            if (view instanceof MControl) {
                control = (MControl) view;
            } else {
                control = null;
            }

            if (control != null) {
                control.invalidate();
            }
        }
    }

    public final void onControlChanged(MControl control) {
        ViewParent parent = this.getParent();
        MRatioLayoutContainer container = null;
        // Only a direct MRatioLayoutContainer parent gets the call; with any other parent nothing
        // happens.
        if (parent instanceof MRatioLayoutContainer){
            //如果父控件是容器，避免转换null异常
            container = (MRatioLayoutContainer) parent;
        }
        if (null!= container) {
            container.removeControl(control);
        }

    }

    @Override
    public void addView(View child) {
        super.addView(child);
        MControl control;

        if (child instanceof MControl) {
            control = (MControl)child;
        } else {
            control = null;
        }


        // The ID is assigned after super.addView, so the control is already a child of this layout
        // when it is assigned. Only this one-argument addView does this.
        if (control != null) {
            control.assignControlId(this);
        }

    }

    public final void setControls(ArrayList<MControl> controlList) {
        // Old children are removed first, then each control is added in list order. The list is
        // kept by reference and must not be null, since its iterator is taken directly.
        this.removeAllViews();
        this.controlList = controlList;
        Iterator<MControl> iterator = controlList.iterator();

        while(iterator.hasNext()) {
            MControl control = iterator.next();
            this.addView(control);
            if (!editing) {
                MControl it;
                if (control instanceof MSensor) {
                    it=control;
                } else {
                    it = null;
                }
                if (it!=null){
                    ((MSensor) it).switchSensor();
                }

            }

        }

    }


}
