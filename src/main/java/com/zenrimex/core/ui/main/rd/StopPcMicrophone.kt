/*
 * Stops any running PC microphone loopback, clears the reference, and marks streaming off.
 */
package com.zenrimex.core.ui.main.rd

import com.zenrimex.core.ui.main.DesktopViewModel

internal fun DesktopViewModel.stopPcMicrophone() {
    val pcMic = this.pcMicrophone
    if (pcMic != null) pcMic.stopLoopback()
    this.pcMicrophone = null
    this.isPCMicrophoneStreaming.value = (false)
}
