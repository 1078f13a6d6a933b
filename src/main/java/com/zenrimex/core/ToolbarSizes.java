package com.zenrimex.core;

// Width and height copied from a control so they can be pasted onto another one.
public final class ToolbarSizes {
    /**
     * Starting size pasted when no control has been copied yet.
     */
    private float width = 0.100000f;
    private float height = 0.100000f;

    ToolbarSizes() {
    }

    public final float getWidth() {
        return width;
    }

    public final void setWidth(float width) {
        this.width = width;
    }

    public final float getHeight() {
        return height;
    }

    public final void setHeight(float height) {
        this.height = height;
    }
}
