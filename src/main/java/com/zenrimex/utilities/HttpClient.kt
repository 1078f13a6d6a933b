/*
 * Talks to the backend's REST API through one OkHttp client and blocks the calling thread for
 * every request. Email login, Google login and profile refresh all post to the same checkin
 * endpoint. They copy tokens, host identity, profile, subscriptions and ICE servers into the
 * shared MoApplication.user and the default shared preferences. Bound hosts, credentials, host
 * alias and cloud layouts go through postOrDeleteWithAccessToken and getWithAccessToken, which add
 * a Bearer header and turn server error answers into IOException or LoginExpiredException. Both
 * logins and logout first cancel every call still queued or running on the client, and UI
 * follow-ups are queued on the main dispatcher only when the passed context is the matching
 * activity.
 */
package com.zenrimex.utilities

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.preference.PreferenceManager
import com.zenrimex.controls.LayoutInfo
import com.zenrimex.controls.LayoutParser
import com.zenrimex.core.Config
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.data.model.Credential
import com.zenrimex.core.data.model.LoggedInUser
import com.zenrimex.core.data.model.RemoteHost
import com.zenrimex.core.data.model.SubscriptionInfo
import com.zenrimex.core.ui.main.ComMainActivity
import com.zenrimex.core.ui.main.LoginActivity
import com.zenrimex.network.IceServer
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Every request method blocks on OkHttp's execute(), so these methods belong off the main thread.
 * The constructor flag only chooses between a builder-built client and a default-constructed one.
 */
open class HttpClient(createClientEagerly:Boolean = true) {

    /**
     * Callbacks from downloadFile, invoked on the thread running the download. onProgress gets a 0
     * to 100 percentage only when the server sends a positive content length, and onError gets the
     * HTTP status of a non-2xx answer. I/O failures during the transfer propagate as exceptions
     * and do not reach onError.
     */
    interface DownloadListener{
        fun onProgress(progress: Int)
        fun onError(responseCode:Int)
        fun onComplete()
    }

    /**
     * Subclass of IOException, so any catch of IOException also catches it; callers that must tell
     * an expired login apart have to catch it first.
     */
    class LoginExpiredException : IOException()

    /**
     * Thin wrappers over the file-level extensions at the bottom; they return null when the key is
     * absent or holds JSON null.
     */
    private fun getNullableString(json: JSONObject, name: String) = json.getNullableString(name)
    private fun getNullableInt(json: JSONObject, name: String) = json.getNullableInt(name)

    companion object{
        const val JSON_KEY_EXPIRATION_TIME = "expiration_time"
        const val JSON_KEY_HOST_EXPIRATION_TIME = "host_expiration_time"
        const val JSON_KEY_EMAIL =  "email"
    }

    /**
     * One client serves every request of this object, so cancelAllCalls and isCallsExist see all
     * calls it started, from any thread.
     */
    private var client: OkHttpClient = if (createClientEagerly){OkHttpClient.Builder().build()} else {OkHttpClient()}

    /**
     * Replaced wholesale by restoreIceServers, by both logins and by getUserProfile when the
     * response carries "iceServers"; otherwise the previous list stays.
     */
    var iceServerList: List<IceServer> = ArrayList()
    fun restoreIceServers(context: Context){
        iceServerList = IceServer.restoreIceServers(context)
    }

    /**
     * Computed on each read, e.g. "Android 34" on API level 34, and sent as the "os" field of
     * every checkin request.
     */
    private val androidVersion: String
        get() = "Android ${ Build.VERSION.SDK_INT}"

