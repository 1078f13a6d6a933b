/*
 * Forwards thumb moves from a MultiSlider to an MSlider, turning the first and third thumbs'
 * positions into its minimum and maximum ratios; tracking start and stop do nothing.
 */
package com.zenrimex.controls;

public final class ThumbChangeListener implements MultiSlider.ThumbListener {
   final MSlider slider;

   ThumbChangeListener(MSlider slider) {
      super();
      this.slider = slider;
   }

   @Override
   public void onStartTracking(MultiSlider multiSlider, MultiSlider.Thumb thumb, int index) {
   }

   @Override
   public void onStopTracking(MultiSlider multiSlider, MultiSlider.Thumb thumb, int index) {
   }

   @Override
   public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int index, int v) {
      // Values 0..100 become ratios 0..1; index 1 is the live indicator and is ignored.
      switch(index) {
         case 0:
            // Float division keeps the fraction, so 37 gives 0.37 rather than 0.
            this.slider.setMinRatio((float)v / (float)100);
            break;
         case 1:
         // Any index other than 0 or 2 also lands here and changes nothing.
         default:
            break;
         case 2:
            this.slider.setMaxRatio((float)v / (float)100);
      }

   }
}
