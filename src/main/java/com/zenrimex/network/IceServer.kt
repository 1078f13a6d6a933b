/*
 * Turns a JSON array of ICE server entries into IceServer objects and saves the raw array in
 * default shared preferences. restoreIceServers reads that saved string back and parses each entry
 * the same way. When nothing has been saved yet it returns a fixed list of STUN servers plus one
 * TURN entry. That fixed list is what callers get until parseJsonArray has run successfully at
 * least once.
 */
package com.zenrimex.network

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import org.json.JSONArray
import org.json.JSONObject

class IceServer(var url: String, var username: String? = null, var credential: String? = null) {
    companion object {
        private const val PREF_KEY = "ice_server_list"
        /**
         * Every element needs url, username and credential strings; JSONObject.getString throws
         * JSONException on a missing key, so one incomplete entry aborts the whole call before
         * anything is saved.
         */
        fun parseJsonArray(context: Context, iceServersJs: JSONArray): List<IceServer> {
            val out = ArrayList<IceServer>()

            var itr: JSONObject
            val size = iceServersJs.length()
            for (i in 0 until size) {
                itr = iceServersJs.getJSONObject(i)
                val url = itr.getString("url")
                var username = itr.getString("username")
                var credential = itr.getString("credential")
                out.add(IceServer(url, username, credential))
            }
            // commit = true writes synchronously, so the array is stored by the time this returns;
            // the unparsed input is kept rather than the built list.
            PreferenceManager.getDefaultSharedPreferences(context).edit(commit = true) {
                putString(PREF_KEY, iceServersJs.toString())
            }
            Log.e("ds", "parseJsonArray ${out}")
            return out
        }

        fun restoreIceServers(context: Context): List<IceServer> {
            val pref =
                PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_KEY, null)
            // A null string means nothing was ever saved; a stored but malformed string makes the
            // JSONArray constructor throw instead of reaching the default list.
            if (pref != null) {
                val iceServersJs = JSONArray(pref)
                val out = ArrayList<IceServer>()

                var itr: JSONObject
                val size = iceServersJs.length()
                for (i in 0 until size) {
                    itr = iceServersJs.getJSONObject(i)
                    val url = itr.getString("url")
                    var username = itr.getString("username")
                    var credential = itr.getString("credential")
                    out.add(IceServer(url, username, credential))
                }
                Log.e("ds", "restoreIceServers suucess $out")
                return out
            }else{
                Log.e("ds", "restoreIceServers failed load default")
                // Entries given only a URL get null username and credential from the constructor
                // defaults.
                return listOf(
                    IceServer("stun:stun.l.google.com:19302"),
                    IceServer("stun:stun1.l.google.com:19302"),
                    IceServer("stun:stun2.l.google.com:19302"),
                    IceServer("stun:stun.schlund.de"),
                    IceServer("stun:stun.aa.net.uk:3478"),
                    IceServer("stun:stun.mit.de:3478"),
                    IceServer("stun:stun.sipnet.ru:3478"),
                    IceServer("stun:stun.sovtest.ru:3478"),
                    IceServer("turn:numb.viagenie.ca", "turn-user@mail.example", "TURN_CREDENTIAL_PLACEHOLDER")
                )
            }
        }
    }
}