    /**
     * Email login against the checkin endpoint, asking for the user, host and ICE-server scopes.
     * On success it fills the shared MoApplication.user and returns that same object. Server
     * errors, malformed JSON and missing required keys all surface as IOException.
     */
    fun login(context: Context, email: String, password: String): LoggedInUser {
        // Cancelling first makes a request still in flight on this client fail with an IOException
        // in its own thread rather than finish after the new session is set up.
        cancelAllCalls()
        val url = "${Config.domain}/api/v1/checkin2"
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // The stored device name is sent as the alias, with the device model as fallback when
        // unset; the server's reply may overwrite it below.
        val alias = sharedPreferences.getString("mydevice_name", Build.MODEL)?: Build.MODEL
        val postBody = mapOf(
                "scopes" to "newUser|host|iceServers",
                "email" to email,
                "password" to password,
                "alias" to alias,
                "os" to androidVersion
        )
        // post sends no Authorization header, so the credentials travel only in the form body.
        val response = post(url, postBody, null)
                ?: throw IOException("Error logging in")

        try {

            Log.e("ds", "login response received")
            val jsonObject = JSONObject(response)

            // isNull is true both for a missing key and for JSON null, so only a present, non-null
            // "error" aborts. The code "invalid_grant_user" is swapped for localized text.
            if(!jsonObject.isNull("error")){
                val responseString = jsonObject.getString("error")
                val errorString = if (responseString=="invalid_grant_user")
                    context.resources.getString(R.string.invalid_grant)
                else responseString
                throw IOException(errorString)
            }

            // A non-null "message" is treated as failure; the rate-limit text is swapped for the
            // localized string.
            if(jsonObject.has("message")){
                if(!jsonObject.isNull("message")) {
                    val responseString = jsonObject.getString("message")
                    val errorString = if (responseString == "Too Many Attempts.")
                        context.resources.getString(R.string.too_many_attempts)
                    else responseString
                    throw IOException(errorString)
                }
            }

            // The launch does not wait. The activity task is queued on the main thread while the
            // parsing below continues on this thread, and it is skipped unless context is a
            // LoginActivity.
            CoroutineScope(Dispatchers.Main).launch {
                (context as? LoginActivity?)?.postEmailLoginTask()
            }

            if(jsonObject.has("newUser")){
                val newUserJs = jsonObject.getJSONObject("newUser")
                // The server's expiry is in seconds; multiplying by 1000 gives milliseconds, e.g.
                // 3600 becomes 3,600,000.
                MoApplication.user.accessTokenExpirationTime = newUserJs.getLong("expires_at") * 1000L
                // The typed email is stored first, but setUserProfile below replaces it with the
                // profile's "email", or with null if that key is absent.
                MoApplication.user.email = email
                MoApplication.user.saveTokens(context, newUserJs.getString("access_token"))
                val userJs = newUserJs.getJSONObject("user")
                setUserProfile(userJs)
            }

            // hostID and the server-assigned alias are stored, and the alias becomes the
            // "mydevice_name" preference that the next checkin sends back.
            if(jsonObject.has("newHost")){
                val newHostJs = jsonObject.getJSONObject("newHost")
                MoApplication.user.hostAccessTokenExpirationTime = newHostJs.getLong("expires_at") * 1000L
                if(newHostJs.has("host")){
                    val host =newHostJs.getJSONObject("host")
                    MoApplication.user.hostID = host.getString("host_id")
                    val alias = host.getString("alias")

                    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                    with(sharedPreferences.edit()) {
                        putString("mydevice_name", alias)
                        apply()
                    }
                }
                // Host tokens are saved whether or not "newHost" contained a "host" object.
                MoApplication.user.saveHostTokens(context, newHostJs.getString("access_token"))
            }

            // A top-level "host" is read after "newHost", so when both are present its host_id and
            // alias are the ones that remain.
            if(jsonObject.has("host")){
                val host =jsonObject.getJSONObject("host")
                MoApplication.user.hostID = host.getString("host_id")
                val alias = host.getString("alias")

                val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                with(sharedPreferences.edit()) {
                    putString("mydevice_name", alias)
                    apply()
                }
            }

            if(jsonObject.has("iceServers")){
                val iceServers = jsonObject.getJSONArray("iceServers")
                iceServerList = IceServer.parseJsonArray(context, iceServers)
            }

            // CN builds cache whether premium was active at this login. A null expiration counts
            // as 0 and therefore as not premium, compared against the current time in
            // milliseconds.
            if (Config.isCNVersion(context)){
                val isPremium = (MoApplication.user.premiumExpirationDate
                    ?:0) > Date().time

                with(sharedPreferences.edit()) {
                    putBoolean("is_last_time_premium", isPremium)
                    apply()
                }
            }

            return MoApplication.user

        } catch (e: JSONException) {
            // Malformed JSON or a missing required key ends here, and the raw response body
            // becomes the exception message.
            throw IOException(response)
        }

    }


    /**
     * Google sign-in variant of login, using the same endpoint and parsing plus the "servers"
     * scope. A server "error" is passed through without localization.
     */
    fun login(context: Context, googleToken: String): LoggedInUser {
        cancelAllCalls()
        val url = "${Config.domain}/api/v1/checkin2"
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val alias = sharedPreferences.getString("mydevice_name", Build.MODEL)?: Build.MODEL
        val postBody = mapOf(
                "scopes" to "newUser|host|servers|iceServers",
                "googleIDToken" to googleToken,
                "alias" to alias,
                "os" to androidVersion
        )
        Log.e("ds", "login post body: " + postBody.keys)
        val response = post(url, postBody, null)
                ?: throw IOException("Error logging in")

        try {

            Log.e("ds", "login response received")
            val jsonObject = JSONObject(response)

            if(!jsonObject.isNull("error")){
                val responseString = jsonObject.getString("error")
                throw IOException(responseString)
            }

            if(jsonObject.has("message")){
                if(!jsonObject.isNull("message")) {
                    val responseString = jsonObject.getString("message")
                    val errorString = if (responseString == "Too Many Attempts.")
                        context.resources.getString(R.string.too_many_attempts)
                    else responseString
                    throw IOException(errorString)
                }
            }

            // Queued on the main thread without waiting, and only runs when context is a
            // LoginActivity.
            CoroutineScope(Dispatchers.Main).launch {
                (context as? LoginActivity?)?.postGoogleLoginTask()
            }

            if(jsonObject.has("newUser")){
                val newUserJs = jsonObject.getJSONObject("newUser")
                MoApplication.user.accessTokenExpirationTime = newUserJs.getLong("expires_at") * 1000L
                val userJs = newUserJs.getJSONObject("user")
                // The email comes from the returned user object; if it is missing, getString
                // throws JSONException and the catch below aborts the login.
                MoApplication.user.email = userJs.getString("email")
                MoApplication.user.saveTokens(context, newUserJs.getString("access_token"))
                setUserProfile(userJs)
            }

            if(jsonObject.has("newHost")){
                val newHostJs = jsonObject.getJSONObject("newHost")
                MoApplication.user.hostAccessTokenExpirationTime = newHostJs.getLong("expires_at") * 1000L
                if(newHostJs.has("host")){
                    val host =newHostJs.getJSONObject("host")
                    MoApplication.user.hostID = host.getString("host_id")
                    val alias = host.getString("alias")

                    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                    with(sharedPreferences.edit()) {
                        putString("mydevice_name", alias)
                        apply()
                    }
                }
                MoApplication.user.saveHostTokens(context, newHostJs.getString("access_token"))
            }

            if(jsonObject.has("host")){
                val host =jsonObject.getJSONObject("host")
                MoApplication.user.hostID = host.getString("host_id")
                val alias = host.getString("alias")

                val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                with(sharedPreferences.edit()) {
                    putString("mydevice_name", alias)
                    apply()
                }
            }

            if(jsonObject.has("iceServers")){
                val iceServers = jsonObject.getJSONArray("iceServers")
                iceServerList = IceServer.parseJsonArray(context, iceServers)
            }

            // Same premium snapshot as the email login, taken from the profile fields as they
            // stand after the parsing above.
            if (Config.isCNVersion(context)){
                val isPremium = (MoApplication.user.premiumExpirationDate
                    ?:0) > Date().time

                with(sharedPreferences.edit()) {
                    putBoolean("is_last_time_premium", isPremium)
                    apply()
                }
            }

            return MoApplication.user

        } catch (e: JSONException) {
            Log.e("ds", "JSONException: " + e.localizedMessage)
            throw IOException(response)
        }

    }


