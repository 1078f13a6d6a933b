/*
 * Drives the live indicator of the editor's range slider from events the slider forwards in edit
 * mode. For the selected axis, the reading is converted to a 0..100 position on the slider's own
 * scale and placed on thumb 1, between the minimum thumb 0 and the maximum thumb 2.
 */
package com.zenrimex.controls;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

public final class SensorRatioListener implements SensorEventListener {
   final MSlider slider;
   final MultiSlider multiSlider;

   SensorRatioListener(MSlider slider, MultiSlider multiSlider) {
      super();
      this.slider = slider;
      this.multiSlider = multiSlider;
   }

   @Override
   public void onAccuracyChanged(Sensor sensor, int accuracy) {
   }

   @Override
   public void onSensorChanged(SensorEvent event) {
      Log.e("ds", "onSensorChanged");
      // Axis values outside 0..2 move nothing. A gravity reading of 4.905 gives (4.905 + 9.81) ×
      // 100 / 19.62 = 75. For type 1 the slider's integrated angle is used and the passed value is
      // ignored.
      if (this.slider.getSensorAxis$core_release() == 0) {
         this.multiSlider.getThumb(1).setPosition(MSlider.computeSensorRatio(this.slider, 0, event.values[0]));
      }

      if (this.slider.getSensorAxis$core_release() == 1) {
         this.multiSlider.getThumb(1).setPosition(MSlider.computeSensorRatio(this.slider, 1, event.values[1]));
      }

      if (this.slider.getSensorAxis$core_release() == 2) {
         this.multiSlider.getThumb(1).setPosition(MSlider.computeSensorRatio(this.slider, 2, event.values[2]));
      }

   }
}
