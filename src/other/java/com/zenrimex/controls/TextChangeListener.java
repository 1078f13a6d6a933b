/*
 * Copies the edit field's full text into the touch pad on every change through setText, which
 * re-wraps the text and redraws it; the before and after hooks do nothing.
 */
package com.zenrimex.controls;

import android.text.Editable;
import android.text.TextWatcher;

public final class TextChangeListener implements TextWatcher {
    final MTouchPad pad;

    TextChangeListener(MTouchPad mTouchPad) {
        this.pad = mTouchPad;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String str = s.toString();
        final MTouchPad pad = this.pad;
        pad.setText$core_release(str);
    }
}