    /**
     * Ends the session: it cancels in-flight calls, asks the server to drop the stored host token,
     * then runs the activity logout. Only the final main-dispatcher switch suspends; the server
     * call blocks the calling thread.
     */
    suspend fun logout(context: Context) {
        cancelAllCalls()
        // Without a stored host token the function returns here, so neither the server call nor
        // logoutOnMain runs.
        val hostToken = MoApplication.user.getHostAccessToken() ?: return

        val url = "${Config.domain}/api/v1/user/logout"
        val postBody = mapOf(
                "host_token" to hostToken
        )
        Log.e("ds", "user/logout postBody: " + postBody.keys)
        // A "message" in the answer is already raised inside postOrDeleteWithAccessToken, so a
        // body returned here carries no non-null "message".
        val response =
                postOrDeleteWithAccessToken(true, url, postBody, null)

        if(response != null){
            Log.e("ds", "postOrDeleteWithAccessToken " + response)
            // The body is parsed only to confirm it is JSON. A parse failure stops logout before
            // the activity step.
            try {
                val jsonObject = JSONObject(response)
                Log.e("ds", "logout response " + jsonObject)
            } catch (e:JSONException){
                throw IOException("parse json failed")
            }
        }

        // This runs only after the server call returns, and only when the context is a
        // ComMainActivity.
        withContext(Dispatchers.Main) {
            (context as? ComMainActivity?)?.logoutOnMain()
        }

    }

    /**
     * Requests a new credential for the signed-in user and returns its id, user id and code.
     * Anything other than a body with null "error" and null "message" ends in an IOException.
     */
    fun applyCredential(): Credential {
        val url = "${Config.domain}/api/v1/credential"
        // An empty map is passed rather than null, because a POST with a null body builds no
        // request and returns null.
        val response = postOrDeleteWithAccessToken(
            true, url, mapOf(), null)
        if (response!=null){
            try {
                val jsonObject = JSONObject(response)
                if(jsonObject.isNull("error")){
                    if (!jsonObject.isNull("message")){
                        val errorMessage = jsonObject.getString("message")
                        throw IOException(errorMessage)
                    }else{
                        // id, user_id and code are all required; a missing one raises
                        // JSONException, which is reported as "parse json failed".
                        val id = jsonObject.getInt("id")
                        val user_id = jsonObject.getInt("user_id")
                        val code = jsonObject.getString("code")
                        return Credential(id, user_id, code)
                    }
                }

            } catch (e: JSONException) {
                e.printStackTrace()
                throw IOException("parse json failed")
            }
        }
        // Reached when the response was null or carried a non-null "error".
        throw IOException("Apply credential failed")
    }

