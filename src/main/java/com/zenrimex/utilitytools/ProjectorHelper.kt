/*
 * Drives a ScreenProjectorService from an activity: it gets the record-audio permission, binds the
 * service, and on connection copies the three capture flags into it, registers a state listener
 * and starts it as a service. When the service reports it has started, projection begins with
 * whatever resultCode and resultData hold at that moment. The Compose state fields expose
 * progress, string-resource messages and the rationale prompt to the UI. init must run first,
 * because binding, permission checks and stopping all go through the weak context and the launcher
 * it sets up.
 */
package com.zenrimex.utilitytools

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.zenrimex.core.R
import com.zenrimex.core.ui.projector.ScreenProjectorService
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ProjectorHelper {
    var screenProjectorService: ScreenProjectorService? = null
    /**
     * Until init runs, get() returns null, so every context-dependent step quietly returns and
     * does nothing.
     */
    var contextWeakReference = WeakReference<Context>(null)

    var showProgressBar by mutableStateOf(false)
    /**
     * Holds a string resource id for the UI to show; 0 is the initial value, before any message is
     * set.
     */
    var errMessage by mutableIntStateOf(0)

    /**
     * Records that bindService was called, so doUnbindService calls unbindService at most once per
     * bind.
     */
    private var isServiceBind = false

    /**
     * Read only when the service reports onServiceStarted, so they must be assigned before that
     * callback fires.
     */
    internal var resultCode = 0
    internal var resultData: Intent? = null

    /**
     * Copied into the service only once, on connection; changing them afterwards does not reach a
     * connected service.
     */
    var enableCaptureScreen = true
    var enableCaptureAudioPlayback = true
    var enableCaptureAudioInput = false

    private fun doBindService() {
        val context = contextWeakReference.get() ?: return

        val binderIntent = Intent(context, ScreenProjectorService::class.java)
        context.bindService(binderIntent, serviceConnection, Context.BIND_AUTO_CREATE)
        isServiceBind = true
    }

    internal fun doUnbindService() {
        Log.e("ds", "doUnbindService")
        if (isServiceBind) {
            isServiceBind = false
            Log.e("ds", "doUnbindService Detach our existing connection")
            // If the context is already gone, the flag is still cleared but unbindService is never
            // called.
            contextWeakReference.get()?.unbindService(serviceConnection)
        }
    }

    var showPermissionDialog by mutableStateOf(false)
    var audioCaptureResultLauncher: ActivityResultLauncher<String>? = null

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val context = contextWeakReference.get() ?: return

            // A binder of any other type leaves screenProjectorService null and nothing is
            // started.
            val binder = service as? ScreenProjectorService.LocalBinder
            screenProjectorService = binder?.let {
                it.getService()?.apply {
                    setProjectorStateListener(object : ScreenProjectorService.ProjectorStateListener {
                        override fun onStarted(isSuccess: Boolean) {
                            // The UI state is written from the main dispatcher, whatever thread
                            // the service calls back on.
                            CoroutineScope(Dispatchers.Main).launch {
                                showProgressBar = false
                                if (isSuccess) {
                                    errMessage = R.string.launch_local_microphone_success
                                } else {
                                    errMessage = R.string.sharescreen_initfailed
                                }
                            }
                        }

                        // Unbinds right away and then clears the reference on the main thread, so
                        // after a stop the next switch_ call binds again.
                        override fun onStopped() {
                            doUnbindService()
                            CoroutineScope(Dispatchers.Main).launch {
                                showProgressBar = false
                                screenProjectorService = null
                                errMessage = R.string.local_microphone_closed
                            }
                        }

                        override fun onServiceStarted() {
                            startProjection(
                                false,
                                1f,
                                this@ProjectorHelper.resultCode,
                                this@ProjectorHelper.resultData
                            )
                        }
                    })

                    enableCaptureScreen = this@ProjectorHelper.enableCaptureScreen
                    enableCaptureAudioPlayback = this@ProjectorHelper.enableCaptureAudioPlayback
                    enableCaptureAudioInput = this@ProjectorHelper.enableCaptureAudioInput

                    // Starting the bound service as well keeps it running after unbinding until
                    // stopService is called; from Android O a foreground start is needed.
                    Intent(context, ScreenProjectorService::class.java).apply {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(this)
                        } else {
                            context.startService(this)
                        }
                    }
                }
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Only the reference is dropped; isServiceBind stays set, so a later doUnbindService
            // still calls unbindService.
            screenProjectorService = null
        }
    }

    fun init(activity: ComponentActivity) {
        contextWeakReference = WeakReference(activity)

        // registerForActivityResult has to be called before the activity reaches STARTED, so init
        // belongs in onCreate.
        audioCaptureResultLauncher = activity.registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { result: Boolean ->
            if (result) {
                doBindService()
            } else {
                errMessage = R.string.microphone_permission_request_failed
            }
        }
    }


    /**
     * Works as a toggle: with no service it stores the flags and binds once permission is held; a
     * projecting service is asked to stop; an idle one is unbound and stopped.
     */
    fun switch_(
        enableScreen: Boolean,
        enableAudioPlayback: Boolean,
        enableAudioInput: Boolean
    ) {
        val projectorService = screenProjectorService
        if (projectorService == null) {
            enableCaptureScreen = enableScreen
            enableCaptureAudioPlayback = enableAudioPlayback
            enableCaptureAudioInput = enableAudioInput

            // When permission is missing, nothing is bound here; binding happens later in the
            // launcher callback, or not at all if the rationale dialog is shown instead.
            if (checkRecordAudioPermission()) {
                doBindService()
            }
        } else if (projectorService.isProjecting) {
            projectorService.stopProjection(true)
        } else {
            doUnbindService()
            screenProjectorService = null
            contextWeakReference.get()?.let {
                it.stopService(Intent(it, ScreenProjectorService::class.java))
            }
        }
    }

    fun destroy() {
        // Stops an active projection, which unbinds once it reports stopped; an idle service is
        // unbound and stopped here, as switch_ does.
        val projectorService = screenProjectorService
        if (projectorService?.isProjecting == true) {
            projectorService.stopProjection(true)
        } else if (projectorService != null) {
            doUnbindService()
            screenProjectorService = null
            contextWeakReference.get()?.let {
                it.stopService(Intent(it, ScreenProjectorService::class.java))
            }
        }
    }

    /**
     * Returns true only when RECORD_AUDIO is already granted; it also returns false when the
     * context is not a ComponentActivity.
     */
    private fun checkRecordAudioPermission(): Boolean {
        val activity = contextWeakReference.get() as? ComponentActivity ?: return false
        val result = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.RECORD_AUDIO
                )
            ) {
                // Only raises the flag; the UI must show the rationale and then request the
                // permission itself.
                showPermissionDialog = true
            } else {
                // Does nothing if init was never called, because the launcher is still null.
                audioCaptureResultLauncher?.launch(Manifest.permission.RECORD_AUDIO)
            }
            return false
        } else {
            return true
        }
    }
}
