package com.zenrimex.core.ui.main

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import com.zenrimex.core.Config
import com.zenrimex.core.MoApplication
import com.zenrimex.core.data.model.LoggedInUser
import com.zenrimex.testing.BackendRule
import com.zenrimex.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The account on the main screen of a signed-in app: restore and refresh, logout, revoked logins. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val backend = BackendRule(login = "ada@example.com" to "analytical-engine", premium = "ada@example.com")
    private val compose = createAndroidComposeRule<ComMainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    private val activity get() = compose.activity

    private fun awaitText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Before
    fun openTheAccountTab() {
        compose.onNode(hasContentDescription("Account connections")).performClick()
    }

    @Test
    fun theStoredLoginIsRestoredAndRefreshedIntoTheAccountCard() {
        awaitText("Ada Lovelace")
        awaitText("ada@example.com")
        awaitText("Premium user")
    }

    @Test
    fun logOffUnbindsThisDeviceAndClearsTheStoredLogin() {
        awaitText("Ada Lovelace")
        compose.onNode(hasText("Ada Lovelace")).performClick()
        compose.onNode(hasText("Log off") and hasClickAction()).performClick()
        compose.onNode(hasText("Button ok")).performClick()
        backend.awaitLog("logged out, host ${MoApplication.user.hostID} unbound")
        awaitText("Sign in")
        assertEquals(5, LoggedInUser().restoreTokens(activity))
    }

    @Test
    fun revokedLoginsReachTheirHandlersAsTheProfileError() {
        awaitText("Ada Lovelace")
        fun refreshError(): String? {
            MoApplication.user.getProfileError = null
            runCatching { MoApplication.httpClient.getUserProfile(activity) }
            waitUntil("the handler runs") { MoApplication.user.getProfileError != null }
            return MoApplication.user.getProfileError
        }
        // this phone removed from the account on the website
        MoApplication.httpClient.postOrDeleteWithAccessToken(false, "${Config.domain}/api/v1/hosts/${MoApplication.user.hostID}", null, null)
        assertEquals("Host been removed", refreshError())
        backend.users.writeText("[]")
        assertEquals("User been removed", refreshError())
        MoApplication.user.saveTokens(activity, "never-issued")
        assertEquals("Token expired", refreshError())
        awaitText("Token expired")
    }
}