    /**
     * Lists the hosts bound to the account, ordered by synced_at with the most recent first. Each
     * host is placed by insertion as it is parsed rather than sorted afterwards.
     */
    fun getBoundHosts() : ArrayList<RemoteHost>{
        val remoteHosts = ArrayList<RemoteHost>()
        val url = "${Config.domain}/api/v1/hosts"
        val response = getWithAccessToken( url )
        try{
            // getWithAccessToken lets error objects through, so a body starting with '{' instead
            // of an array is rejected here. This IOException is not caught by the JSONException
            // handler below.
            if (response[0] == '{')
                throw IOException("Fetch registered devices got unexpected result")

            // Stamps are parsed as UTC in this fixed pattern. Every host except the first is
            // parsed during placement, so an unparsable stamp makes the ParseException handler
            // skip that host.
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            formatter.timeZone = TimeZone.getTimeZone("UTC")
            val array = JSONArray(response)
            for (index in 0 until array.length()) {
                val hostJs = array.getJSONObject(index)
                val host = RemoteHost()
                host.id = getNullableString(hostJs, "host_id")
                host.emailVerifiedAt = getNullableString(hostJs, "email_verified_at")
                // alias is the only required field; the other fields may be absent or null.
                host.name = hostJs.getString("alias")
                host.description = getNullableString(hostJs,"description")
                host.os = getNullableString(hostJs, "os")
                host.osVer = getNullableString(hostJs, "os_version")
                host.clientVer = getNullableString(hostJs, "client_version")
                host.clientVerCode = getNullableInt(hostJs, "version_code")
                host.syncedAt = getNullableString(hostJs, "synced_at")
                host.createdAt = getNullableString(hostJs, "created_at")
                host.updatedAt = getNullableString(hostJs, "updated_at")
                host.syncServer = getNullableString(hostJs, "sync_server")

                // keep the list ordered by sync time, most recent first
                try{
                    // First host goes into the empty list, a host strictly newer than the head
                    // goes in front, and one not newer than the tail goes at the end. Anything
                    // else is slotted between neighbours, including a host equal to the head but
                    // newer than the tail.
                    when {
                        remoteHosts.isEmpty() -> {
                            remoteHosts.add(host)
                            Log.e("ds", "host empty added" )
                        }

                        formatter.parse(host.syncedAt?:"0000-00-00 00:00:00")!! > formatter.parse(
                            remoteHosts[0].syncedAt?:"0000-00-00 00:00:00") -> {
                            remoteHosts.add(0, host)
                            Log.e("ds", "host add in front" )
                        }

                        formatter.parse(host.syncedAt?:"0000-00-00 00:00:00")!! <= formatter.parse(
                            remoteHosts.lastOrNull()?.syncedAt?:"0000-00-00 00:00:00") -> {
                            remoteHosts.add(host)
                            Log.e("ds", "host add in tail" )
                        }

                        else -> {
                            //add in between
                            for ((hostIndex, remoteHost) in remoteHosts.withIndex()) {
                                // The loop compares adjacent pairs, so it stops at the last
                                // element, which has no successor.
                                if (hostIndex + 1 >= remoteHosts.size)
                                    break

                                val it1 = remoteHost.syncedAt?:"0000-00-00 00:00:00"
                                val currentHostSyncTime = formatter.parse(it1)
                                val it2 = remoteHosts[hostIndex + 1].syncedAt?:"0000-00-00 00:00:00"
                                val nextHostSyncTime = formatter.parse(it2)

                                // When the stamp equals the current element, the host is inserted
                                // right after it, keeping equal stamps together.
                                if (formatter.parse(host.syncedAt?:"0000-00-00 00:00:00") == currentHostSyncTime) {
                                    remoteHosts.add(hostIndex + 1, host)
                                    Log.e("ds", "host add in position " + (hostIndex + 1))
                                    break
                                }

                                // When the stamp equals the next element, the host is inserted
                                // after that one.
                                if (formatter.parse(host.syncedAt?:"0000-00-00 00:00:00") == nextHostSyncTime) {
                                    remoteHosts.add(hostIndex + 2, host)
                                    Log.e("ds", "host add in position " + (hostIndex + 2))
                                    break
                                }

                                // A stamp strictly between the pair is inserted between them. For
                                // stamps 10, 5, 1 and a host at 7: not newer than 10 and not at
                                // most 1, so index 0 matches 10 > 7 > 5 and the list becomes 10,
                                // 7, 5, 1.
                                if (formatter.parse(host.syncedAt?:"0000-00-00 00:00:00")!! < currentHostSyncTime
                                    && formatter.parse(host.syncedAt?:"0000-00-00 00:00:00")!! > nextHostSyncTime) {
                                    remoteHosts.add(hostIndex + 1, host)
                                    Log.e("ds", "host add in position " + hostIndex)
                                    break
                                }

                            }
                        }
                    }
                } catch ( e : ParseException){
                    // A ParseException drops only the current host; the loop goes on with the next
                    // array entry.
                    e.printStackTrace()
                }
            }
        } catch (e:JSONException){
            e.printStackTrace()
            throw IOException("parse json failed")
        }
        // An empty array gives an empty list.
        return remoteHosts
    }

