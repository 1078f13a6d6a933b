/*
 * Bundles client identity, version and password with an optional network profile or Bluetooth
 * device for one connection attempt.
 */
package com.zenrimex.core.data.model

import android.bluetooth.BluetoothDevice

import com.zenrimex.network.LocalPCProfile

data class ConnectToPCProfile(
	val isStealthMode: Boolean,
	val clientName: String,
	val androidID: ByteArray,
	val clientVer: String,
	val psw: String?,
	val serverInfo: LocalPCProfile?,
	val bthDevice: BluetoothDevice?
) {
	/**
	 * Equality ignores serverInfo and bthDevice, so profiles with the same client data but
	 * different targets compare equal.
	 */
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (javaClass != other?.javaClass) return false

		other as ConnectToPCProfile

		if (isStealthMode != other.isStealthMode) return false
		if (clientName != other.clientName) return false
		// Array contents are compared, since ByteArray equality is by reference.
		if (!androidID.contentEquals(other.androidID)) return false
		if (clientVer != other.clientVer) return false
		if (psw != other.psw) return false

		return true
	}

	override fun hashCode(): Int {
		var result = isStealthMode.hashCode()
		result = 31 * result + clientName.hashCode()
		result = 31 * result + androidID.contentHashCode()
		result = 31 * result + clientVer.hashCode()
		result = 31 * result + (psw?.hashCode() ?: 0)
		return result
	}
}
