/*
 * Copies each accelerometer reading into the shared DSU packet held by MControl.Companion, with
 * the axes reordered and one negated, but never calls update() on the packet.
 */
package com.zenrimex.controls;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public final class AccelerometerListener
  implements SensorEventListener
{
    AccelerometerListener()
    {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
      if (event == null) return;
      // Device axes are remapped onto the packet's axes
      MControl.Companion dSUPacket = MControl.Companion;
      dSUPacket.getDsuPacket().setAccelX(event.values[1]);
      // For example, device values (x, y, z) = (1, 9.8, 2) become accelX 9.8, accelY -2 and accelZ
      // 1.
      dSUPacket.getDsuPacket().setAccelY(-event.values[2]);
      dSUPacket.getDsuPacket().setAccelZ(event.values[0]);
    }
}