    /**
     * Copies a profile object into MoApplication.user and rebuilds its subscription list. id is
     * required; name, email, email_verified_at and vip_level become null when absent.
     */
    private fun setUserProfile(profileJs: JSONObject){
        MoApplication.user.id = profileJs.getInt("id")
        MoApplication.user.name = getNullableString(profileJs,"name")
        MoApplication.user.email = getNullableString(profileJs,"email")
        MoApplication.user.emailVerifiedAt = getNullableString(profileJs,"email_verified_at")

        MoApplication.user.premiumLevel = getNullableInt(profileJs, "vip_level")
        // The expiration is only overwritten when present, so a missing or null value leaves the
        // previous one in place.
        if(!profileJs.isNull("vip_expiration_date")){
            MoApplication.user.premiumExpirationDate =
                profileJs.getLong("vip_expiration_date")
        }

        // The list is rebuilt on each call, so a profile without any subscription object leaves an
        // empty list.
        val subscriptions = arrayListOf<SubscriptionInfo>()
        if(!profileJs.isNull("GPSubscription")){
            val subscriptionJs = profileJs.getJSONObject("GPSubscription")
            // A null Google Play status is derived from isPremium, which is read after the level
            // and expiration above have been stored.
            val status = when(val rawS = getNullableString(subscriptionJs,"status")){
                null -> {
                    if (MoApplication.user.isPremium)
                        "active"
                    else "ended"
                }
                else -> rawS
            }
            val plan = getNullableString(subscriptionJs,"base_plan_id")
            subscriptions.add(SubscriptionInfo("google_play", status, plan, null))
        }
        if(!profileJs.isNull("AppStoreSubscription")){
            val subscriptionJs = profileJs.getJSONObject("AppStoreSubscription")
            // App Store status always comes from isPremium; the subscription object supplies only
            // product_id.
            val status = if (MoApplication.user.isPremium)
                "active"
            else "ended"
            val plan = getNullableString(subscriptionJs,"product_id")
            subscriptions.add(SubscriptionInfo("app_store", status, plan, null))
        }
        if(!profileJs.isNull("stripeSubscription")){
            val subscriptionJs = profileJs.getJSONObject("stripeSubscription")
            // Stripe states are normalized: recurring, onTrial and onGrace count as active, and
            // ended and incomplete keep their names. Any other text passes through, and a missing
            // status stays null.
            val status = when(val rawS = getNullableString(subscriptionJs,"subscriptionStatus")){
                null -> null
                "recurring", "onTrial", "onGrace" -> "active"
                "ended" -> "ended"
                "incomplete" -> "incomplete"
                else -> rawS
            }
            val plan = getNullableString(subscriptionJs,"subscriptionPlan")
            // Only the website subscription carries an expiration, taken from currentPeriodEnd
            // when it is non-null.
            val expiration = if (!subscriptionJs.isNull("currentPeriodEnd"))
                subscriptionJs.getLong("currentPeriodEnd") else null
            subscriptions.add(SubscriptionInfo("website", status, plan, expiration))
        }
        MoApplication.user.subscriptions = subscriptions
    }

    /**
     * Streams the response body to destFile in 1024-byte chunks without an Authorization header,
     * reporting through the listener. A non-2xx status calls onError and creates no file, so the
     * caller must check that the file exists.
     */
    @Throws(IOException::class)
    private fun downloadFile(url:String, destFile: File, downloadListener: DownloadListener){
        val body: ResponseBody
        val request =
            Request.Builder().url(url).build()
        val response = client.newCall(request).execute()
        response.use {
            body = response.body
            val responseCode = response.code
            if (responseCode in 200..299) {
                val contentLength = body.contentLength()
                val inputStream = body.byteStream()
                FileOutputStream(destFile).use { output ->
                    val buffer = ByteArray(1024)
                    var byteCount = 0
                    var count = inputStream.read(buffer)
                    while (count >= 0) {
                        output.write(buffer, 0, count)
                        byteCount += count
                        count = inputStream.read(buffer)
                        // Progress is reported after the following read, and only when the length
                        // is known. With 2048 bytes in two 1024-byte reads it reports 50, then 100
                        // once the final read returns -1.
                        if (contentLength > 0) {
                            val percentage = (byteCount * 100 / contentLength).toInt()
                            downloadListener.onProgress(percentage)
                        }
                    }
                }
                // onComplete runs once, after the output stream has been closed.
                downloadListener.onComplete()
            }else{
                downloadListener.onError(responseCode)
            }
        }
    }

    /**
     * Downloads a cloud layout in two steps: the layout endpoint answers with a JSON "url", and
     * the file at that url is fetched into a fresh temporary folder and copied into the layout
     * folder. Returns the copy; an error object, a missing url or a failed download becomes an
     * IOException.
     */
    fun downloadLayout(context:Context, layoutInfo: LayoutInfo, downloadListener: DownloadListener):File  {
        Log.e("ds", "downloadLayout begin" )
        val sha1 = layoutInfo.sha1
        val url = "${Config.domain}/api/v1/layout/$sha1"
        // An expired token raises LoginExpiredException here; other error objects come back as
        // text and are checked below.
        val response = getWithAccessToken(url)
        Log.e("ds", "get layout url success $response" )

        val tempUrl =
            try {
                val jsonObject = JSONObject(response)

                if(!jsonObject.isNull("error")){
                    throw IOException(getNullableString(jsonObject, "error"))
                }

                if(!jsonObject.isNull("message")){
                    throw IOException(jsonObject.getString("message"))
                }

                // A missing or null "url" gives null, which is rejected just after the catch.
                getNullableString(jsonObject, "url")
            } catch (e:JSONException){
                throw IOException("parse json failed")
            }

        Log.e("ds", "temp url = $tempUrl" )

        if (tempUrl == null)
            throw IOException("downloadLayout failed")


        val tempFolder = MFile.generateRandomTempFolder(context)
        tempFolder ?: throw IOException()

        // The name is the current milliseconds, an underscore and a random number from 0 to 999,
        // so repeated downloads of the same layout are unlikely to share a name.
        val decompressedName = System.currentTimeMillis().toString() + "_" + (Math.random() * 1000).toInt()

        val destFile = File(tempFolder, decompressedName + ".mlo")

        downloadFile(tempUrl, destFile, downloadListener)

        // A non-2xx download only calls onError and leaves no file, which this check turns into an
        // IOException.
        if (!destFile.exists())
            throw IOException("downloadLayout failed")

        // The name is appended to the folder path string directly, with no separator added.
        val targetLayoutPath =  LayoutParser.getLayoutFolderPath(context) + decompressedName + ".mlo"

        MFile.copyFile(destFile.absolutePath, targetLayoutPath)

        return File(targetLayoutPath)
    }

