/*
 * Entry screen for the projection features. On creation it either hands off to
 * VideoProjectorActivity when a projection is already running, or wires permission launchers from
 * two view models and renders ProjectorScreen with them. The companion object holds byte and short
 * message codes, grouped by the direction of traffic between device and PC.
 */
package com.zenrimex.core.ui.projector

import android.Manifest
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.zenrimex.core.ui.main.VideoProjectorActivity
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme
import com.zenrimex.utilities.MFile

class ProjectorActivity : ComponentActivity() {
    private val screenProjectorViewModel: ScreenProjectorScreenViewModel by viewModels()
    private val projectorViewModel: ProjectorScreenViewModel by viewModels()

    /**
     * Codes repeat across groups, so a value only has meaning together with its group:
     * MC_REQUEST_VIDEOPROJECT, PROJECTORACK_FILEEXIST and PROJECTOR_IMAGE_SHOW are all 0. Within
     * each group every value is distinct.
     */
    companion object {
        //device -> PC
        const val MC_REQUEST_VIDEOPROJECT: Byte = 0
        const val MC_REQUEST_PICPROJECT: Byte = 1
        const val MC_REQUEST_SCREEN_PROJECT: Byte = 2
        const val MC_REQUEST_QUIT: Byte = 3

        //blackboard
        const val MC_REQUEST_BLACKBOARD: Byte = 4

        //microphone
        const val MC_REQUEST_MICROPHONE: Byte = 5


        //PC -> device
        const val MDC_VIDEO_STREAM: Short = 1
        const val MDC_QUIT: Short = 2
        const val MDC_SHOW_PIC: Short = 3

        const val MDC_AUDIO_STREAM: Short = 4
        const val MDC_APPLY_AUDIO_STREAM: Short = 5
        const val MDC_AUDIO_STREAM_DATA: Short = 6

        //projected device -> pc
        const val PROJECTORACK_FILEEXIST: Byte = 0
        const val PROJECTORACK_FILENOTFOUND: Byte = 1
        const val PROJECTORACK_PTS: Byte = 2
        const val PROJECTORACK_DURATION: Byte = 3
        const val PROJECTORACK_SESSIONFINISHED: Byte = 4

        //video, keyframe
        const val PROJECTOR_IMAGE_SHOW: Byte = 0
        const val PROJECTOR_IMAGE_FORCESHOW: Byte = 1
        const val PROJECTOR_IMAGE_SAVEPIC: Byte = 2

        //functions: video, image, paint, audio
        const val MDC_FUNCTIONS: Short = 0
        const val MDC_FUNCTIONS_VIDEO: Byte = 1
        const val MDC_FUNCTIONS_IMAGE: Byte = 0
        const val MDC_FUNCTIONS_PAINT: Byte = 2
        const val MDC_FUNCTIONS_AUDIO: Byte = 3
        const val MDC_FUNCTIONS_VIDEO_STREAM: Byte = 4
        const val MDC_FUNCTIONS_AUDIO_STREAM: Byte = 5
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The early return gives a running projection no second screen, because no launchers are
        // registered and no content is set before finish.
        if (VideoProjectorService.isProjecting) {
            val intent = Intent(this, VideoProjectorActivity::class.java)
            startActivity(intent)
            finish()
            return
        }
        // Launchers are registered here in onCreate because the Activity Result API requires
        // registration before the activity reaches STARTED.
        screenProjectorViewModel.registerForActivityResult(this)
        // The storage launchers of projectorViewModel are registered only when this check passes.
        // Otherwise they stay null, and its safe-call launches send no request.
        if (MFile.hasPermission(
                this,
                Manifest.permission.MANAGE_EXTERNAL_STORAGE
            )
        ) {
            projectorViewModel.registerForActivityResult(this)
            projectorViewModel.isReadExternalStorageGranted(this)
        }
        setContent {
            PCRemoteAndroidTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // onNavBack closes this activity, so leaving the screen also ends the
                    // activity.
                    ProjectorScreen(
                        screenProjectorViewModel,
                        projectorViewModel,
                        onNavBack = { finish() }
                    )
                }
            }
        }
    }
}
