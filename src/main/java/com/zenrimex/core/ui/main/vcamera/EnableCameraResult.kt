/*
 * Adapts a Camera entry to enableCamera by passing its name, width and height unchanged.
 */
package com.zenrimex.core.ui.main.vcamera

import androidx.activity.ComponentActivity

fun ManageCameraViewModel.enableCameraResult(activity: ComponentActivity, camera: ManageCameraViewModel.Camera) {
    enableCamera(activity, camera.name, camera.width, camera.height)
}