    /**
     * Renames the current host on the server. Without a stored hostID it returns before any
     * request, and the local "mydevice_name" preference is not changed here.
     */
    fun changeHostAlias(alias: String) {
        val hostID =  MoApplication.user.hostID ?: return
        val url = "${Config.domain}/api/v1/hosts/$hostID"
        val response =
                postOrDeleteWithAccessToken(true, url, mapOf("alias" to alias), null)
        if (response!=null){
            try {
                val jsonObject = JSONObject(response)
                Log.e("ds", "changeHostAlias response $jsonObject")

                // An "error" field is raised with its text; a "message" would already have been
                // raised by postOrDeleteWithAccessToken.
                if(!jsonObject.isNull("error")){
                    throw IOException(getNullableString(jsonObject, "error"))
                }
                if(!jsonObject.isNull("message")){
                    throw IOException(jsonObject.getString("message"))
                }
            } catch (e: JSONException) {
                throw IOException("parse json failed")
            }
        }
    }

    /**
     * Uploads the layout package as multipart together with its sha1 and name, and returns a
     * result map. The two limit results also carry both layout-count limits as Ints; any outcome
     * not listed ends in "uploadLayouts failed".
     */
    fun uploadLayout(context: Context,layoutInfo: LayoutInfo): Map<String, Any> {
        // A null package file stops the upload before any request is sent.
        val file = layoutInfo.getPackageFile(context)?: throw IOException("layout file is empty")
        val uploadResult = postOrDeleteWithAccessToken(true,"${Config.domain}/api/v1/layout",
                mapOf("sha1" to layoutInfo.sha1, "name" to layoutInfo.name),file)
        if (uploadResult!=null){
            try {
                val jsonObject = JSONObject(uploadResult)
                if(jsonObject.isNull("error")){
                    if(!jsonObject.isNull("message")){
                        throw IOException(jsonObject.getString("message"))
                    }else{
                        if (jsonObject.has("result")) {
                            val result = getNullableString(jsonObject, "result")
                            if (result != null) {
                                // Result strings not listed here fall out of the when and reach
                                // the final throw.
                                when (result) {
                                    "success" -> return mapOf("result" to result)
                                    "vip_user_layout_count_exceed_limit" -> return mapOf(
                                            "result" to result,
                                            "vip_user_layout_count_limit" to jsonObject.getInt("vip_user_layout_count_limit"),
                                            "free_user_layout_count_limit" to jsonObject.getInt("free_user_layout_count_limit")
                                    )
                                    "free_user_layout_count_exceed_limit" -> return mapOf(
                                            "result" to result,
                                            "vip_user_layout_count_limit" to jsonObject.getInt("vip_user_layout_count_limit"),
                                            "free_user_layout_count_limit" to jsonObject.getInt("free_user_layout_count_limit")
                                    )
                                    "already_uploaded" -> return mapOf("result" to result)
                                }

                            }
                        }
                    }
                }

            } catch (e: JSONException) {
                e.printStackTrace()
                throw IOException("parse json failed")
            }
        }
        throw IOException("uploadLayouts failed")
    }

    /**
     * Deletes a cloud layout by sha1 with no body. The response is only logged; a "message" answer
     * has already been raised by the helper.
     */
    fun removeLayout(layoutInfo: LayoutInfo) {
        val sha1 =  layoutInfo.sha1
        val response = postOrDeleteWithAccessToken(
                false, "${Config.domain}/api/v1/layout/$sha1",
                null, null)
        if(response!=null){
            Log.e("ds", "removeLayout response $response")
        }
    }

    /**
     * Lists cloud layouts in server order as LayoutInfo objects marked Cloud. sha1 and name are
     * required for each entry.
     */
    fun getLayouts(): List<LayoutInfo> {
        Log.e("ds", "getLayouts begin")
        val response = getWithAccessToken("${Config.domain}/api/v1/layout")
        Log.e("ds", "getLayouts success $response")
        try{
            // An object instead of an array is an error answer passed through by
            // getWithAccessToken, so it is rejected here.
            if (response[0] == '{')
                throw IOException("Fetch registered devices got unexpected result")

            val array = JSONArray(response)
            val layouts = ArrayList<LayoutInfo>()
            for (index in 0 until array.length()) {
                val layoutJs = array.getJSONObject(index)
                val sha1 = layoutJs.getString("sha1")
                val layoutInfo = LayoutInfo(sha1)
                layoutInfo.name = layoutJs.getString("name")
                layoutInfo.state = LayoutInfo.LayoutState.Cloud
                layouts.add(layoutInfo)
            }
            return layouts
        } catch (e:JSONException){
            throw IOException("parse json failed")
        }
    }

