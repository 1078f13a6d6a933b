/*
 * Backs a screen that turns the phone's camera into a virtual camera for a connected peer. It
 * keeps a name, resolution, lens and orientation, saves them in default shared preferences, and
 * talks to the host through the peer connection's sendToMBusChannel. requestCameraPermission leads
 * to enableCamera, either directly or after the runtime permission result, and enableCamera sends
 * a JSON add request. The host answers through onMessage, and an enabled reply starts the local
 * H.264 camera service with the current settings. onCreate must run first, because it creates the
 * service manager, subscribes to data-channel events and asks the host for its current camera;
 * onDestroy undoes the subscription and the binding.
 */
package com.zenrimex.core.ui.main.vcamera

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.util.Log
import android.util.Size
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.lifecycle.ViewModel
import androidx.preference.PreferenceManager
import com.zenrimex.core.Config
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.camera.CameraH264ServiceManager
import com.zenrimex.network.PeerConnectionClient
import com.zenrimex.utilities.ByteArrayEx
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.nio.ByteBuffer

/**
 * Camera state and the busy flags are StateFlows, so onMessage and the IO-dispatched enableCamera
 * can write them from other threads; the dialog flags are Compose state that the UI reads
 * directly.
 */
class ManageCameraViewModel : ViewModel(), PeerConnectionClient.DataChannelEvent {
    companion object {
        private const val TAG = "CameraH264ServiceExample"
        /**
         * TIRAMISU is API 33, where posting notifications became a runtime permission, so only
         * from that level on is POST_NOTIFICATIONS asked for along with CAMERA.
         */
        private val REQUIRED_PERMISSIONS: Array<String> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arrayOf(
                    android.Manifest.permission.CAMERA,
                    android.Manifest.permission.POST_NOTIFICATIONS
                )
            } else {
                arrayOf(
                    android.Manifest.permission.CAMERA
                )
            }

