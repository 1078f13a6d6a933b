/*
 * Copies a spinner choice into the slider's sensor axis. Positions 0, 1 and 2 become axes 0, 1 and
 * 2, which are the X, Y and Z rows of the editor's axis adapter.
 */
package com.zenrimex.controls;

import android.view.View;
import android.widget.AdapterView;

public final class AxisSelectListener implements AdapterView.OnItemSelectedListener {
   final MSlider slider;

   AxisSelectListener(MSlider slider) {
      super();
      this.slider = slider;
   }

   @Override
   public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      // Positions past 2 match no case and leave the axis unchanged. Clearing the selection also
      // keeps it.
      switch(position) {
         case 0:
            this.slider.setSensorAxis$core_release(0);
            break;
         case 1:
            this.slider.setSensorAxis$core_release(1);
            break;
         case 2:
            this.slider.setSensorAxis$core_release(2);
      }

   }

   @Override
   public void onNothingSelected(AdapterView<?> parent) {
   }
}
