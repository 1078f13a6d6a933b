package com.zenrimex.sensor;

import android.hardware.SensorEvent;

/**
 * Zenrimex_Sensor calls these on register, on unregister, and for each matching event.
 */
public interface SensorCallbacks {
    public void onRegisterListener();
    public void onUnregisterListener();
    public void onSensorChanged(SensorEvent event);
}