        // Persisted preference keys
        private const val PREF_VCAMERA_WIDTH = "vcamera_width"
        private const val PREF_VCAMERA_HEIGHT = "vcamera_height"
        private const val PREF_VCAMERA_NAME = "vcamera_name"
        private const val PREF_VCAMERA_LENS_FACING = "vcamera_lens_facing"
        private const val PREF_VCAMERA_PORTRAIT = "vcamera_portrait"
    }

    /**
     * handle 0u means the host has assigned no camera; width and height are always held in
     * landscape order, and portrait swapping happens only where values are shown or sent.
     */
    data class Camera @OptIn(ExperimentalUnsignedTypes::class) constructor(
        val handle: ULong,
        val name: String,
        val width: Int,
        val height: Int,
        val isEnabled: Boolean = false
    )

    /**
     * width and height stay in landscape order even in portrait; only the label shows the rotated
     * size.
     */
    data class ResolutionOption @OptIn(ExperimentalUnsignedTypes::class) constructor(
        val label: String,
        val width: Int,
        val height: Int,
        val enabled: Boolean = true
    )

    /**
     * id holds a CameraCharacteristics.LENS_FACING value, which setLensFacing saves and hands to
     * the service.
     */
    data class LensOption(val id: Int, val label: String)

    /**
     * Starts as an empty placeholder until initializeCameraWithDeviceInfo fills in the saved name
     * and size and a host reply fills in the handle.
     */
    private val _camera = MutableStateFlow(Camera(0u, "", 0, 0))
    val camera = _camera.asStateFlow()

    // One-time UI events
    private val _snackbar = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 1)
    /**
     * With replay 0, a message emitted while nothing collects is dropped; the one extra buffer
     * slot lets an emit finish without suspending while a slow collector is still busy.
     */
    val snackbar = _snackbar.asSharedFlow()

    // Dialog state
    var isEditingName by mutableStateOf(false)
        private set

    var isEditingResolution by mutableStateOf(false)
        private set

    /**
     * Set by showEditDialog; hideEditDialog clears it together with both editing flags so that
     * reopening the dialog starts in its non-editing state.
     */
    var showEditDialog by mutableStateOf(false)
        private set

    /**
     * Set true by requestCameraPermission and cleared by a blank name or unsupported size in
     * enableCamera, a denied permission, the host's enabled, disabled or failed replies, or a lost
     * connection.
     */
    private val _isEnabling = MutableStateFlow(false)
    val isEnabling = _isEnabling.asStateFlow()

    /**
     * Set by disableCamera and cleared only when the host confirms the disable or the peer
     * disconnects.
     */
    private val _isDisabling = MutableStateFlow(false)
    val isDisabling = _isDisabling.asStateFlow()

    // --- Portrait/landscape support ---
    private val _isPortrait = MutableStateFlow(false)
    /**
     * Defaults to false here, but initializeCameraWithDeviceInfo replaces it with the saved value,
     * which defaults to true.
     */
    val isPortrait = _isPortrait.asStateFlow()

    // --- Lens facing support ---
    private val _selectedLensFacing = MutableStateFlow(CameraCharacteristics.LENS_FACING_BACK)
    /**
     * Changing it while the camera is enabled also switches the running service; otherwise the
     * value is used only at the next startCameraService.
     */
    val selectedLensFacing = _selectedLensFacing.asStateFlow()

    fun getAvailableLensOptions(context: Context): List<LensOption> {
        val mgr = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // A LinkedHashSet removes duplicates and keeps first-seen order, so two back cameras and
        // one front camera give the list Back, Front.
        val facings = LinkedHashSet<Int>()
        try {
            for (id in mgr.cameraIdList) {
                val ch = mgr.getCameraCharacteristics(id)
                ch.get(CameraCharacteristics.LENS_FACING)?.let { facings.add(it) }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to enumerate lenses: ${t.message}")
        }
        // If enumeration throws or finds no facing values, the list still offers Back, so the
        // picker is never empty.
        if (facings.isEmpty()) facings.add(CameraCharacteristics.LENS_FACING_BACK)
        return facings.map { f -> LensOption(f, labelOf(context, f)) }
    }

    /**
     * Facing values outside the three known constants get a generic label with the number
     * appended.
     */
    private fun labelOf(context: Context, facing: Int): String {
        return when (facing) {
            CameraCharacteristics.LENS_FACING_FRONT -> context.getString(R.string.camera_lens_front)
            CameraCharacteristics.LENS_FACING_BACK -> context.getString(R.string.camera_lens_back)
            CameraCharacteristics.LENS_FACING_EXTERNAL -> context.getString(R.string.camera_lens_external)
            else -> "Camera $facing"
        }
    }

    // Resolution presets built with capability checks
    @OptIn(ExperimentalUnsignedTypes::class)
    fun getResolutionOptions(context: Context): List<ResolutionOption> {
        // Free users still see every supported preset, but only VGA is enabled.
        val isFull = Config.isPremium
        data class ResMeta(
            val w: Int,
            val h: Int,
            val title: String,
            val aspectLandscape: String
        )

        // Listed from smallest to largest with landscape dimensions; the order is the order of the
        // options shown, and initializeCameraWithDeviceInfo picks the first enabled one.
        val metas = listOf(
            ResMeta(640, 480, "VGA", "4:3"),
            ResMeta(1280, 720, "HD, 720p", "16:9"),
            ResMeta(1920, 1080, "Full HD, 1080p", "16:9"),
            ResMeta(2560, 1440, "QHD, 1440p", "16:9"),
            ResMeta(3840, 2160, "4K, 2160p", "16:9"),
        )

        // Query supported sizes from platform
        val cameraSupported = queryCameraSupportedSizes(context)
        val encoderSupported = queryEncoderSupportedSizes()
        // Camera and encoder sizes are intersected when both are known, and either one is used
        // alone when the other is empty. For example, camera {640×480, 1280×720, 1920×1080} and
        // encoder {640×480, 1280×720} leave only VGA and 720p; if both are empty, nothing passes
        // and only the VGA fallback below remains.
        val supported = when {
            cameraSupported.isEmpty() -> {
                if (encoderSupported.isEmpty()) emptySet() else encoderSupported
            }

            encoderSupported.isEmpty() -> cameraSupported
            else -> cameraSupported.intersect(encoderSupported)
        }

        val portrait = isPortrait.value

        val options = metas
            .filter { m -> supported.contains(m.w to m.h) }
            .map { m ->
                val enabledItem = isFull || (m.w == 640 && m.h == 480)
                // In portrait only the label flips. The 1280×720 preset reads "720 × 1280 (HD,
                // 720p, 9:16)" while its width and height stay 1280 and 720.
                val w = if (portrait) m.h else m.w
                val h = if (portrait) m.w else m.h
                val ar = if (portrait) m.aspectLandscape.flipped() else m.aspectLandscape
                ResolutionOption(
                    label = "${w} × ${h} (${m.title}, ${ar})",
                    width = m.w,
                    height = m.h,
                    enabled = enabledItem
                )
            }
            .toMutableList()

        // Ensure VGA is present as a free baseline
        if (options.none { it.width == 640 && it.height == 480 }) {
            // VGA is inserted at index 0 and always enabled, so every result has at least one
            // selectable entry, even when no platform size could be read.
            options.add(
                0,
                ResolutionOption(
                    label = "${if (portrait) 480 else 640} × ${if (portrait) 640 else 480} (VGA, ${if (portrait) "3:4" else "4:3"})",
                    width = 640,
                    height = 480,
                    enabled = true
                )
            )
        }
        return options
    }

    /**
     * Only the two ratios used by the presets are flipped; any other text comes back unchanged.
     */
    private fun String.flipped(): String = when (this) {
        "4:3" -> "3:4"
        "16:9" -> "9:16"
        else -> this
    }

    @Volatile
    private var cachedCameraSizes: Set<Pair<Int, Int>>? = null
    @Volatile
    private var cachedEncoderSupported: Set<Pair<Int, Int>>? = null

    private fun queryCameraSupportedSizes(context: Context): Set<Pair<Int, Int>> {
        cachedCameraSizes?.let { return it }
        val sizes = mutableSetOf<Pair<Int, Int>>()
        try {
            // Sizes come from one camera only, the first back-facing one or else the first listed,
            // whatever lens is selected in the ViewModel.
            val mgr = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // Prefer back camera; fallback to first
            val backId = mgr.cameraIdList.firstOrNull { id ->
                val ch = mgr.getCameraCharacteristics(id)
                val facing = ch.get(CameraCharacteristics.LENS_FACING)
                facing == CameraCharacteristics.LENS_FACING_BACK
            } ?: mgr.cameraIdList.firstOrNull()

            if (backId != null) {
                val ch = mgr.getCameraCharacteristics(backId)
                val map = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                // The union of YUV_420_888, PRIVATE and SurfaceTexture output sizes is taken, so a
                // size counts as supported if any of these streams offers it.
                fun collect(list: Array<Size>?) {
                    list?.forEach { s -> sizes.add(s.width to s.height) }
                }
                collect(map?.getOutputSizes(ImageFormat.YUV_420_888))
                collect(map?.getOutputSizes(ImageFormat.PRIVATE))
                // Also collect SurfaceTexture sizes
                collect(map?.getOutputSizes(SurfaceTexture::class.java))
            }
        } catch (e: Exception) {
            Log.w(TAG, "queryCameraSupportedSizes failed: ${e.message}")
        }
        // The set is cached even when the query threw, so an empty result stays in force for the
        // ViewModel's lifetime.
        return sizes.toSet().also { cachedCameraSizes = it }
    }

    private fun queryEncoderSupportedSizes(): Set<Pair<Int, Int>> {
        cachedEncoderSupported?.let { return it }
        val sizes = mutableSetOf<Pair<Int, Int>>()
        try {
            val list = MediaCodecList(MediaCodecList.ALL_CODECS)
            // Only the first AVC encoder in the ALL_CODECS list is asked; other AVC encoders are
            // not checked.
            val avc = list.codecInfos.firstOrNull { info ->
                info.isEncoder && MediaFormat.MIMETYPE_VIDEO_AVC in info.supportedTypes
            }
            if (avc != null) {
                val cap = avc.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).videoCapabilities
                // Only the five preset sizes are tested, so this set never holds anything outside
                // the presets.
                val candidates = listOf(640 to 480, 1280 to 720, 1920 to 1080, 2560 to 1440, 3840 to 2160)
                for ((w, h) in candidates) {
                    if (cap?.isSizeSupported(w, h) == true) sizes.add(w to h)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "queryEncoderSupportedSizes failed: ${e.message}")
        }
        // isResolutionSupported and getResolutionOptions treat an empty set as "unknown" rather
        // than "nothing supported".
        return sizes.also { cachedEncoderSupported = it }
    }

    /**
     * Both sets are needed when camera sizes are known; an unknown encoder set does not block. For
     * example, camera {1920×1080} with an empty encoder set accepts 1920×1080 and rejects
     * 1280×720.
     */
    private fun isResolutionSupported(context: Context, width: Int, height: Int): Boolean {
        val camera = queryCameraSupportedSizes(context)
        val encoder = queryEncoderSupportedSizes()
        // When camera sizes could not be read, every size is accepted.
        if (camera.isEmpty()) return true // fallback: don't block
        val cameraOk = camera.contains(width to height)
        val encOk = if (encoder.isEmpty()) true else encoder.contains(width to height)
        return cameraOk && encOk
    }

    fun onCreate(context: Context) {
        // The application context is kept so that onMessage and onDisconnected can load strings
        // later without holding the calling Activity.
        appContext = context.applicationContext
        // The service manager is created before the data-channel subscription, so an enabled reply
        // arriving right away finds it initialized in startCameraService.
        initializeService(context)
        MoApplication.peerConnectionClient?.addDataChannelEvent(this)
        // Saved settings are loaded before the camera list request, so a later host reply
        // overwrites the saved name and size with the camera the host actually has.
        initializeCameraWithDeviceInfo(context)
        getEnabledCamera()
    }

    /**
     * unbindService is used here rather than stopAndUnbindService; stopping happens only on the
     * host's disabled reply or a lost connection.
     */
    fun onDestroy() {
        MoApplication.peerConnectionClient?.removeDataChannelEvent(this)
        if (::serviceManager.isInitialized) {
            serviceManager.unbindService()
        }
    }

    /**
     * Portrait and lens must be set before getResolutionOptions runs, since it reads isPortrait. A
     * saved size is kept only if it is still offered and enabled: a free user whose saved size is
     * 1920×1080 falls back to the first enabled option, which is VGA, because VGA is listed first
     * and always enabled.
     */
    private fun initializeCameraWithDeviceInfo(context: Context) {
        try {
            val deviceName = Build.MODEL

            // Load persisted resolution and name and app-level options
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val savedWidth = prefs.getInt(PREF_VCAMERA_WIDTH, -1)
            val savedHeight = prefs.getInt(PREF_VCAMERA_HEIGHT, -1)
            // getString can still return null for a key stored as null, so the model name is
            // applied again as a fallback.
            val savedName = prefs.getString(PREF_VCAMERA_NAME, deviceName) ?: deviceName

            // Portrait is the default orientation when nothing has been saved.
            _isPortrait.value = prefs.getBoolean(PREF_VCAMERA_PORTRAIT, true)

            // Load persisted lens facing (default to BACK)
            val savedLens =
                prefs.getInt(PREF_VCAMERA_LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            _selectedLensFacing.value = savedLens

            // Determine initial resolution using saved values or first enabled option
            val options = getResolutionOptions(context)
            // Negative values mean nothing was saved, because -1 is the default passed to getInt
            // above.
            val initial = when {
                savedWidth > 0 && savedHeight > 0 && options.any { it.width == savedWidth && it.height == savedHeight && it.enabled } -> savedWidth to savedHeight
                else -> options.firstOrNull { it.enabled }?.let { it.width to it.height }
                    ?: (640 to 480)
            }

            _camera.update {
                it.copy(
                    name = savedName,
                    width = initial.first,
                    height = initial.second
                )
            }
        } catch (e: Exception) {
            // Fallback to default values if device info retrieval fails
            _camera.update {
                // Any failure while reading preferences or querying sizes leaves the device model
                // name at VGA.
                it.copy(
                    name = Build.MODEL,
                    width = 640,
                    height = 480
                )
            }
        }
    }

    // --- Portrait helpers ---
    fun setPortrait(context: Context, portrait: Boolean) {
        // Only the flag and the preference change; a running service keeps the rotation it was
        // started with, and preference errors are swallowed.
        _isPortrait.value = portrait
        try {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            prefs.edit { putBoolean(PREF_VCAMERA_PORTRAIT, portrait) }
        } catch (_: Exception) {
        }
    }

    @OptIn(ExperimentalUnsignedTypes::class)
    fun setLensFacing(context: Context, lensFacing: Int) {
        // The new facing is saved even when switching the running service fails, so it applies at
        // the next start.
        _selectedLensFacing.value = lensFacing
        try {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            prefs.edit { putInt(PREF_VCAMERA_LENS_FACING, lensFacing) }
        } catch (_: Exception) {
        }

        // switchTo is called only while the host reports the camera as enabled; serviceManager is
        // initialized by then, because onCreate creates it.
        if (camera.value.isEnabled) {
            try {
                serviceManager.switchTo(lensFacing)
                Log.e(TAG, "Switched lens facing to $lensFacing")
            } catch (e: Throwable) {
                Log.w(TAG, "Failed to switch lens: ${e.message}")
            }
        }
    }

    /**
     * Set in onCreate; while it is null, onMessage and onDisconnected fall back to built-in
     * English messages.
     */
    private var appContext: Context? = null

    /**
     * Runs on an IO coroutine from requestCameraPermission or the permission callback. On success
     * it only sends the request and leaves isEnabling set until the host replies in onMessage.
     */
    @OptIn(ExperimentalUnsignedTypes::class)
    fun enableCamera(context: Context, name: String, width: Int, height: Int) {
        val cleanName = name.trim()
        // A blank name sends nothing, and the busy flag set by requestCameraPermission is cleared
        // so that the UI is not stuck.
        if (cleanName.isBlank()) {
            _isEnabling.value = false
            return
        }

        // Checked again here because the permission dialog may have run between
        // requestCameraPermission and this call.
        if (!isResolutionSupported(context, width, height)) {
            CoroutineScope(Dispatchers.Main).launch {
                _snackbar.emit(
                    context.getString(
                        R.string.vcamera_resolution_not_supported,
                        width,
                        height
                    )
                )
            }
            _isEnabling.value = false
            return
        }

        // Free users are always sent 640×480, whatever size was passed.
        val (cappedW, cappedH) = if (!Config.isPremium) 640 to 480 else width to height
        val type = byteArrayOf(PeerConnectionClient.RTC_RQ_CAMERA, PeerConnectionClient.RTC_RQ_CAMERA_ADD)
        // JSONObject.quote escapes the name into a JSON string, quotes included. Frame rate and
        // bitrate match what startCameraService gives the encoder.
        // In portrait the encoder swaps width and height (H264Encoder.desiredDimensions), so the
        // host is given the size the encoder sends.
        val (sentW, sentH) = if (isPortrait.value) cappedH to cappedW else cappedW to cappedH
        // For portrait 1280×720 with the name "Desk", this gives
        // {"name":"Desk","width":720,"height":1280,"frameRate":30,"bitrate":2000000}.
        val json = """{"name":${JSONObject.quote(cleanName)},"width":$sentW,"height":$sentH,"frameRate":30,"bitrate":2000000}"""
        // The message is the two type bytes followed by the UTF-8 JSON text, with no length field.
        val paramsBytes = json.toByteArray()
        val dataTobeSent = type + paramsBytes
        MoApplication.peerConnectionClient?.sendToMBusChannel(dataTobeSent)
    }


    /**
     * The reply arrives in onMessage as the second-byte 0x08 case and sets or clears the enabled
     * camera.
     */
    fun getEnabledCamera() {
        val type = byteArrayOf(PeerConnectionClient.RTC_RQ_CAMERA, PeerConnectionClient.RTC_RQ_CAMERA_LIST)

        MoApplication.peerConnectionClient?.sendToMBusChannel(type)
    }

    /**
     * Sends the handle of the camera now held in state; if none has been assigned, the handle is
     * 0. The busy flag stays set until the host's disabled reply or a disconnect clears it.
     */
    @OptIn(ExperimentalUnsignedTypes::class)
    fun disableCamera() {
        _isDisabling.value = true

        // Message type (2 bytes) followed by the 8-byte camera handle
        val dataTobeSent = ByteArray(10)
        // These two bytes are the message type, and ByteArrayEx writes the handle into bytes 2
        // through 9.
        dataTobeSent[0] = 3
        dataTobeSent[1] = 3
        ByteArrayEx.toByteArray(_camera.value.handle, dataTobeSent, 2)
        MoApplication.peerConnectionClient?.sendToMBusChannel(dataTobeSent)
    }

    /**
     * No premium check and no saving: the name lasts only until the next load from preferences or
     * a host camera-list reply.
     */
    fun updateCameraName(newName: String) {
        // Update local state without touching persistence
        _camera.update { it.copy(name = newName) }
        isEditingName = false
    }

    /**
     * Free users cannot rename: the editor closes with a snackbar and neither state nor
     * preferences change.
     */
    fun updateCameraName(context: Context, newName: String) {
        if (!Config.isPremium) {
            CoroutineScope(Dispatchers.Main).launch {
                _snackbar.emit(context.getString(R.string.premium_only))
            }
            isEditingName = false
            return
        }
        // Persist the new name in preferences
        try {
            PreferenceManager.getDefaultSharedPreferences(context)
                .edit { putString(PREF_VCAMERA_NAME, newName) }
        } catch (_: Exception) {
            // ignore preference errors
        }
        // Update state
        _camera.update { it.copy(name = newName) }
        isEditingName = false
    }

    /**
     * Changes only local state and saved preferences; it sends nothing to the host, and a running
     * service keeps its size until it is started again.
     */
    fun updateCameraResolution(context: Context, width: Int, height: Int) {
        if (!Config.isPremium) {
            // Allow only 640x480
            if (!(width == 640 && height == 480)) {
                CoroutineScope(Dispatchers.Main).launch {
                    _snackbar.emit(context.getString(R.string.premium_only))
                }
                isEditingResolution = false
                return
            }
        }

        // Applies to premium users as well, and to VGA, so a size the device cannot deliver is
        // never saved.
        if (!isResolutionSupported(context, width, height)) {
            CoroutineScope(Dispatchers.Main).launch {
                _snackbar.emit(
                    context.getString(
                        R.string.vcamera_resolution_not_supported,
                        width,
                        height
                    )
                )
            }
            isEditingResolution = false
            return
        }

        // Persist the new resolution in preferences
        try {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            prefs.edit {
                putInt(PREF_VCAMERA_WIDTH, width)
                putInt(PREF_VCAMERA_HEIGHT, height)
            }
        } catch (_: Exception) {
            // ignore preference errors
        }
        // Update state
        _camera.update { it.copy(width = width, height = height) }
        // Runs only after a successful change; every rejection path closes the editor earlier.
        isEditingResolution = false
    }

    fun showEditDialog() {
        showEditDialog = true
    }

    /**
     * Also clears both editing flags, so the next showEditDialog opens without an editor active.
     */
    fun hideEditDialog() {
        showEditDialog = false
        isEditingName = false
        isEditingResolution = false
    }

    /**
     * Called from the peer connection's data-channel callback, so every state change is posted to
     * a Main coroutine. Byte 0 selects the category and byte 1 the event, and payloads start at
     * byte 2. Messages of any other type are ignored.
     */
    @OptIn(ExperimentalUnsignedTypes::class)
    override fun onMessage(data: ByteBuffer) {
        // Uses absolute indexes, so the buffer's position does not matter, but at least two bytes
        // must be present.
        val type = data[0]
        when (type) {
            0x03.toByte() -> { // Camera info
                when (data[1]) {
                    0x05.toByte() -> { // Camera enabled
                        // The handle is read from the backing array at offset 2, so this needs a
                        // buffer backed by an array.
                        val bytes = data.array()
                        val cameraHandle = ByteArrayEx.byteArrayToULong(bytes, 2)
                        CoroutineScope(Dispatchers.Main).launch {
                            _camera.update {
                                it.copy(
                                    handle = cameraHandle,
                                    isEnabled = true
                                )
                            }
                            _isEnabling.value = false
                        }
                        // Called on the callback thread right away, before the Main coroutine
                        // stores the handle, so the handle is passed as an argument; width and
                        // height come from the state already set locally.
                        startCameraService(cameraHandle)
                    }

                    0x06.toByte() -> { // Camera disabled
                        // The service is stopped at once on the callback thread, while the UI
                        // flags are reset later on Main.
                        if (::serviceManager.isInitialized) serviceManager.stopAndUnbindService()
                        CoroutineScope(Dispatchers.Main).launch {
                            _camera.update { it.copy(isEnabled = false) }
                            _isEnabling.value = false
                            _isDisabling.value = false
                        }
                    }

                    0x07.toByte() -> { // Camera launch failed
                        CoroutineScope(Dispatchers.Main).launch {
                            _camera.update { it.copy(isEnabled = false) }
                            _isEnabling.value = false
                            // appContext is null if onCreate never ran, and getString can throw,
                            // so both cases fall back to the built-in text.
                            val msg = try {
                                appContext?.getString(R.string.launch_failed)
                                    ?: "Failed to enable virtual camera."
                            } catch (_: Exception) {
                                "Failed to enable virtual camera."
                            }
                            _snackbar.emit(msg)
                        }
                    }

                    0x08.toByte() -> { // get enabled camera response
                        try {
                            val bytes = data.array()
                            // JSON payload starts after type1 and type2 (2 bytes)
                            val jsonLength = data.limit() - 2
                            // The payload runs from byte 2 up to the buffer limit. For example, a
                            // limit of 60 gives 58 JSON bytes, decoded as UTF-8.
                            val jsonBytes = ByteArray(jsonLength)
                            System.arraycopy(bytes, 2, jsonBytes, 0, jsonLength)
                            val jsonString = String(jsonBytes)
                            Log.d(
                                "ManageCameraViewModel",
                                "Received camera list jsonLength: $jsonLength, ${data.limit()}, JSON: $jsonString"
                            )
                            // The host sends a JSON array, and only its first element is used. For
                            // example, [{"handle":42,"name":"Cam","width":1280,"height":720}]
                            // marks a 1280×720 camera named Cam as enabled with handle 42.
                            val jsonArray = JSONArray(jsonString)
                            if (jsonArray.length() > 0) {
                                val jsonObject = jsonArray.getJSONObject(0)
                                // A missing handle becomes 0, but a missing name, width or height
                                // throws a JSONException, which is logged below and leaves state
                                // unchanged.
                                val handle = jsonObject.optLong("handle", 0L).toULong()
                                val name = jsonObject.getString("name")
                                val width = jsonObject.getInt("width")
                                val height = jsonObject.getInt("height")
                                Log.d(
                                    "ManageCameraViewModel",
                                    "Parsed camera: handle=$handle, name=$name, width=$width, height=$height"
                                )
                                CoroutineScope(Dispatchers.Main).launch {
                                    _camera.update {
                                        it.copy(
                                            handle = handle,
                                            name = name,
                                            width = width,
                                            height = height,
                                            isEnabled = true
                                        )
                                    }
                                }
                            }
                            // An empty array means the host has no camera, so the handle is
                            // cleared and the camera is shown as disabled; the saved name and size
                            // are kept.
                            if (jsonArray.length() == 0) {
                                CoroutineScope(Dispatchers.Main).launch {
                                    _camera.update {
                                        it.copy(
                                            handle = 0u,
                                            isEnabled = false
                                        )
                                    }
                                }
                            }
                        } catch (e: JSONException) {
                            Log.e(
                                "ManageCameraViewModel",
                                "Error parsing camera list JSON: " + e.message
                            )
                        } catch (e: Exception) {
                            Log.e("ManageCameraViewModel", "Error processing camera list: " + e.message)
                        }
                    }
                }
            }
        }

    }

    /**
     * Created in onCreate; every other use checks isInitialized first, except setLensFacing, which
     * calls it only while the camera is enabled.
     */
    private lateinit var serviceManager: CameraH264ServiceManager

    // --- Runtime permission helpers ---
    var activeCamera: Camera? = null
    /**
     * Filled by registerForActivityResult. While it is null, requestCameraPermission cannot show
     * the permission dialog.
     */
    var requestPermissionLauncher: ActivityResultLauncher<Array<String>>? = null

    /**
     * Clears the handle and both busy flags, so nothing waits for a reply that can no longer
     * arrive; errors from stopping the service are swallowed so that the state reset still runs.
     */
    override fun onDisconnected() {
        // Peer disconnected: stop service, unbind, reset UI state, and notify
        Log.w(TAG, "Peer connection lost; stopping virtual camera service and updating state")
        if (::serviceManager.isInitialized) {
            try {
                serviceManager.stopAndUnbindService()
            } catch (_: Exception) {
            }
        }
        // The callback may come from a network thread, so the state changes and the snackbar are
        // posted to Main.
        CoroutineScope(Dispatchers.Main).launch {
            _isEnabling.value = false
            _isDisabling.value = false
            _camera.update { it.copy(handle = 0u, isEnabled = false) }
            val msg = try {
                appContext?.getString(R.string.vcamera_connection_lost_stopped)
                    ?: "Connection lost. Virtual camera stopped."
            } catch (_: Exception) {
                "Connection lost. Virtual camera stopped."
            }
            _snackbar.emit(msg)
        }
    }

    /**
     * A new manager replaces any earlier one each time onCreate runs.
     */
    private fun initializeService(context: Context) {
        serviceManager = CameraH264ServiceManager(context)
    }

    /**
     * The camera is always captured in landscape order, and portrait is applied as a 90° clockwise
     * rotation. For a 1280×720 camera in portrait, the config holds 1280×720 with rotation 90,
     * which matches the 720×1280 that enableCamera announced.
     */
    private fun startCameraService(cameraHandle: ULong) {
        if (!::serviceManager.isInitialized) {
            Log.e(TAG, "startCameraService: Service manager not initialized")
            return
        }
        val portraitRotation = if (isPortrait.value) 90 else 0
        // Bitrate and frame rate must stay equal to the values in the JSON that enableCamera
        // sends, so that the host's expectation matches the stream.
        val config = com.zenrimex.core.camera.CameraManager.CameraConfig(
            cameraHandle = cameraHandle,
            width = _camera.value.width,
            height = _camera.value.height,
            bitrate = 2000000,
            frameRate = 30,
            lensFacing = selectedLensFacing.value,
            rotationDegreesCW = portraitRotation,
        )

        serviceManager.startAndBindService(
            config,
            onConnected = {
                Log.d(TAG, "Service connected")
            },
            onDisconnected = {
                Log.d(TAG, "Service disconnected")
            }
        )
    }

    /**
     * Only CAMERA is checked, so POST_NOTIFICATIONS is requested only when CAMERA is also missing.
     */
    fun hasCameraPermission(context: Context) = ContextCompat.checkSelfPermission(
        context,
        android.Manifest.permission.CAMERA
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * Checks run in order: peer connected, size supported, then permission. The first two fail
     * with a snackbar and leave isEnabling untouched, while any later step relies on isEnabling
     * being true.
     */
    @OptIn(ExperimentalUnsignedTypes::class)
    fun requestCameraPermission(context: Context, camera: Camera) {
        val client = MoApplication.peerConnectionClient
        if (client == null || !client.isConnected) {
            CoroutineScope(Dispatchers.Main).launch {
                _snackbar.emit(context.getString(R.string.vcamera_not_connected))
            }
            return
        }

        if (!isResolutionSupported(context, camera.width, camera.height)) {
            CoroutineScope(Dispatchers.Main).launch {
                _snackbar.emit(
                    context.getString(
                        R.string.vcamera_resolution_not_supported,
                        camera.width,
                        camera.height
                    )
                )
            }
            return
        }

        // Set before enabling or launching the permission request, so the UI shows progress while
        // it waits; enableCamera, the permission callback or a host reply clears it.
        _isEnabling.value = true
        // enableCamera runs on IO because it queries the camera and codec lists, which can block.
        if (hasCameraPermission(context)) {
            CoroutineScope(Dispatchers.IO).launch {
                enableCamera(context, camera.name, camera.width, camera.height)
            }
        } else {
            activeCamera = camera
            requestPermissionLauncher?.launch(REQUIRED_PERMISSIONS)
        }
    }

    // Register the permission ActivityResultLauncher with the provided ComponentActivity
    fun registerForActivityResult(activity: ComponentActivity) {
        // AndroidX allows this only before the activity reaches STARTED, so it must be called
        // while the activity is being created.
        requestPermissionLauncher =
            activity.registerForActivityResult(
                ActivityResultContracts.RequestMultiplePermissions()
            ) {
                // Every requested permission must be granted; any denial clears the busy flag. An
                // empty result map counts as granted, because all is true on an empty map.
                if (!it.values.all { it }) {
                    _isEnabling.value = false
                } else {
                    activeCamera?.let { camera ->
                        CoroutineScope(Dispatchers.IO).launch {
                            enableCamera(activity, camera.name, camera.width, camera.height)
                        }
                    }
                }
            }
    }
}