    /**
     * This refreshes the profile with the stored user and host tokens under the "oldUser" scope,
     * and both tokens are required. Known error codes trigger a ComMainActivity handler and still
     * throw.
     */
    fun getUserProfile(context: Context): String {
        Log.e("ds", "getUserProfile begin")
        // Both stored tokens must exist before any request is sent.
        val userToken = MoApplication.user.getAccessToken() ?: throw IOException("access token is empty")
        val hostToken = MoApplication.user.getHostAccessToken() ?: throw IOException("host access token is empty")

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        val alias = sharedPreferences.getString("mydevice_name", Build.MODEL)?: Build.MODEL

        // post adds no Authorization header, so both tokens travel as form fields.
        val response = post("${Config.domain}/api/v1/checkin2",
                mapOf(
                    "scopes" to "oldUser|host|iceServers",
                    "userToken" to userToken,
                    "hostToken" to hostToken,
                    "alias" to alias,
                    "os" to androidVersion),null) ?: throw IOException("Get user profile failed")

        try {
            val jsonObject = JSONObject(response)
            Log.e("ds", " getUserProfile respond $jsonObject")

            if(jsonObject.isNull("error")){
                // This branch reads no token fields, so the stored user and host tokens stay as
                // they are.
                if (jsonObject.has("user")){
                    val userJs = jsonObject.getJSONObject("user")
                    setUserProfile(userJs)
                }

                if (jsonObject.has("host")){
                    val newHostJs = jsonObject.getJSONObject("host")
                    MoApplication.user.hostID = newHostJs.getString("host_id")
                    val alias = newHostJs.getString("alias")

                    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                    with(sharedPreferences.edit()) {
                        putString("mydevice_name", alias)
                        apply()
                    }
                }

                if(jsonObject.has("iceServers")){
                    val iceServers = jsonObject.getJSONArray("iceServers")
                    iceServerList = IceServer.parseJsonArray(context, iceServers)
                }

                if (Config.isCNVersion(context)){
                    val isPremium = (MoApplication.user.premiumExpirationDate
                        ?:0) > Date().time

                    with(sharedPreferences.edit()) {
                        putBoolean("is_last_time_premium", isPremium)
                        apply()
                    }
                }
            }else{
                // Codes not listed launch nothing. Each listed handler is queued without waiting,
                // before the throw below.
                when(val errorMessage = jsonObject.getString("error")){
                    "user_not_found" -> {
                        CoroutineScope(Dispatchers.Main).launch {
                            (context as? ComMainActivity?)?.handleUserNotFound()
                        }
                    }
                    "token_expired", "invalid_user_token" -> {
                        CoroutineScope(Dispatchers.Main).launch {
                            (context as? ComMainActivity?)?.handleTokenError()
                        }
                    }
                    "host_not_found" ->{
                        CoroutineScope(Dispatchers.Main).launch {
                            (context as? ComMainActivity?)?.handleHostNotFound()
                        }
                    }
                }
                throw IOException(jsonObject.getString("error"))
            }

            // Returns the response as re-serialized by JSONObject, not the raw body text.
            return jsonObject.toString()
        } catch (e: JSONException) {
            // Non-JSON bodies and missing required keys both surface with the raw body as the
            // message.
            throw IOException(response)
        }

    }

