package com.zenrimex.cnportable

import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenrimex.core.Config
import com.zenrimex.core.ui.main.ComMainActivity
import com.zenrimex.testing.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The first start: the splash asks for privacy consent before anything else runs. */
@RunWith(RobolectricTestRunner::class)
class RSplashActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<RSplashActivity>()

    private val app get() = shadowOf(ApplicationProvider.getApplicationContext<Application>())

    @After
    fun resetAds() {
        Config.adsManagerFactory = null
        Config.isSDKInitialized = false
    }

    @Test
    fun acceptingOpensTheMainScreenWithAdsAndTheNextStartSkipsTheDialog() {
        assertNull(Config.adsManagerFactory)
        compose.onNodeWithText("同意").performClick()
        assertEquals(ComMainActivity::class.java.name, app.nextStartedActivity.component?.className)
        assertTrue(compose.activity.isFinishing)
        waitUntil("the ads SDK is initialised") { Config.isSDKInitialized }

        ActivityScenario.launch(RSplashActivity::class.java).use { again ->
            assertEquals(ComMainActivity::class.java.name, app.nextStartedActivity.component?.className)
            assertEquals(Lifecycle.State.DESTROYED, again.state)
        }
    }

    @Test
    fun refusingLeavesTheAppAndAsksAgainNextTime() {
        compose.onNodeWithText("退出").performClick()
        assertTrue(compose.activity.isFinishing)
        assertNull(app.nextStartedActivity)
        assertNull(Config.adsManagerFactory)

        ActivityScenario.launch(RSplashActivity::class.java).use {
            assertNull(app.nextStartedActivity)
            compose.onAllNodesWithText("退出").assertCountEquals(2)
        }
    }
}
