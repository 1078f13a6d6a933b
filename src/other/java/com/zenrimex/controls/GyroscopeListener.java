/*
 * Writes each gyroscope reading into the shared DSU packet with its axes reordered and two of them
 * negated, stamps the packet, then calls update().
 */
package com.zenrimex.controls;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public final class GyroscopeListener
  implements SensorEventListener
{
    GyroscopeListener()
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
        MControl.Companion dSUPacket = MControl.Companion;
        // For example, device values (x, y, z) = (1, 2, 3) become gyroX -2, gyroY 1 and gyroZ -3.
        dSUPacket.getDsuPacket().setGyroZ(-event.values[2]);
        dSUPacket.getDsuPacket().setGyroY(event.values[0]);
        dSUPacket.getDsuPacket().setGyroX(-event.values[1]);
        // Sensor timestamps are in nanoseconds; the packet takes microseconds
        dSUPacket.getDsuPacket().setTimestamp(event.timestamp / 1000L);
        // Of the two listeners, only this one calls update(), and only after all gyro fields and
        // the timestamp are set, so accelerometer values written since the last gyro event go out
        // with it.
        dSUPacket.getDsuPacket().update();
    }
}
