/*
 * Describes a PC on the local network. It is built either from a binary announcement packet paired
 * with the sender's address, or from values kept in shared preferences, and it can be written back
 * to those same preference keys. Equality and hashing use the address alone, so two profiles with
 * the same address but different names or hardware ids count as equal.
 */
package com.zenrimex.network

import android.content.SharedPreferences
import android.content.SharedPreferences.Editor
import androidx.annotation.WorkerThread
import com.zenrimex.utilities.HelperClass
import java.io.Serializable
import java.net.InetAddress
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.charset.Charset

class LocalPCProfile(
        var name:String,
        val address:String,
        var secureType:Int,
        var versionCode:Int,
        var hardwareID:String
):Serializable{
    companion object {
        private const val PREFERENCE_NAME = "server_info_name"
        private const val PREFERENCE_ADDRESS = "server_info_address"
        private const val PREFERENCE_SECURE_TYPE = "server_info_secure_type"
        private const val PREFERENCE_VERSION_CODE = "server_info_version_code"
        private const val PREFERENCE_HARDWARE_ID = "server_info_hardware_id"

        // Layout: [0]=5, [1]=secure type, [2]=name length, UTF-16LE name,
        // optional 4-byte version code, optional 32-byte ASCII hardware id
        internal fun fromStream(stream:ByteArray, serverAddress: String):LocalPCProfile?{
            // Both trailing fields are optional, so these defaults remain when the packet ends
            // right after the name.
            var versionCode = 0;
            var hardwareID = "";
            if(stream.size < 3 || stream[0] != 5.toByte()) return null

            val charSet = Charset.forName("UTF-16LE")
            var pos = 3
            // The length is a signed byte counting bytes, not characters, so values above 127 read
            // as negative and are rejected; for example, a 13-byte stream with length 10 passes
            // because 13 >= 3 + 10.
            var nameLength = stream[2]
            if(nameLength < 0 || stream.size < pos + nameLength) return null
            var cb = ByteBuffer.allocate(nameLength.toInt())
            cb.put(stream, pos, nameLength.toInt())
            (cb as Buffer).flip()
            val name = charSet.decode(cb).toString()
            pos += nameLength


            // The version code is read only when four full bytes follow the name.
            if(stream.size >= pos + 4)
            {
                versionCode = HelperClass.byteArrayToInt(stream, pos)
                pos += 4
            }

            // Example: with a name length of 10, pos is 13, and a 49-byte stream gives the version
            // at 13..16 and the hardware id at 17..48.
            if(stream.size >= pos + 32)
            {
                cb = ByteBuffer.wrap(stream.copyOfRange(pos, pos + 32))
                hardwareID = Charset.forName("US-ASCII").decode(cb).toString()
            }


            // The secure type byte is sign-extended, so raw values above 127 become negative ints.
            return LocalPCProfile(name, serverAddress, stream[1].toInt(), versionCode, hardwareID)
        }

        /**
         * Returns null when the name or address was never stored; a missing secure type or version
         * code falls back to 0, and a missing hardware id falls back to an empty string.
         */
        internal fun fromPreference(preferences: SharedPreferences):LocalPCProfile?{
            val name = preferences.getString(LocalPCProfile.PREFERENCE_NAME, null)
            val address = preferences.getString(LocalPCProfile.PREFERENCE_ADDRESS, null)
            val secureType = preferences.getInt(LocalPCProfile.PREFERENCE_SECURE_TYPE, 0)
            val versionCode = preferences.getInt(LocalPCProfile.PREFERENCE_VERSION_CODE, 0)
            val hardwareID = preferences.getString(LocalPCProfile.PREFERENCE_HARDWARE_ID, "")?: ""

            if(name == null || address == null)
                return null

            return LocalPCProfile(name, address, secureType, versionCode, hardwareID)
        }
    }

    private var inetAddress:InetAddress? = null
    @WorkerThread
    fun getINetAddress(): InetAddress {
        // getByName can perform a blocking lookup for host names, so this runs off the main
        // thread.
        return InetAddress.getByName(address)
    }

    /**
     * This only stages values; the caller must apply or commit the editor, and the keys match
     * fromPreference so a save then restore round-trips.
     */
    fun saveToPreference(editor: Editor){
        editor.putString(LocalPCProfile.PREFERENCE_NAME, name)
        editor.putString(LocalPCProfile.PREFERENCE_ADDRESS, address)
        editor.putInt(LocalPCProfile.PREFERENCE_SECURE_TYPE, secureType)
        editor.putInt(LocalPCProfile.PREFERENCE_VERSION_CODE, versionCode)
        editor.putString(LocalPCProfile.PREFERENCE_HARDWARE_ID, hardwareID)
    }

    override fun toString(): String {
        return "$name($address)"
    }

    override fun equals(other: Any?): Boolean {
        return address == (other as? LocalPCProfile)?.address
    }

    override fun hashCode(): Int {
        return address.hashCode()
    }
}
