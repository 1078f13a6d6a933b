/*
 * Holds the signed-in user's profile, subscription and premium state, and keeps the access tokens
 * in device preferences. Profile fields are Compose state, so UI reading them updates when they
 * are reassigned, while the token fields are plain. Each token is saved as JSON together with its
 * expiration time, encrypted with KeystoreCipher, and stored under its own preference key. The
 * restore methods reverse those steps and report the outcome as an integer code. The getters hide
 * a token once its expiration time has passed, and reward premium expiry is stored separately as a
 * long where 0 means none.
 */
package com.zenrimex.core.data.model

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.preference.PreferenceManager
import com.zenrimex.core.Config
import com.zenrimex.utilities.KeystoreCipher
import java.util.Calendar
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

class LoggedInUser {
    var id by mutableStateOf(null as Int?)
    var name by mutableStateOf(null as String?)
    /**
     * Private so that callers read it only through getAccessToken, which applies the expiration
     * check.
     */
    private var accessToken: String? = null
    /**
     * Epoch milliseconds. saveTokens writes the current value, so it should be set before
     * saveTokens is called.
     */
    var accessTokenExpirationTime: Long? = null
    var hostID: String? = null
    private var hostAccessToken: String? = null
    var hostAccessTokenExpirationTime: Long? = null
    var email by mutableStateOf(null as String?)
    var emailVerifiedAt by mutableStateOf(null as String?)
    var premiumLevel by mutableStateOf(null as Int?)
    var premiumExpirationDate by mutableStateOf(null as Long?)
    var subscriptions by mutableStateOf(listOf<SubscriptionInfo>())
    var rewardPremiumExpiration by mutableStateOf(null as Long?)
    var getProfileError by mutableStateOf(null as String?)

    /**
     * Login is judged only by a non-empty name, not by any token, so a null or "" name gives
     * false.
     */
    fun isLoggedIn(): Boolean {
        return name?.isNotEmpty() == true
    }

    /**
     * True when either expiration lies strictly in the future, re-evaluated on every read. For
     * example, a server expiry one second ago plus a reward expiry one hour ahead gives true, and
     * both null gives false.
     */
    val isPremium: Boolean get() {
        var result = false

        val currentTime = Date().time

        //server returned premium information
        result = this.premiumExpirationDate != null && (this.premiumExpirationDate ?: 0) > currentTime

        //if not premium, try reward premium
        if (!result) {
            result = this.rewardPremiumExpiration != null && (this.rewardPremiumExpiration ?: 0) > currentTime
        }

        return result
    }

    /**
     * Email, hostID and the host token fields are left untouched. The saved token record keeps the
     * email but gets a blank token.
     */
    fun logout(context: Context) {
        id = null
        name = null
        accessToken = null
        accessTokenExpirationTime = null
        premiumLevel = null
        premiumExpirationDate = null
        subscriptions = emptyList()
        clearRewardPremium(context)

        saveTokens(context, "")

        // Only for the CN build, the stored "last time premium" flag is also reset.
        if (Config.isCNVersion(context)) {
            with(PreferenceManager.getDefaultSharedPreferences(context).edit()) {
                putBoolean("is_last_time_premium", false)
                apply()
            }
        }
    }

    /**
     * Returns null when no expiration is known or the current time is past it. A time exactly
     * equal to the expiration still returns the token.
     */
    fun getAccessToken(): String? {
        val copyAccessTokenExpirationTime = accessTokenExpirationTime
        return if (copyAccessTokenExpirationTime != null) {
            if (Calendar.getInstance().timeInMillis > copyAccessTokenExpirationTime) {
                null
            } else {
                accessToken
            }
        } else {
            null
        }
    }

    /**
     * Same expiration rule as getAccessToken, applied to the host token and its own expiration
     * field.
     */
    fun getHostAccessToken(): String? {
        val copyHostAccessTokenExpirationTime = hostAccessTokenExpirationTime
        return if (copyHostAccessTokenExpirationTime != null) {
            Log.e("ds", "getHostAccessToken ${Calendar.getInstance().timeInMillis}, $copyHostAccessTokenExpirationTime")
            if (Calendar.getInstance().timeInMillis > copyHostAccessTokenExpirationTime) {
                null
            } else {
                hostAccessToken
            }
        } else {
            null
        }
    }

