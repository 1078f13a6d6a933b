/*
 * Full-screen Compose host for DataCableScreen, themed and backed by a DataCableViewModel,
 * finishing itself when the screen asks to go back. Its companion builds an ftp address from the
 * device's local IP and the EXTERNAL_STORAGE environment path, then asks the PC side to open it.
 */
package com.zenrimex.core.ui.main

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier

import com.zenrimex.core.MoApplication
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme

class DataCableActivity : ComponentActivity() {

    private val viewModel: DataCableViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel.registerForActivityResult(this)

        setContent {
            PCRemoteAndroidTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    DataCableScreen(viewModel = viewModel, onNavBack = { finish() })
                }
            }
        }
    }

    companion object {
        internal fun sendOpenURLCommand() {
            // Does nothing when no udp link exists.
            val udp = MoApplication.udp ?: return
            val cmdData = "ftp://${udp.getValidLocalIpAddress()}:28456${System.getenv("EXTERNAL_STORAGE")}"
            MoApplication.openOnPC(cmdData)
        }
    }
}
