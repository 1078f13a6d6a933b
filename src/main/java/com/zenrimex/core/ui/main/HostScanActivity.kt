/*
 * Hosts the host-scanning Compose screen and ties its view model to the activity lifecycle. The
 * view model's result handling is registered in onCreate. Bluetooth events are listened to only
 * between onStart and onStop, and leaving the foreground stops all scanning before the listeners
 * are removed.
 */
package com.zenrimex.core.ui.main

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme

class HostScanActivity : ComponentActivity() {
    private val viewModel: HostScanViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.registerForActivityResult(this)


        setContent {
            PCRemoteAndroidTheme {
                Surface(
                    modifier = Modifier
                        .fillMaxSize()
                ) {
                    // The trailing lambda lets the route close this screen by finishing the
                    // activity.
                    HostScanRoute(
                        viewModel
                    ) { finish() }
                }
            }
        }
    }

    override fun onStart() {
        viewModel.registerBluetoothEvents(this)
        super.onStart()
    }

    override fun onStop() {
        viewModel.stopAllScanning(this)
        viewModel.unregisterBluetoothEvents(this)
        super.onStop()
    }
}
