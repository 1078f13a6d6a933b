/*
 * Connection choices, each pairing a string resource for its title with a drawable resource for
 * its icon.
 */
package com.zenrimex.core.ui.main

import com.zenrimex.core.R

enum class ConnectionTypes(val title: Int, val icon: Int) {
    WiFi(R.string.wifi, R.drawable.ic_wifi_white_36px),
    Bluetooth(R.string.bluetooth, R.drawable.ic_bluetooth_white_36px),
    USB(R.string.usb, R.drawable.ic_usb_white_24px)
}
