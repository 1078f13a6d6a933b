/*
 * Transport a connection is shown under; Unknown when no host is known.
 */
package com.zenrimex.core.ui.main

internal enum class ConnectionTransport {
    Wifi,
    Bluetooth,
    Unknown,
}