    /**
     * Updates the in-memory token first. Returns 0 once the record is written, or 2 when
     * encryption gives null, in which case nothing is stored.
     */
    fun saveTokens(context: Context, token: String): Int {
        this.accessToken = token

        val json = JSONObject()
        // A null expiration is saved as 0. After a restore, getAccessToken treats 0 as already
        // expired because the current time is always greater.
        json.put("expiration_time", accessTokenExpirationTime ?: 0)
        json.put("email", email ?: "")
        json.put("access_token", accessToken ?: "")

        val aesCipher = KeystoreCipher()
        val encoded = aesCipher.encrypt(json.toString().toByteArray())
        return if (encoded != null) {
            with(PreferenceManager.getDefaultSharedPreferences(context).edit()) {
                putString("ENCODED_TOKENS", encoded)
                apply()
            }
            0
        } else 2
    }

    /**
     * Host variant of saveTokens. It uses the same codes 0 and 2, but its record has no email.
     */
    fun saveHostTokens(context: Context, token: String): Int {
        this.hostAccessToken = token

        val json = JSONObject()
        json.put("host_expiration_time", hostAccessTokenExpirationTime ?: 0)
        json.put("host_access_token", hostAccessToken ?: "")

        val aesCipher = KeystoreCipher()
        val encoded = aesCipher.encrypt(json.toString().toByteArray())
        return if (encoded != null) {
            with(PreferenceManager.getDefaultSharedPreferences(context).edit()) {
                putString("ENCODED_HOST_TOKENS", encoded)
                apply()
            }
            0
        } else 2
    }

    /**
     * Returns 1 when nothing is stored, 2 when decryption gives null, 3 on bad JSON, 4 on any
     * other exception such as a malformed Base64 decode, 5 when the token is blank, and 0 on
     * success.
     */
    fun restoreTokens(context: Context): Int {
        val encoded = PreferenceManager.getDefaultSharedPreferences(context).getString("ENCODED_TOKENS", "") ?: ""
        if (encoded.isNotBlank()) {
            try {
                val aesCipher = KeystoreCipher()
                val decoded = aesCipher.decrypt(Base64.decode(encoded, Base64.DEFAULT))
                if (decoded != null) {
                    val jsonString = String(decoded)
                    try {
                        val json = JSONObject(jsonString)

                        // Only keys that are present and non-null overwrite fields, so missing
                        // keys leave the current in-memory values in place.
                        if (!json.isNull("expiration_time")) accessTokenExpirationTime = json.getLong("expiration_time")
                        if (!json.isNull("email")) email = json.getString("email")
                        if(!json.isNull("access_token")) accessToken = json.getString("access_token")

                        // Gives 5 after logout, because logout saved an empty token.
                        return if (accessToken?.isNotBlank() == true) 0 else 5
                    } catch (exception: JSONException) {
                        return 3
                    }
                } else return 2
            } catch (e: Exception) {
                return 4
            }
        } else return 1
    }

    /**
     * Host variant of restoreTokens, with the same return codes. It reads the host keys only.
     */
    fun restoreHostTokens(context: Context): Int {
        val encoded = PreferenceManager.getDefaultSharedPreferences(context).getString("ENCODED_HOST_TOKENS", "") ?: ""
        if (encoded.isNotBlank()) {
            try {
                val aesCipher = KeystoreCipher()
                val decoded = aesCipher.decrypt(Base64.decode(encoded, Base64.DEFAULT))
                if (decoded != null) {
                    val jsonString = String(decoded)
                    try {
                        val json = JSONObject(jsonString)

                        if (!json.isNull("host_expiration_time")) hostAccessTokenExpirationTime = json.getLong("host_expiration_time")
                        if(!json.isNull("host_access_token")) hostAccessToken = json.getString("host_access_token")

                        return if (hostAccessToken?.isNotBlank() == true) 0 else 5
                    } catch (exception: JSONException) {
                        return 3
                    }
                } else return 2
            } catch (e: Exception) {
                return 4
            }
        } else return 1
    }

    /**
     * A null expiry is stored as 0, which restoreRewardPremium reads back as no reward.
     */
    fun saveRewardPremium(context: Context) {
        with(PreferenceManager.getDefaultSharedPreferences(context).edit()) {
            putLong("reward_premium_expiration", rewardPremiumExpiration ?: 0)
            apply()
        }
    }

    fun restoreRewardPremium(context: Context) {
        val saved = PreferenceManager.getDefaultSharedPreferences(context)
            .getLong("reward_premium_expiration", 0)
        // An expired or zero stored value clears the in-memory field, but the preference itself is
        // left as it is.
        if (saved > 0 && saved > System.currentTimeMillis()) {
            rewardPremiumExpiration = saved
        } else {
            rewardPremiumExpiration = null
        }
    }

    /**
     * Clears both the in-memory value and the stored one, so a later restore also finds no reward.
     */
    fun clearRewardPremium(context: Context) {
        rewardPremiumExpiration = null
        with(PreferenceManager.getDefaultSharedPreferences(context).edit()) {
            putLong("reward_premium_expiration", 0)
            apply()
        }
    }
}
