/*
 * Copies the name field into the sensor control on every text change; setName$core_release stores
 * the name and updates the control's label. The other two callbacks do nothing.
 */
package com.zenrimex.controls;

import android.text.Editable;
import android.text.TextWatcher;

public final class NameWatcher implements TextWatcher {
    final MSensor sensor;

    @Override // android.text.TextWatcher
    public void afterTextChanged(Editable editable) {
    }

    @Override // android.text.TextWatcher
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    NameWatcher(MSensor sensor) {
        this.sensor = sensor;
    }

    @Override // android.text.TextWatcher
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // Runs on every keystroke, so clearing the field sets an empty name.
        this.sensor.setName$core_release(charSequence.toString());
    }
}
