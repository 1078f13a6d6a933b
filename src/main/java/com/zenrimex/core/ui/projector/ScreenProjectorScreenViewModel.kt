/*
 * Drives a screen-projection service from a Compose screen and exposes its state as Compose
 * properties. onCreate binds to ScreenProjectorService and loads the saved toggles and capture
 * ratio from default preferences. Once the service connects, a listener is attached to it.
 * Starting a projection runs in this order: playPause, then checkRequiredPermission copies the
 * toggles into the service and launches the screen-capture consent intent, then the launcher
 * callback stores the consent and starts the service, then the listener's onServiceStarted calls
 * startProjection. registerForActivityResult must run while the activity is being created, because
 * the Activity Result API rejects registration once the activity has started.
 */
package com.zenrimex.core.ui.projector

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.preference.PreferenceManager
import com.zenrimex.core.Config
import com.zenrimex.core.R
import java.lang.ref.WeakReference

class ScreenProjectorScreenViewModel : ViewModel() {
    /**
     * Held weakly so the view model does not keep the service object reachable. It is null until
     * the service connects and again after it disconnects.
     */
    internal var screenProjectorService: WeakReference<ScreenProjectorService>? = null

    private var screenCaptureResultLauncher: ActivityResultLauncher<Intent>? = null
    var audioCaptureResultLauncher: ActivityResultLauncher<String>? = null

    /**
     * resultCode and resultData carry the capture consent from the launcher callback to
     * onServiceStarted. resultCode is only ever assigned RESULT_OK.
     */
    private var resultCode = 0
    private var resultData: Intent? = null
    private var isServiceBound = false

    var snackBarMessage: String? by mutableStateOf(null)

    var isProjecting: Boolean by mutableStateOf(false)
    var showProgressBar: Boolean by mutableStateOf(false)
    var isScreenChecked: Boolean by mutableStateOf(true)
    var isLoopbackChecked: Boolean by mutableStateOf(true)
    var isMicChecked: Boolean by mutableStateOf(false)
    var showAudioPermissionDialog: Boolean by mutableStateOf(false)

