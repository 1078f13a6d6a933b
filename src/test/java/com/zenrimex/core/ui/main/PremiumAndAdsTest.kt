package com.zenrimex.core.ui.main

import android.view.ViewGroup
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.preference.PreferenceManager
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenrimex.cnportable.AdsManager
import com.zenrimex.cnportable.AdsManagerFactory
import com.zenrimex.core.Config
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.data.model.RemoteVHost
import com.zenrimex.core.ui.projector.ProjectorActivity
import com.zenrimex.testing.PcHostRule
import com.zenrimex.testing.connectDeskPc
import com.zenrimex.testing.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RobolectricConfig

/** Premium and ads on the main screen: the premium sheet's and the rate dialog's schedules, ads that answer "no ad". */
@RunWith(RobolectricTestRunner::class)
@RobolectricConfig(qualifiers = "w411dp-h891dp")
class PremiumAndAdsTest {
    private val host = PcHostRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val app get() = ApplicationProvider.getApplicationContext<MoApplication>()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    private val hours13 = 13 * 3_600_000L

    @After
    fun cleanUp() {
        runBlocking { MoApplication.cleanUp(app) }
        Config.adsManagerFactory = null
        Config.isSDKInitialized = false
        MoApplication.adsManager = null
        MoApplication.connectedVHost = null
        MoApplication.showPremiumFeatureDialog = false
        MoApplication.showRateDialog = false
        MoApplication.user.premiumExpirationDate = null
    }

    /** The main screen as the splash opens it: with the ads SDK (the "no ad" stand-in) when [ads]. */
    private fun launchMain(ads: Boolean): ActivityScenario<ComMainActivity> {
        if (ads) Config.adsManagerFactory = AdsManagerFactory(app) { Config.isSDKInitialized = true }
        val scenario = ActivityScenario.launch(ComMainActivity::class.java)
        if (ads) waitUntil("the ads manager is made") { MoApplication.adsManager != null && Config.isSDKInitialized }
        return scenario
    }

    private val ActivityScenario<ComMainActivity>.activity: ComMainActivity
        get() { lateinit var main: ComMainActivity; onActivity { main = it }; return main }

    private fun text(id: Int) = app.getString(id)

    @Test
    @RobolectricConfig(qualifiers = "w411dp-h1600dp") // the whole sheet in view
    fun thePremiumSheetShowsOnAConnectionTwelveHoursAfterTheFirstAndLeadsToThePurchasePage() {
        prefs.edit().putLong("first_connect_time", System.currentTimeMillis() - hours13).commit()
        val main = launchMain(ads = true).activity
        connectDeskPc(main)
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text(R.string.premium_headline))).fetchSemanticsNodes().isNotEmpty() }
        compose.mainClock.advanceTimeBy(1_000) // the sheet has slid up
        compose.onNodeWithText(text(R.string.premium_subscribe_now)).performClick()
        assertEquals("https://vendor.example/subscription", shadowOf(main).nextStartedActivity.dataString)
        compose.onNodeWithText(text(R.string.premium_maybe_later)).performClick()
        assertFalse(MoApplication.showPremiumFeatureDialog)
    }

    @Test
    fun thePremiumSheetSchedule() {
        fun connected(): Boolean {
            MoApplication.showPremiumFeatureDialog = false
            MoApplication.showConnectSuccessMsg(app)
            shadowOf(android.os.Looper.getMainLooper()).idle()
            return MoApplication.showPremiumFeatureDialog
        }
        assertFalse("the first connection only records its time", connected())
        assertFalse("within twelve hours of the first", connected())
        prefs.edit().putLong("first_connect_time", System.currentTimeMillis() - hours13).commit()
        assertTrue(connected())
        assertFalse("within twelve hours of the last showing", connected())
        prefs.edit().putLong("last_auto_show_premium_dialog_time", System.currentTimeMillis() - hours13).commit()
        MoApplication.showRateDialog = true
        assertFalse("while the rate dialog is up", connected())
        MoApplication.showRateDialog = false
        MoApplication.user.premiumExpirationDate = System.currentTimeMillis() + 3_600_000
        assertFalse("for a premium user", connected())
    }

    @Test
    fun theRateDialogShowsOnTheEleventhConnectionAndHighRatingsOpenTheStore() {
        prefs.edit().putInt("successful_connection_count", 10).commit()
        val main = launchMain(ads = false).activity
        connectDeskPc(main)
        compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("5 star")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("5 star").performClick()
        compose.onNodeWithText(text(R.string.ok)).performClick()
        assertEquals("market://details?id=com.zenrimex.cnportable", shadowOf(main).nextStartedActivity.dataString)
        assertTrue(prefs.getBoolean("rate_dialog_shown", false))
    }

    @Test
    fun theTenthConnectionAsksNoRating() {
        prefs.edit().putInt("successful_connection_count", 9).commit()
        connectDeskPc(launchMain(ads = false).activity)
        assertFalse(MoApplication.showRateDialog)
        assertEquals(10, prefs.getInt("successful_connection_count", 0))
    }

    @Test
    fun withNoAdTheBannerStaysEmptyAndTheInterstitialGivesWay() {
        val scenario = launchMain(ads = true)
        val main = scenario.activity
        connectDeskPc(main)
        compose.waitUntil(5_000) { main.findViewById<ViewGroup>(com.zenrimex.cnportable.R.id.native_outer_view) != null }
        assertEquals(0, main.findViewById<ViewGroup>(com.zenrimex.cnportable.R.id.native_outer_view)!!.childCount)

        // A projector vhost connection opens the projector after an interstitial; with none ready it opens at once.
        MoApplication.connectedVHost = RemoteVHost()
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        assertEquals(ProjectorActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun aRewardedAdThatIsNotReadyGrantsNothing() {
        launchMain(ads = false).use {
            compose.onNode(hasContentDescription(text(R.string.account_connections))).performClick()
            compose.onNodeWithText(text(R.string.watch_now)).performScrollTo().assertIsNotEnabled().performClick()
            assertNull(MoApplication.user.rewardPremiumExpiration)
        }

        // The cnportable ads manager offers no rewarded ads (0 minutes): the card is not offered.
        launchMain(ads = true)
        assertTrue(MoApplication.adsManager is AdsManager)
        compose.onNode(hasContentDescription(text(R.string.account_connections))).performClick()
        compose.waitForIdle()
        assertEquals(0, compose.onAllNodes(hasText(text(R.string.watch_ad_get_premium))).fetchSemanticsNodes().size)
    }
}
