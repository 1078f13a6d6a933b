/*
 * Parses the y key value field after each edit and stores the result on the sensor as the
 * multiplier for the mouse-motion path.
 */
package com.zenrimex.controls;

import android.text.Editable;
import android.text.TextWatcher;

import kotlin.text.StringsKt;

public final class YAxisKeyValueWatcher implements TextWatcher {
    final MSensor sensor;

    @Override // android.text.TextWatcher
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override // android.text.TextWatcher
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    YAxisKeyValueWatcher(MSensor sensor) {
        this.sensor = sensor;
    }

    @Override // android.text.TextWatcher
    public void afterTextChanged(Editable editable) {
        MSensor mSensor = this.sensor;
        // Text that doesn't parse, including an empty field or a lone minus sign, stores 1; "2.5"
        // stores 2.5.
        Float f = StringsKt.toFloatOrNull(String.valueOf(editable));
        mSensor.setYAxisKeyValue$core_release(f != null ? f.floatValue() : 1.0f);
    }
}
