/*
 * Turns the editor's rotation bar into slider rotation. Progress 0..100 maps to 0..360 degrees, so
 * 25 gives 90.
 */
package com.zenrimex.controls;

import android.widget.SeekBar;

public final class RotationSeekListener implements SeekBar.OnSeekBarChangeListener {
   final MSlider slider;

   RotationSeekListener(MSlider slider) {
      super();
      this.slider = slider;
   }

   @Override
   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Only user drags apply. The dialog's initial setProgress would otherwise write back a
      // rounded value: 100 degrees gives progress 27, which maps back to 97.2.
      if (fromUser) {
         MSlider.applySliderRotation(this.slider, (float)progress / (float)100 * (float)360);
         this.slider.invalidate();
      }

   }

   @Override
   public void onStartTrackingTouch(SeekBar seekBar) {
   }

   @Override
   public void onStopTrackingTouch(SeekBar seekBar) {
   }
}
