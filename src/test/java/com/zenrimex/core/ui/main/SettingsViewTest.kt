package com.zenrimex.core.ui.main

import android.content.pm.ActivityInfo
import android.os.Vibrator
import android.view.WindowManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.preference.PreferenceManager
import androidx.test.core.app.ActivityScenario
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.ui.components.MComponent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Settings, opened from the More tab: each choice is stored and read back where the app reads it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsViewTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComMainActivity>()

    private val activity get() = compose.activity
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(activity)

    private fun click(id: Int) = compose.onNodeWithText(activity.getString(id)).performScrollTo().performClick()

    private fun choose(item: Int, option: String) {
        click(item)
        compose.onNodeWithText(option).performClick()
    }

    @Before
    fun openSettings() {
        compose.onNode(hasContentDescription(activity.getString(R.string.account_connections))).performClick()
        compose.clickTopBarButton()
    }

    @After
    fun notPremium() {
        MoApplication.user.premiumExpirationDate = null
    }

    @Test
    fun theChoicesAreStoredAndTheMainScreenReadsThemOnItsNextStart() {
        click(R.string.keep_screen_on)
        choose(R.string.orientation, activity.getString(R.string.landscape))
        click(R.string.preferences_enablevibrate)
        click(R.string.settings_showhidden_title)
        choose(R.string.max_video_effect, "1080p")
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        assertEquals(true, prefs.getBoolean("show_hidden_pref", false))
        assertEquals("1080p", prefs.getString("remotedesktop_effect_list_preference", null))

        ActivityScenario.launch(ComMainActivity::class.java).use { scenario ->
            scenario.onActivity { next ->
                assertEquals(0, next.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, next.requestedOrientation)
                MComponent.keyVibrate()
                assertFalse(shadowOf(next.getSystemService(Vibrator::class.java)).isVibrating)
            }
        }
    }

    @Test
    fun theScreenShareQualityIsPremiumOnly() {
        choose(R.string.sharescreen_effect, activity.getString(R.string.high))
        assertNull(prefs.getString("screenshare_effect_list_preference", null))

        MoApplication.user.premiumExpirationDate = System.currentTimeMillis() + 3_600_000
        compose.onNodeWithText(activity.getString(R.string.high)).performClick()
        assertEquals("high", prefs.getString("screenshare_effect_list_preference", null))
    }

    @Test
    fun aThemeChoiceRecreatesTheScreenInThatTheme() {
        assertEquals(true, MoApplication.isDarkTheme)
        choose(R.string.theme, activity.getString(R.string.light))
        compose.waitForIdle()
        assertEquals(1, prefs.getInt("theme_preference", 2))
        assertEquals(false, MoApplication.isDarkTheme)
    }
}
