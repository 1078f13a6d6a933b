/*
 * Presents a BluetoothDevice as a Host keyed by its hardware address.
 */
package com.zenrimex.core.data.model

import android.bluetooth.BluetoothDevice

class BluetoothHost(val bluetoothDevice: BluetoothDevice) : Host() {
	init {
		name = bluetoothDevice.name ?: ""
		id = bluetoothDevice.address
	}
}
