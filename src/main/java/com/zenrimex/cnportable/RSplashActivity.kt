package com.zenrimex.cnportable

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ComposeView
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.zenrimex.cnportable.databinding.ActivityRsplashBinding
import com.zenrimex.core.Config
import com.zenrimex.core.ui.main.ComMainActivity
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme

/**
 * The launcher of the cnportable flavour: shows the splash layout, asks for privacy consent on the
 * first start, then sets up the ads SDK and opens ComMainActivity.
 */
class RSplashActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityRsplashBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.website.text = Config.pureDomain

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        if (prefs.getBoolean(KEY_PRIVACY_ACCEPTED, false)) {
            openMain()
            return
        }
        // The consent dialog is Compose; refusing (退出, back or a tap outside) leaves the app.
        addContentView(ComposeView(this).apply {
            setContent {
                PCRemoteAndroidTheme {
                    PrivacyDialog(
                        onDisagree = { finish() },
                        onAgree = {
                            prefs.edit { putBoolean(KEY_PRIVACY_ACCEPTED, true) }
                            openMain()
                        }
                    )
                }
            }
        }, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /**
     * The ads SDK is initialised only after consent; ComMainActivity then creates its ads manager
     * from the factory.
     */
    private fun openMain() {
        Config.adsManagerFactory = AdsManagerFactory(applicationContext) {
            Config.isSDKInitialized = true
        }
        startActivity(Intent(this, ComMainActivity::class.java))
        finish()
    }

    companion object {
        const val KEY_PRIVACY_ACCEPTED = "is_privacy_accepted"
    }
}