    /**
     * Sends an authenticated POST or DELETE and returns the body text, or null when a POST has no
     * body. Any answer with a non-null "message" is raised whatever the HTTP status, and a body
     * that is not a JSON object fails as "parse json failed".
     */
    fun postOrDeleteWithAccessToken(isPost:Boolean, url: String, body: Map<String, String>?, file: File?,): String? {

        // A missing access token fails before any body is built or request made.
        val bearerToken = MoApplication.user.getAccessToken() ?: throw IOException("access token is empty")

        val formBody: RequestBody?
        formBody = when {
            body == null -> {
                null
            }
            file != null -> { // A file to upload
                val multipartBody = MultipartBody.Builder()
                multipartBody.setType(MultipartBody.FORM)
                multipartBody.addFormDataPart("file", "sd.mlo",
                        file.asRequestBody("application/octet-stream".toMediaType()))
                for ((key, value) in body.entries) {
                    multipartBody.addFormDataPart(key, value)
                }
                multipartBody.build()
            }
            else -> {
                val bodyBuilder = FormBody.Builder()
                for ((key, value) in body.entries) {
                    bodyBuilder.add(key, value)
                }
                bodyBuilder.build()
            }
        }

        Log.e("ds", "post body: $formBody")

        // POST needs a body, so a null body yields no request and a null return; DELETE is sent
        // with or without one.
        val request =
                if(isPost){
                    if (formBody != null)
                        Request.Builder()
                                .url(url)
                                .header("Accept", "application/json")
                                .header("Authorization", "Bearer $bearerToken")
                                .post(formBody)
                                .build()
                    else null

                } else {
                    Request.Builder()
                            .url(url)
                            .header("Accept", "application/json")
                            .header("Authorization", "Bearer $bearerToken")
                            .delete(formBody)
                            .build()
                }

        if (request!=null){
            client.newCall(request).execute().use { response ->
                val result = response.body.string()
                try {
                    Log.e("ds", "post return: " + result)
                    val jsonObject = JSONObject(result)
                    if(!jsonObject.isNull("message")){
                        var errorMessage = jsonObject.getString("message")
                        // For a validation failure, the first message of the first key that keys()
                        // yields replaces the generic text. For example, errors {"alias":["The
                        // alias is too long."]} raises "The alias is too long.".
                        if (errorMessage == "The given data was invalid." && jsonObject.has("errors")) {
                            val errors = jsonObject.getJSONObject("errors")
                            if(errors.length() > 0){
                                (errors.getJSONArray(errors.keys().next()).get(0) as? String)?.let { errorString ->
                                    errorMessage = errorString
                                }
                            }
                        }
                        // The backend answers "Unauthenticated." to a token it no longer takes.
                        if (errorMessage.equals("Unauthenticated.", ignoreCase = true)) throw LoginExpiredException()
                        throw IOException(errorMessage)
                    }
                } catch (e:JSONException){
                    // LoginExpiredException and the IOException above are not JSONExceptions, so
                    // they pass through this catch unchanged.
                    throw IOException("parse json failed")
                }
                return result
            }
        }else{
            return null
        }

    }

    /**
     * Unauthenticated POST that returns the body text whatever the HTTP status; the caller reads
     * any error from the JSON itself.
     */
    fun post(url: String, body: Map<String, String>, file: File?): String {

        // With a file, the file part comes first and the map fields follow; otherwise the map
        // becomes a URL-encoded form.
        val formBody: RequestBody =
            if (file != null) { // A file to upload
                val multipartBody = MultipartBody.Builder()
                        .addFormDataPart("file", null,
                                file.asRequestBody("application/octet-stream".toMediaType()))
                for ((key, value) in body.entries) {
                    multipartBody.addFormDataPart(key,value)
                }
                multipartBody.build()
            } else {
                val bodyBuilder = FormBody.Builder()
                for ((key, value) in body.entries) {
                    bodyBuilder.add(key, value)
                }
                bodyBuilder.build()
            }

        val request =
            Request.Builder()
                    .url(url)
                    .header("Accept", "application/json")
                    .post(formBody)
                    .build()

        client.newCall(request).execute().use { response -> return response.body.string() }
    }

    /**
     * Authenticated GET that returns the body text whatever the HTTP status. It fails before
     * sending when no access token is stored.
     */
    fun getWithAccessToken( url: String): String {

        val bearerToken = MoApplication.user.getAccessToken() ?: throw IOException("access token is empty")


        val request =
                Request.Builder()
                        .url(url)
                        .header("Accept", "application/json")
                        .header("Authorization", "Bearer $bearerToken")
                        .build()

        client.newCall(request).execute().use { response ->
            val responseString = response.body.string()
            // Only a body that starts with '{' is inspected, and only "Unauthenticated." (a token
            // the backend no longer takes) is raised, as LoginExpiredException. Other error objects
            // reach the caller unchanged, which is why list callers check for '{' themselves.
            if (responseString.isNotEmpty() && responseString[0] == '{') {
                try{
                    val jsonObject = JSONObject(responseString)
                    if(!jsonObject.isNull("message") && jsonObject.getString("message").equals("Unauthenticated.", ignoreCase = true)){
                        throw LoginExpiredException()
                    }
                }catch (e:JSONException){
                    throw IOException("parse json failed")
                }
            }

            return responseString
        }
    }

    /**
     * True while any call of this client is queued or running, including synchronous execute()
     * calls in progress on other threads.
     */
    fun isCallsExist(): Boolean{
        return client.dispatcher.queuedCalls().isNotEmpty()
                || client.dispatcher.runningCalls().isNotEmpty()
    }

    /**
     * Cancels every queued and running call on this client; an execute() blocked in another thread
     * then ends with an IOException there.
     */
    private fun cancelAllCalls(){
        for (call in client.dispatcher.queuedCalls()) {
            call.cancel()
        }
        for (call in client.dispatcher.runningCalls()) {
            call.cancel()
        }
    }

    /**
     * Plain GET without a token; returns the body text whatever the HTTP status.
     */
    fun get(url: String): String {

        val request = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .build()

        client.newCall(request).execute().use { response -> return response.body.string() }
    }
}

/**
 * Both return null for an absent key or JSON null. getInt and getString may coerce, so a numeric
 * string yields an Int and a number yields its text, while a value that cannot become an Int
 * throws JSONException.
 */
fun JSONObject.getNullableInt(name: String) = if (has(name) && !isNull(name)) getInt(name) else null
fun JSONObject.getNullableString(name: String) = if (has(name) && !isNull(name)) getString(name) else null

