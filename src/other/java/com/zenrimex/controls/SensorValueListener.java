/*
 * Editor-side listener that MSensor's inner listener calls only in edit mode. It moves the middle
 * thumb of each axis slider to the reading's 0..100 position from MSensor.progressOf, skipping
 * axes mapped to device 6.
 */
package com.zenrimex.controls;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public final class SensorValueListener implements SensorEventListener {
    final MSensor sensor;
    final MultiSlider xSlider;
    final MultiSlider ySlider;
    final MultiSlider zSlider;

    @Override // android.hardware.SensorEventListener
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    SensorValueListener(MSensor sensor, MultiSlider xSlider, MultiSlider ySlider, MultiSlider zSlider) {
        this.sensor = sensor;
        this.xSlider = xSlider;
        this.ySlider = ySlider;
        this.zSlider = zSlider;
    }

    @Override // android.hardware.SensorEventListener
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (this.sensor.getXAxisDevice() != 6) {
            // Thumb 1 is the tinted live-value thumb; the range thumbs 0 and 2 stay put. With
            // gravity, a reading of 0 puts it at 50.
            this.xSlider.getThumb(1).updateValue(MSensor.progressOf(this.sensor, 0, sensorEvent.values[0]));
        }
        if (this.sensor.getYAxisDevice() != 6) {
            this.ySlider.getThumb(1).updateValue(MSensor.progressOf(this.sensor, 1, sensorEvent.values[1]));
        }
        if (this.sensor.getZAxisDevice() != 6) {
            this.zSlider.getThumb(1).updateValue(MSensor.progressOf(this.sensor, 2, sensorEvent.values[2]));
        }
    }
}