    var defaultOrientation by mutableIntStateOf(0)
    /**
     * Scale factor passed to startProjection and set by chooseMediaProfile, for example 0.5 for
     * the "medium" profile.
     */
    private var screenRatio: Float = 1.0f

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // A safe cast: if the binder is not a LocalBinder, the weak reference wraps null and
            // every later call through it is skipped.
            val binder = service as? ScreenProjectorService.LocalBinder
            screenProjectorService = WeakReference(binder?.getService())
            isProjecting = screenProjectorService?.get()?.isProjecting ?: false
            screenProjectorService?.get()?.setProjectorStateListener(object :
                ScreenProjectorService.ProjectorStateListener {
                override fun onServiceStarted() {
                    // Only an orientation value of 1 passes true here, so the initial value of 0
                    // or any other value passes false.
                    screenProjectorService?.get()?.startProjection(
                        defaultOrientation == 1,
                        screenRatio,
                        resultCode,
                        resultData
                    )
                }

                // Failure only produces a snackbar message if the service is still reachable, but
                // the progress bar is hidden in both outcomes.
                override fun onStarted(isSuccess: Boolean) {
                    if (isSuccess)
                        isProjecting = true
                    else
                        screenProjectorService?.get()?.let {
                            snackBarMessage = it.getString(R.string.sharescreen_initfailed)
                        }

                    showProgressBar = false
                }

                override fun onStopped() {
                    isProjecting = false
                    showProgressBar = false
                }
            })
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // With the reference cleared, playPause does nothing until the service reconnects.
            // isServiceBound stays true, so onDestroy still unbinds.
            screenProjectorService = null
        }
    }

    private fun doBindService(context: Context) {
        context.bindService(
            Intent(context, ScreenProjectorService::class.java),
            serviceConnection,
            Context.BIND_AUTO_CREATE
        )
        // The flag is set whatever bindService returns.
        isServiceBound = true
    }

    private fun doUnbindService(context: Context) {
        // Unbinds whenever a bind was requested, whether or not the service has connected.
        if (isServiceBound) {
            context.unbindService(serviceConnection)
            isServiceBound = false
        }
    }

    fun onSnackBarShown() {
        snackBarMessage = null
    }

    fun registerForActivityResult(activity: ComponentActivity) {
        screenCaptureResultLauncher = activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            // Any result other than RESULT_OK only shows a message and keeps the previously stored
            // consent. On API 26 and later the service is started with startForegroundService, and
            // with startService on older versions.
            if (it.resultCode == Activity.RESULT_OK) {
                showProgressBar = true
                resultCode = it.resultCode
                resultData = it.data
                Intent(activity, ScreenProjectorService::class.java).also { intent ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.startForegroundService(intent)
                    } else {
                        activity.startService(intent)
                    }
                }

            } else {
                snackBarMessage = activity.getString(R.string.screen_capture_permission_request_failed)
            }
        }

        // The grant result is written to the same preference key that onCreate reads, so a denial
        // also switches off the saved microphone toggle.
        audioCaptureResultLauncher = activity.registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            isMicChecked = isGranted
            activity.run {
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("projector_enable_input_audio", isGranted).apply()
            }
            if (!isGranted) {
                snackBarMessage = activity.getString(R.string.microphone_permission_request_failed)
            }
        }

    }

    fun onCreate(activity: ComponentActivity) {
        doBindService(
            activity
        )

        PreferenceManager.getDefaultSharedPreferences(activity).also {
            val mediaProfile = it.getString("screenshare_effect_list_preference", "low") ?: "low"
            chooseMediaProfile(it, mediaProfile)
            isScreenChecked = it.getBoolean("projector_enable_screen", true)
            isLoopbackChecked = it.getBoolean("projector_enable_playback_audio", true)
            // The microphone toggle shows as on only if it was saved as on and the permission is
            // currently held. If the permission was revoked, the toggle shows off without changing
            // the stored preference.
            isMicChecked = it.getBoolean("projector_enable_input_audio", false) && checkRecordAudioPermission(activity)
        }
    }

    fun onDestroy(activity: ComponentActivity) {
        doUnbindService(activity)
    }

    //判断麦克风权限
    private fun checkRecordAudioPermission(activity: Activity): Boolean {
        return ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
    }

    //申请麦克风权限
    fun requestMicPermission(activity: Activity, prefs: SharedPreferences) {
        // There are three outcomes: the permission is already held, so the toggle is enabled and
        // saved; a rationale is needed, so the dialog flag is raised; otherwise the permission is
        // requested directly, and the result lands in the audio launcher.
        if (checkRecordAudioPermission(activity)) {
            // 已有记录权限
            isMicChecked = true
            prefs.edit().putBoolean("projector_enable_input_audio", true).apply()
            return
        }

        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
            // 显示说明对话框
            showAudioPermissionDialog = true
        } else {
            // 直接请求权限
            audioCaptureResultLauncher?.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    /**
     * 检查是否有所需要的权限，如果不满足条件，则弹窗请求权限。
     *
     * @return 返回 true 表示可以开始投影。
     */
    private fun checkRequiredPermission(
        activity: ComponentActivity,
    ): Boolean {
        // Returns false whenever the service is not connected.
        val service = screenProjectorService?.get() ?: return false

        service.apply {
            enableCaptureScreen = isScreenChecked
            // Playback audio capture is only enabled on Android 10 and later, even if the user
            // ticked it.
            enableCaptureAudioPlayback = isLoopbackChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            enableCaptureAudioInput = isMicChecked

            // When screen or playback capture is wanted and a projection manager exists, the
            // consent intent is launched and false is returned, so the start continues in the
            // launcher callback. True is returned for microphone-only capture, or when the manager
            // is null; in that case playPause starts the service directly and startProjection
            // receives whatever consent values are stored.
            if (enableCaptureAudioPlayback || enableCaptureScreen) {
                val mediaProjectionManager = this.mediaProjectionManager
                if (mediaProjectionManager != null) {
                    screenCaptureResultLauncher?.launch(
                        mediaProjectionManager.createScreenCaptureIntent()
                    )
                    return false
                }
            }

            return true
        }
    }

    fun playPause(activity: ComponentActivity) {
        // At least one source must be selected before anything is started or stopped.
        if (!isScreenChecked && !isLoopbackChecked && !isMicChecked) {
            snackBarMessage = activity.getString(R.string.projector_must_select_one)
        } else {
            screenProjectorService?.get()?.let {
                // Acts as a toggle. The progress bar shown here is cleared by onStopped or
                // onStarted.
                if (it.isProjecting) {
                    showProgressBar = true
                    it.stopProjection(true)
                } else {
                    if (checkRequiredPermission(activity)) {
                        showProgressBar = true
                        Intent(activity, ScreenProjectorService::class.java).also { intent ->
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                activity.startForegroundService(intent)
                            } else {
                                activity.startService(intent)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * An unrecognised level leaves screenRatio unchanged. "customize" reads the saved ratio,
     * defaulting to 1.0, only when Config.isPremium() is true; otherwise it uses 1.0.
     */
    fun chooseMediaProfile(prefs: SharedPreferences, level: String) {
        when (level) {
            "low" -> screenRatio = 0.25f
            "medium" -> screenRatio = 0.5f
            "high" -> screenRatio = 1.0f
            "customize" -> {
                screenRatio = if (Config.isPremium()) {
                    prefs.getFloat("screenshare_effect_imgratio", 1.0f)
                } else {
                    1.0f
                }
            }
        }
    }
}
