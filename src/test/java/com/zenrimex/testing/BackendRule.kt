package com.zenrimex.testing

import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import com.zenrimex.core.Config
import com.zenrimex.core.MoApplication
import java.io.File
import java.nio.file.Files
import keystore.AndroidKeyStoreStandIn

/**
 * Runs the stand-in account backend and signalling server (stubs/java/backend) in the network
 * namespace zpc with its own copy of the users file ([users]), points Config.domain at it and
 * installs the stand-in AndroidKeyStore. With [login], that user signs in through
 * HttpClient.login before the test, and the app then keeps only what it stored (as after a
 * restart); after the test the app's user is logged out again. [settings] add to the backend's
 * settings (e.g. freeLayoutLimit). The shipped users are all free: [premium] names the user that
 * this copy makes premium (VIP level 1 until 2100).
 */
class BackendRule(
    private val login: Pair<String, String>? = null,
    private val settings: Map<String, String> = emptyMap(),
    private val premium: String? = null,
) : StandInProcess("the backend") {
    lateinit var users: File
        private set
    private lateinit var folder: File
    private val domain = Config.domain
    private val app get() = ApplicationProvider.getApplicationContext<MoApplication>()

    override fun before() {
        folder = Files.createTempDirectory("backend").toFile()
        users = File("stubs/backend/users.json").copyTo(File(folder, "users.json"))
        premium?.let { email ->
            val all = JsonParser.parseString(users.readText()).asJsonArray
            all.map { it.asJsonObject }.single { it["email"].asString == email }.apply {
                addProperty("vip_level", 1); addProperty("vip_expiration_date", 4102444800000)
            }
            users.writeText(all.toString())
        }
        val settings = File(folder, "backend.properties")
        settings.writeText("users=${users.absolutePath}\nkeyStore=${File("stubs/backend/tls/server.p12").absolutePath}\n" +
            this.settings.entries.joinToString("") { "${it.key}=${it.value}\n" })
        start("backend.Backend", settings, "signalling on")
        AndroidKeyStoreStandIn.install()
        Config.domain = "http://10.28.51.1:8080"
        login?.let { (email, password) ->
            MoApplication.httpClient.login(app, email, password)
            MoApplication.user.apply {
                name = null; id = null; this.email = null; premiumExpirationDate = null
                accessTokenExpirationTime = null; hostAccessTokenExpirationTime = null
            }
        }
    }

    override fun after() {
        MoApplication.user.logout(app)
        MoApplication.user.apply { email = null; hostID = null; hostAccessTokenExpirationTime = null; getProfileError = null }
        Config.domain = domain
        stop()
        folder.deleteRecursively()
    }
}
