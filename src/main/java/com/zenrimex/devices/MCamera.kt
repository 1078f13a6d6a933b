/*
 * Keeps a three-byte command buffer whose first byte never changes. Before each sendCommand call,
 * the second byte is rewritten with a control code and the third with an argument. Every public
 * control method and sendInput follow that pattern on the same array, so each call overwrites the
 * bytes of the one before.
 */
package com.zenrimex.devices

class MCamera {
    private val data = byteArrayOf(0x21, 0, 0)

    fun pan(value: Byte) {
        data[1] = CONTROL_PAN
        data[2] = value
        sendCommand()
    }

    /**
     * The directional helpers always pass 1 or -1 as the argument, while pan, tilt and zoom accept
     * any signed byte.
     */
    fun panLeft() {
        data[1] = CONTROL_PAN
        data[2] = 1
        sendCommand()
    }

    fun panRight() {
        data[1] = CONTROL_PAN
        data[2] = -1
        sendCommand()
    }

    fun tilt(value: Byte) {
        data[1] = CONTROL_TILT
        data[2] = value
        sendCommand()
    }

    fun tiltUp() {
        data[1] = CONTROL_TILT
        data[2] = 1
        sendCommand()
    }

    fun tiltDown() {
        data[1] = CONTROL_TILT
        data[2] = -1
        sendCommand()
    }

    fun zoom(value: Byte) {
        data[1] = CONTROL_ZOOM
        data[2] = value
        sendCommand()
    }

    fun zoomIn() {
        data[1] = CONTROL_ZOOM
        data[2] = 1
        sendCommand()
    }

    fun zoomOut() {
        data[1] = CONTROL_ZOOM
        data[2] = -1
        sendCommand()
    }

    fun savePreset(id: Byte) {
        data[1] = CONTROL_SAVE_PRESET
        data[2] = id
        sendCommand()
    }

    fun loadPreset(id: Byte) {
        data[1] = CONTROL_LOAD_PRESET
        data[2] = id
        sendCommand()
    }

    /**
     * call, hangup and acceptCall set only the control byte, so the argument byte still holds
     * whatever the previous command left there.
     */
    fun call() {
        data[1] = CONTROL_CALL
        sendCommand()
    }

    fun hangup() {
        data[1] = CONTROL_HANGUP
        sendCommand()
    }

    fun acceptCall() {
        data[1] = CONTROL_ACCEPT_CALL
        sendCommand()
    }

    val deviceCount: Int
        get() {
            return -1
        }

    fun getDeviceFriendlyName(position: Int): String {
        return ""
    }

    fun setDesiredDevicePosition(position: Int): Boolean {
        return false
    }

    /**
     * Only keyType 0 is handled, and an action outside 0 to 2 sends nothing; action and value are
     * first cut to their low eight bits, so action 256 acts like 0, and value 300 becomes 44 while
     * 200 becomes -56.
     */
    fun sendInput(input: CameraInput) {
        if (input.keyType == 0) {
            // action selects the control: 0 pan, 1 tilt, 2 zoom
            when (input.action.toByte()) {
                0.toByte() -> {
                    data[1] = CONTROL_PAN
                    data[2] = input.value.toByte()
                    sendCommand()
                }
                1.toByte() -> {
                    data[1] = CONTROL_TILT
                    data[2] = input.value.toByte()
                    sendCommand()
                }
                2.toByte() -> {
                    data[1] = CONTROL_ZOOM
                    data[2] = input.value.toByte()
                    sendCommand()
                }
            }
        }
    }

    // Commands are not transmitted anywhere.
    private fun sendCommand() {

    }

    companion object {
        private const val GET_DEVICES_COUNT: Byte = 8
        private const val GET_DEVICE_FRIENDLY_NAME: Byte = 9
        private const val CONTROL_PAN: Byte = 0
        private const val CONTROL_TILT: Byte = 1
        private const val CONTROL_ZOOM: Byte = 2
        private const val CONTROL_SAVE_PRESET: Byte = 3
        private const val CONTROL_LOAD_PRESET: Byte = 4
        private const val CONTROL_CALL: Byte = 5
        private const val CONTROL_HANGUP: Byte = 6
        private const val CONTROL_ACCEPT_CALL: Byte = 7
        private const val CONTROL_SELECT_DEVICE: Byte = 10
    }
}
