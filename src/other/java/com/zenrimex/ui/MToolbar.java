/*
 * Makes a Toolbar that puts a given fragment into Ids.fragment_container and remembers it in
 * currentFragment. It also reports itself as a text editor, so an input method connects to it
 * through a ViewInputConnection.
 */
package com.zenrimex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.zenrimex.core.Ids;

public final class MToolbar extends Toolbar {
    private Fragment currentFragment;

    public MToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void showFragment(androidx.fragment.app.d_2 activity, Fragment fragment, String tag) {
        androidx.fragment.app.l fragmentManager = activity.w();
        // Recorded before the transaction is built, and kept only in this field.
        currentFragment = fragment;
        fragmentManager.m().r(Ids.fragment_container, fragment, tag).i();
    }

    @Override
    public boolean onCheckIsTextEditor() {
        Log.e("ds","onCheckIsTextEditor");
        // Always true, so an input method may attach even though the toolbar has no text field.
        return true ;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        Log.e("ds","onCreateInputConnection");
        return new ViewInputConnection(this, false);
    }
}
