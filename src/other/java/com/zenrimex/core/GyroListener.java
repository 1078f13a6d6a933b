package com.zenrimex.core;

import android.hardware.SensorEvent;

import com.zenrimex.controls.MControl;

import input.device.output.MouseInputSender;
import input.device.sensor.SensorListener;

/**
 * Turns sensor readings into relative mouse moves, scaled by the time between events.
 */
public final class GyroListener implements SensorListener {
   private long lastTimestamp;

   GyroListener() {
   }

   @Override
   public void onStart() {
      this.lastTimestamp = 0L;
   }

   @Override
   public void onStop() {
   }

   @Override
   public void onSensorChanged(SensorEvent e) {
      // The first event only records its timestamp, since there is no interval yet.
      if (this.lastTimestamp != 0L) {
         // seconds elapsed since the previous event
         float dT = (e.timestamp - this.lastTimestamp) * 1.0E-9F;
         MControl.Companion companion = MControl.Companion;
         MouseInputSender sender = companion.getMouseOutput().getSender();
         float[] values = e.values;
         // Readings 0.5 and events 20 ms apart give 0.5 × 0.02 × 600 = 6, negated to -6. Values
         // outside -128..127 are clamped to that range before the byte cast.
         sender.move((byte) Math.max(-128, Math.min(127, (int) (-values[2] * dT * 600.0F))), (byte) Math.max(-128, Math.min(127, (int) (-values[0] * dT * 600.0F))));
         companion.getMouseOutput().getSender().flush();
      }

      this.lastTimestamp = e.timestamp;
   }
}
