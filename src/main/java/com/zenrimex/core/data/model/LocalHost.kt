/*
 * Describes a PC host built either from a received byte packet plus the sender's address, or from
 * values kept in SharedPreferences. fromStream checks the packet layout and returns null when the
 * header or name is malformed, while missing trailing fields fall back to defaults. fromPreference
 * and saveToPreference use the same keys, so a saved host reads back with the same fields.
 */
package com.zenrimex.core.data.model

import android.content.SharedPreferences

import com.zenrimex.utilities.HelperClass

import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.charset.Charset

class LocalHost : Host() {
	var address: String? = null
	var secureType: Int? = null
	var versionCode: Int? = null
	
	val iNetAddress: InetAddress
		get() = InetAddress.getByName(address)
	
	companion object {
		private const val PREFERENCE_NAME = "server_info_name"
		private const val PREFERENCE_ADDRESS = "server_info_address"
		private const val PREFERENCE_SECURE_TYPE = "server_info_secure_type"
		private const val PREFERENCE_VERSION_CODE = "server_info_version_code"
		private const val PREFERENCE_HARDWARE_ID = "server_info_hardware_id"
		
		internal fun fromStream(stream: ByteArray, serverAddress: String): LocalHost? {
			// Layout: byte 0 must be 5, byte 1 is the secure type, and byte 2 is the name length
			// in bytes.
			if (stream.size < 3 || stream[0] != 5.toByte()) {
				return null
			}
			val strDecode = Charset.forName("UTF-16LE")
			val serverNameLength = (stream[2]).toInt()
			// stream[2] is a signed byte, so lengths above 127 turn negative and are rejected
			// here.
			if (serverNameLength < 0 || stream.size < 3 + serverNameLength) {
				return null
			}
			val serverByteBuffer = ByteBuffer.allocate(serverNameLength)
			serverByteBuffer.put(stream, 3, serverNameLength)
			serverByteBuffer.flip()
			val serverName = strDecode.decode(serverByteBuffer).toString()
			
			val smallRemainingLength = 3 + serverNameLength
			val hardId: String
			val pcVersionCode: Int
			// A 4-byte version follows the name, and a 32-byte ASCII id follows that; for example,
			// with a 10-byte name the version sits at 13 to 16 and the id needs a size of at least
			// 49.
			if (stream.size >= smallRemainingLength + 4) {
				pcVersionCode = HelperClass.byteArrayToInt(stream, smallRemainingLength)
				hardId = if (stream.size >= smallRemainingLength + 36) {
					val byteBuffer = ByteBuffer.wrap(
						stream.copyOfRange(smallRemainingLength + 4, smallRemainingLength + 36)
					)
					Charset.forName("US-ASCII").decode(byteBuffer).toString()
				} else {
					""
				}
			} else {
				hardId = ""
				pcVersionCode = 0
			}
			
			
			return LocalHost().apply {
				name = serverName
				address = serverAddress
				secureType = stream[1].toInt()
				versionCode = pcVersionCode
				id = hardId
			}
		}
		
		// Returns null unless both name and address were saved; other fields default to 0 or
		// empty.
		internal fun fromPreference(preferences: SharedPreferences): LocalHost? {
			val serverName = preferences.getString(PREFERENCE_NAME, null)
			val serverAddress = preferences.getString(PREFERENCE_ADDRESS, null)
			val serverSecureType = preferences.getInt(PREFERENCE_SECURE_TYPE, 0)
			val serverVersionCode = preferences.getInt(PREFERENCE_VERSION_CODE, 0)
			val serverHardwareId = preferences.getString(PREFERENCE_HARDWARE_ID, "") ?: ""
			
			return if (serverName != null && serverAddress != null) {
				return LocalHost().apply {
					name = serverName
					address = serverAddress
					secureType = serverSecureType
					versionCode = serverVersionCode
					id = serverHardwareId
				}
			} else {
				null
			}
		}
	}
	
	
	/**
	 * Only stages the values; the caller must apply or commit the editor.
	 */
	fun saveToPreference(editor: SharedPreferences.Editor) {
		editor.putString(PREFERENCE_NAME, name)
		editor.putString(PREFERENCE_ADDRESS, address)
		editor.putInt(PREFERENCE_SECURE_TYPE, secureType ?: 0)
		editor.putInt(PREFERENCE_VERSION_CODE, versionCode ?: 0)
		editor.putString(PREFERENCE_HARDWARE_ID, id)
	}
}
