/*
 * Picks the device's default gyroscope through the shared sensor manager; m_Sensor stays null when
 * the manager or the sensor is unavailable.
 */
package com.zenrimex.sensor;

import android.content.Context;
import android.hardware.Sensor;

public class GyroscopeSensor extends Zenrimex_Sensor{

    public GyroscopeSensor(Context context, SensorCallbacks callbacks)
    {
        super(context, callbacks);
        if(m_SensorManager != null)
        {
            m_Sensor = m_SensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        }
    }

    @Override
    public Sensor GetSensor() {
        return m_Sensor;
    }
}
