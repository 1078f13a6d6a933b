/*
 * Writes the y slider's range thumbs back to the sensor as ratios; only onValueChanged does any
 * work.
 */
package com.zenrimex.controls;

public final class YRatioListener implements MultiSlider.ThumbListener {
    final MSensor sensor;

    @Override // com.zenrimex.controls.MultiSlider.ThumbListener
    public void onStartTracking(MultiSlider multiSlider, MultiSlider.Thumb thumb, int i) {
    }

    @Override // com.zenrimex.controls.MultiSlider.ThumbListener
    public void onStopTracking(MultiSlider multiSlider, MultiSlider.Thumb thumb, int i) {
    }

    YRatioListener(MSensor sensor) {
        this.sensor = sensor;
    }

    @Override // com.zenrimex.controls.MultiSlider.ThumbListener
    public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int i, int i2) {
        // Thumb 0 sets the minimum and thumb 2 the maximum, each as value / 100, so 25 becomes
        // 0.25. Thumb 1, the live reading, is ignored.
        if (i == 0) {
            this.sensor.setYMinRatioSensor(i2 / 100.0f);
        } else if (i != 2) {
        } else {
            this.sensor.setYMaxRatioSensor(i2 / 100.0f);
        }
    }
}
