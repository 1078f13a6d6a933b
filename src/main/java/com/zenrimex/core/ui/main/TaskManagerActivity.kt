/*
 * Hosts the task-manager screen in a Compose activity and defines the process record and the
 * one-character command and reply codes that the view model uses when talking to the PC over TCP;
 * the screen gets a callback that closes the activity.
 */
package com.zenrimex.core.ui.main

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme

class TaskManagerActivity : ComponentActivity() {
    class ProcessInfo {
        internal var id: Int = 0
        internal var name: String = ""
        internal var description: String = ""
        internal var privateWorkingSet: Long = 0
        internal var percentProcessorTime: Long = 0

        constructor()

        /**
         * Copy constructor: duplicates all five fields into a new record, so changing the copy
         * leaves the source untouched.
         */
        constructor(processInfo: ProcessInfo) {
            this.id = processInfo.id
            this.name = processInfo.name
            this.description = processInfo.description
            this.privateWorkingSet = processInfo.privateWorkingSet
            this.percentProcessorTime = processInfo.percentProcessorTime
        }
    }

    companion object {
        const val CMD_GET_ALLPROCESS: Char = 0.toChar()
        const val CMD_END_TASK: Char = 1.toChar()

        const val ACK_OK: Char = 0.toChar()
        const val ACK_FAILED: Char = 1.toChar()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            PCRemoteAndroidTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // The lambda finishes this activity when the screen invokes it.
                    TasksScreen { finish() }
                }
            }
        }
    }
}
