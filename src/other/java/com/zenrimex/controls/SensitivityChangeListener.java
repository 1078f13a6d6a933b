/*
 * Maps the editor's seek bar progress linearly onto touch-pad sensitivity as 0.5 + progress/50,
 * applying every change immediately; for example, progress 50 gives 1.5.
 */
package com.zenrimex.controls;

import android.widget.SeekBar;

public final class SensitivityChangeListener implements SeekBar.OnSeekBarChangeListener {
    final MTouchPad pad;

    SensitivityChangeListener(MTouchPad mTouchPad) {
        this.pad = mTouchPad;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        final MTouchPad pad = this.pad;
        // Inverse of the formula the editor uses to set the initial progress.
        float sensitivity = (progress/100.0f) * 2 + 0.5f;
        pad.setSensitivity$core_release(sensitivity);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
