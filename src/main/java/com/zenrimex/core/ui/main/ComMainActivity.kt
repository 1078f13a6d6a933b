/*
 * Hosts the Compose UI and a small volume overlay panel on top of it. onCreate applies the stored
 * preferences, registers the photo uploader and sets the content, which is ZenrimexApp plus a
 * panel that is shown or hidden by the showSoundDialog state. It then restores the saved tokens
 * and, when no HTTP calls are in progress, fetches the user profile in the background. Volume key
 * presses go through showSoundView and mcSound, which show the panel for two seconds through a
 * cancellable timer job. onResume either forwards to ProjectorActivity or auto-connects to the
 * last local host.
 */
package com.zenrimex.core.ui.main

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.preference.PreferenceManager
import com.zenrimex.core.Config
import com.zenrimex.core.MoApplication
import com.zenrimex.core.data.model.LocalHost
import com.zenrimex.core.ui.components.MCRatioView
import com.zenrimex.core.ui.components.MCSound
import com.zenrimex.core.ui.components.MComponent
import com.zenrimex.core.ui.projector.ProjectorActivity
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme
import com.zenrimex.core.ui.theme.techGlassPanel
import com.zenrimex.utilities.logoutUser
import com.zenrimex.utilities.setHostBeenRemovedError
import com.zenrimex.utilities.setTokenExpiredError
import com.zenrimex.utilities.setUserBeenRemovedError
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ComMainActivity : ComponentActivity() {
    /**
     * registerForActivityResult is called on this in onCreate, because the Activity Result API
     * only accepts registration before the activity reaches STARTED.
     */
    val photoUploader = PhotoUploader()
    
    /**
     * Compose state: the AnimatedVisibility in setContent recomposes whenever showSoundView or the
     * tap-to-dismiss handler changes this.
     */
    private var showSoundDialog by mutableStateOf(false)
    /**
     * The lambda handed to MCSound opens the panel through showSoundView whenever MCSound invokes
     * it.
     */
    private val mcSound = MCSound { showSoundView() }
    /**
     * Holds only mcSound and is passed to MCRatioView as the components to draw.
     */
    private val soundComponents = mutableStateListOf<MComponent>(mcSound)
    /**
     * The pending show-then-hide timer, kept so that a new key press or a dismiss can cancel it.
     */
    private var hideSoundViewJob: Job? = null
    /**
     * No dispatcher is given, so children default to Dispatchers.Default unless they name one.
     * SupervisorJob keeps one failing child from cancelling the others. The scope is cancelled in
     * onDestroy.
     */
    private val activityScope = CoroutineScope(SupervisorJob())

    override fun onCreate(savedInstanceState: Bundle?) {
        window.decorView
        super.onCreate(savedInstanceState)

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Vibration defaults to on when the preference was never set.
        MComponent.setVibrator(this, prefs.getBoolean("key_vibrate", true))

        if (prefs.getBoolean("keep_screen_on", true)) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }

        // A null value falls back to "unspecified". Any other unknown string matches no branch and
        // leaves the orientation as it was.
        when (prefs.getString("screen_orientation", "unspecified") ?: "unspecified") {
            "unspecified" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
            "portrait"    -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "landscape"   -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

        mcSound.apply { mx = 0f; my = 0f; mWidth = 1f; mHeight = 1f }

        // The ads manager is only set up when a factory is configured. The work runs on IO inside
        // activityScope, so it stops if the activity is destroyed.
        Config.adsManagerFactory?.let { factory ->
            activityScope.launch(Dispatchers.IO) {
                initAdsManager(factory, this@ComMainActivity)
            }
        }

        photoUploader.registerForActivityResult(this)

        setContent {
            PCRemoteAndroidTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color    = MaterialTheme.colorScheme.background
                ) {
                    ZenrimexApp()

                    AnimatedVisibility(
                        visible = showSoundDialog,
                        enter = fadeIn(tween(200)) + scaleIn(
                            initialScale = 0.85f,
                            animationSpec = tween(250, easing = FastOutSlowInEasing)
                        ),
                        exit = fadeOut(tween(200)) + scaleOut(
                            targetScale = 0.85f,
                            animationSpec = tween(200, easing = FastOutSlowInEasing)
                        )
                    ) {
                        val interactionSource = remember { MutableInteractionSource() }
                        // Keyed on the activity, so the same lambda instance survives
                        // recompositions. It cancels the auto-hide timer so that a stale job does
                        // not keep running after a manual dismiss.
                        val onDismiss = remember(this@ComMainActivity) {
                            {
                                hideSoundViewJob?.cancel()
                                showSoundDialog = false
                            }
                        }

                        // The full-screen box catches taps around the panel and dismisses it.
                        // indication = null means no ripple is drawn.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .clickable(
                                    interactionSource = interactionSource,
                                    indication = null,
                                    onClick = onDismiss
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            // Remembered per activity and passed to pointerInput with the key
                            // Unit, so recomposition does not restart the gesture loop.
                            val pointerHandler = remember(this@ComMainActivity) { PointerLoopHandler(this@ComMainActivity) }

                            MCRatioView(
                                modifier = Modifier
                                    .size(220.dp, 180.dp)
                                    .shadow(
                                        elevation = 24.dp,
                                        shape = RoundedCornerShape(28.dp),
                                        ambientColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.1f),
                                        spotColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
                                    )
                                    .techGlassPanel(
                                        cornerRadius = 28.dp,
                                        highlightAlpha = 0.15f,
                                        fillAlpha = 0.72f,
                                        borderAlpha = 0.08f
                                    )
                                    .pointerInput(Unit, pointerHandler),
                                components = soundComponents
                            )
                        }
                    }
                }
            }
        }

        // Restore auth state
        MoApplication.user.restoreTokens(this)
        MoApplication.user.restoreHostTokens(this)
        // The profile is fetched only when the HTTP client reports no existing calls. The running
        // flag is set before the launch and is cleared after the try/catch, so an IOException
        // still clears it. This scope is separate from activityScope and is not cancelled in
        // onDestroy.
        if (!MoApplication.httpClient.isCallsExist()) {
            MoApplication.isGetUserProfileRunning = true
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    Log.e("ds", "getUserProfile")
                    MoApplication.httpClient.getUserProfile(this@ComMainActivity)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                MoApplication.isGetUserProfileRunning = false
            }
        }
    }

    override fun onDestroy() {
        // Stops the ads initialisation if it is still running.
        activityScope.cancel()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // When connected to a vhost, ProjectorActivity is started after the interstitial ad step.
        // NEW_TASK together with CLEAR_TASK replaces the whole task, this activity included. The
        // return skips the auto-connect below.
        if (MoApplication.isConnectedToVhost) {
            tryLaunchFunctionAfterInterstitialAds(this@ComMainActivity) {
                Intent(this@ComMainActivity, ProjectorActivity::class.java)
                    .apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK }
                    .also { startActivity(it) }
            }
            return
        }

        val connected = MoApplication.connectedHost
        // A host that is already connected and authenticated needs nothing more.
        if (connected != null && connected.isAuthenticated) return

        // Auto-connect only runs when no connection attempt is already in progress and the
        // preference is on (it defaults to on). If fromPreference returns null, no connection is
        // attempted.
        if (MoApplication.connectingHost == null) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this@ComMainActivity)
            if (prefs.getBoolean("auto_connect_last", true)) {
                LocalHost.fromPreference(prefs)?.let { host ->
                    MoApplication.connectLocalHost(host, { }, this@ComMainActivity)
                }
            }
        }
    }

    /**
     * HttpClient.logout calls this on the main thread once the server has answered; the stored
     * tokens and the profile are cleared.
     */
    suspend fun logoutOnMain() = logoutUser(this)

    /**
     * HttpClient.getUserProfile calls these when the backend answers user_not_found,
     * token_expired / invalid_user_token or host_not_found; each one shows as the profile error.
     */
    suspend fun handleUserNotFound() = setUserBeenRemovedError(this)

    suspend fun handleTokenError() = setTokenExpiredError(this)

    suspend fun handleHostNotFound() = setHostBeenRemovedError(this)

    fun toggleSystemBars(isShow: Boolean) {
        val ctrl = WindowCompat.getInsetsController(window, window.decorView)
        // With this behaviour, hidden bars reappear only briefly after a swipe from the screen
        // edge.
        ctrl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (isShow) ctrl.show(WindowInsetsCompat.Type.systemBars())
        else        ctrl.hide(WindowInsetsCompat.Type.systemBars())
    }

    fun showSoundView() {
        hideSoundViewJob?.cancel()
        // Each call cancels the previous timer and starts a fresh two-second window, so repeated
        // presses keep the panel open. For example, presses at 0 s and 1.5 s hide it at 3.5 s.
        // Dispatchers.Main is used because the job writes Compose state.
        hideSoundViewJob = CoroutineScope(Dispatchers.Main).launch {
            showSoundDialog = true
            delay(2000)
            showSoundDialog = false
        }
    }

    /**
     * Both volume keys return true, which consumes them so the default volume handling does not
     * run. Every other key goes to super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_VOLUME_UP -> {
            showSoundView()
            mcSound.increaseSound()
            true
        }
        KeyEvent.KEYCODE_VOLUME_DOWN -> {
            showSoundView()
            mcSound.decreaseSound()
            true
        }
        else -> super.onKeyDown(keyCode, event)
    }
}
