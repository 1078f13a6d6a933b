package com.zenrimex.core.ui.main

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.preference.PreferenceManager
import com.zenrimex.core.MoApplication
import com.zenrimex.core.data.model.LoggedInUser
import com.zenrimex.testing.BackendRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowServiceManager

/** Signing in from the login screen against the stand-in backend in zpc. */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val backend = BackendRule(premium = "ada@example.com")
    private val compose = createAndroidComposeRule<LoginActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    private fun signIn(email: String, password: String) {
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement(email)
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement(password)
        compose.onNode(hasText("Sign in") and hasClickAction()).performClick()
    }

    private fun awaitText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun emailLoginStoresTheTokensAndClosesTheScreen() {
        signIn("ada@example.com", "analytical-engine")
        compose.waitUntil(20_000) { compose.activity.isFinishing }
        val stored = LoggedInUser()
        assertEquals(0, stored.restoreTokens(compose.activity))
        assertEquals(0, stored.restoreHostTokens(compose.activity))
        assertEquals("ada@example.com", stored.email)
        // the same tokens saved again are stored as other bytes, under a fresh IV
        val prefs = PreferenceManager.getDefaultSharedPreferences(compose.activity)
        val saved = prefs.getString("ENCODED_TOKENS", null)
        assertEquals(0, stored.saveTokens(compose.activity, stored.getAccessToken()!!))
        assertNotEquals(saved, prefs.getString("ENCODED_TOKENS", null))
        assertEquals(0, LoggedInUser().restoreTokens(compose.activity))
        assertEquals("Ada Lovelace", MoApplication.user.name)
        assertTrue(MoApplication.user.isPremium)
        backend.awaitLog("bound host")
    }

    @Test
    fun aWrongPasswordShowsTheBackendsErrorAndStoresNothing() {
        signIn("ada@example.com", "babbage")
        awaitText("Invalid user credential")
        backend.awaitLog("wrong password for ada@example.com")
        assertEquals(1, LoggedInUser().restoreTokens(compose.activity))
        assertFalse(compose.activity.isFinishing)
    }

    @Test
    fun googleSignInEndsWithTheCredentialManagersOwnError() {
        // A device without a credential service or provider (Robolectric's binder would never answer).
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        compose.onNode(hasText("Sign in with google")).performClick()
        awaitText("Login failed")
        awaitText("provider")
        assertFalse(backend.log().any { it.contains("checkin2") })
    }
}
