/*
 * Holds the Compose state for the layouts screen's three controller tabs (tab 0 X360, tab 1
 * DInput, any other tab DSU) and links it to DeviceManagement and LayoutWorker. onResume reloads
 * the layouts and reads the auto-unplug profile and the plugged-in counts. addController,
 * removeController and setControllerAutoUnplug send changes back. Every device callback moves to
 * Dispatchers.Main before it writes state. Player IDs go both to the default SharedPreferences and
 * to static fields on the controller classes, and onStop cancels the resume job and closes
 * deviceManagement.
 */
package com.zenrimex.core.ui.main

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.preference.PreferenceManager
import com.zenrimex.controls.LayoutInfo
import com.zenrimex.controls.LayoutParser
import com.zenrimex.core.R
import com.zenrimex.devices.DSUController
import com.zenrimex.devices.DeviceManagement
import com.zenrimex.devices.ZenrimexGamePad
import com.zenrimex.devices.X360Controller
import com.zenrimex.layout.LayoutWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.IOException

class LayoutsScreenViewModel: ViewModel() {
    /*
    Devices
     */
    var x360ControllerCount by mutableIntStateOf(0)
    var dinputControllerCount by mutableIntStateOf(0)
    var dsuControllerCount by mutableIntStateOf(0)

    /**
     * Per-tab auto-unplug flags start as true and are replaced by onResume only when the profile
     * returns exactly three values.
     */
    private var x360AutoUnplug by mutableStateOf(true)
    private var dinputAutoUnplug by mutableStateOf(true)
    private var dsuAutoUnplug by mutableStateOf(true)

    /*
    Configuration
     */
    var showSettings by mutableStateOf(false)
    var showAddOrRemoveDialog by mutableStateOf(false)
    /**
     * Stores a string resource ID, not text, and defaults to the Xbox plug-in message until
     * showAddOrRemoveConfirmDialog picks another.
     */
    var showAddOrRemoveMsg by mutableIntStateOf(R.string.plugin_xbox_controller_confirm)
    /**
     * Each showAddOrRemoveConfirmDialog call replaces this, so only the latest confirm action is
     * kept.
     */
    var onAddOrRemoveConfirm: () -> Unit = {}

    /*
    Layouts
     */
    var layoutWorker = LayoutWorker()

    /*
    Device Management
     */
    private val deviceManagement = DeviceManagement()
    /**
     * Only the resume job is tracked, so onStop does not cancel coroutines started by
     * refreshLayout, removeController or addController.
     */
    private var getProfileAndDevicesJob: Job? = null

    /**
     * Picks the plug-in or removal message for the tab, so (false, 1, f) selects
     * remove_dinput_controller_confirm. A tabId outside 0..2 keeps the previous message but still
     * stores onConfirm and opens the dialog.
     */
    fun showAddOrRemoveConfirmDialog(isAdd: Boolean, tabId: Int, onConfirm: () -> Unit) {
        when (tabId) {
            0 -> {
                if (isAdd) {
                    showAddOrRemoveMsg = R.string.plugin_xbox_controller_confirm
                } else {
                    showAddOrRemoveMsg = R.string.remove_xbox_controller_confirm
                }
            }
            1 -> {
                if (isAdd) {
                    showAddOrRemoveMsg = R.string.plugin_dinput_controller_confirm
                } else {
                    showAddOrRemoveMsg = R.string.remove_dinput_controller_confirm
                }
            }
            2 -> {
                if (isAdd) {
                    showAddOrRemoveMsg = R.string.plugin_dsu_controller_confirm
                } else {
                    showAddOrRemoveMsg = R.string.remove_dsu_controller_confirm
                }

            }
        }
        onAddOrRemoveConfirm = onConfirm
        showAddOrRemoveDialog = true
    }

    /**
     * Any tab other than 0 or 1 reads the DSU key, and a missing key yields 0.
     */
    fun getControllerPlayerId(context: Context, selectedTab: Int): Int {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        return when(selectedTab) {
            0 -> sharedPref.getInt("xbox_player_id", 0)
            1 -> sharedPref.getInt("dinput_player_id", 0)
            else -> sharedPref.getInt("dsu_player_id", 0)
        }
    }

    /**
     * Each branch writes the preference and also sets that controller class's static player ID, so
     * the value changes in memory as well as on disk.
     */
    fun setControllerPlayerId(context: Context, selectedTab: Int, selectedOption: Int) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        when(selectedTab) {
            0 -> {
                editor.putInt("xbox_player_id", selectedOption)
                X360Controller.forcePlayerID = selectedOption
            }
            1 -> {
                editor.putInt("dinput_player_id", selectedOption)
                ZenrimexGamePad.playerID = selectedOption
            }
            else -> {
                editor.putInt("dsu_player_id", selectedOption)
                DSUController.playerID = selectedOption
            }
        }
        // apply() writes the preferences asynchronously and reports no failure.
        editor.apply()
    }

    fun getControllerCount(selectedTab: Int) : Int {
        return when(selectedTab) {
            0 -> x360ControllerCount
            1 -> dinputControllerCount
            else -> dsuControllerCount
        }
    }

    fun isControllerAutoUnplug(selectedTab: Int) : Boolean {
        return when(selectedTab) {
            0 -> x360AutoUnplug
            1 -> dinputAutoUnplug
            else -> dsuAutoUnplug
        }
    }

    fun setControllerAutoUnplug(selectedTab: Int, autoUnplug: Boolean) {
        when(selectedTab) {
            0 -> x360AutoUnplug = autoUnplug
            1 -> dinputAutoUnplug = autoUnplug
            else -> dsuAutoUnplug = autoUnplug
        }
        // All three flags are sent, not just the changed one, so the profile always gets the full
        // set, and the completion callback is left empty.
        deviceManagement.updateProfile(
            x360AutoUnplug,
            dinputAutoUnplug,
            dsuAutoUnplug
        ) { }
    }

    /**
     * deepLoad is passed straight to LayoutWorker.loadLayouts. onResume passes false, while both
     * cloud reload paths pass true.
     */
    fun refreshLayout(context: Context, deepLoad: Boolean) {
        CoroutineScope(Dispatchers.IO).launch {
            layoutWorker.loadLayouts(context, deepLoad)
        }
    }

    /*
    Layout hosting
     */
    // Set just before the premium promotion opens; the screen's ON_RESUME then reloads once.
    var showPremiumVipDialog by mutableStateOf(false)
    private var applicationContext: Context? = null

    // Full reload, the cloud list included.
    fun refreshLayoutList(context: Context) {
        // The application context is kept instead of the caller's, so loadLayoutFromCloudOrUpload
        // can reload later without holding an Activity.
        applicationContext = context.applicationContext
        refreshLayout(context, true)
    }

    // Back from the premium promotion: the cloud list is fetched again.
    fun loadLayoutFromCloudOrUpload() {
        // Does nothing until refreshLayoutList has stored a context.
        applicationContext?.let { refreshLayout(it, true) }
    }

    // A usable layout is on the phone already, so it is handed on as it is.
    fun processLayout(layoutInfo: LayoutInfo, onProcessed: (LayoutInfo) -> Unit) {
        onProcessed(layoutInfo)
    }

    // Hosts the layout: LayoutActivity plays its extracted folder.
    fun notifyLayoutUpload(context: Context, layoutInfo: LayoutInfo) {
        context.startActivity(Intent(context, LayoutActivity::class.java).apply {
            putExtra("orientation", layoutInfo.orientation)
            // The cache path is the layout folder path with the layout's sha1 appended directly,
            // with no separator added here.
            putExtra("layout_cache_path", LayoutParser.getLayoutFolderPath(context) + layoutInfo.sha1)
        })
    }

    fun onResume(context: Context) {
        refreshLayout(context, false)
        getProfileAndDevicesJob = CoroutineScope(Dispatchers.IO).launch {
            // runCatching swallows any failure from getProfile so the device count query still
            // runs, while that second query only catches IOException.
            runCatching {
                deviceManagement.getProfile {
                    CoroutineScope(Dispatchers.Main).launch {
                        // A reply of any other size leaves the current flags unchanged.
                        if (it.size == 3) {
                            x360AutoUnplug = it[0]
                            dinputAutoUnplug = it[1]
                            dsuAutoUnplug = it[2]
                        }
                    }
                }
            }
            try {
                // A reply too short to contain an offset counts that type as 0, so a short reply
                // resets those tabs' counts.
                deviceManagement.getPluggedInDevices {
                    CoroutineScope(Dispatchers.Main).launch {
                        //xinput count is at offset 1
                        x360ControllerCount = if(it.size > 1) it[1].toInt() else 0

                        //dinput count is at offset 4
                        dinputControllerCount = if(it.size > 4) it[4].toInt() else 0

                        //dsu count is at offset 6
                        dsuControllerCount = if(it.size > 6) it[6].toInt() else 0
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    fun removeController(tabId: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            // Maps the tab to the same type code that addController uses for it: tab 1 gives 2,
            // tab 2 gives 4, and any other tab gives 3.
            val controllerId = when(tabId) {
                1 -> 2
                2 -> 4
                else -> 3
            }
            runCatching {
                deviceManagement.removePluggedInDevice(arrayOf(Pair(controllerId.toByte(), 1.toByte()))) {
                    CoroutineScope(Dispatchers.Main).launch {
                        //xinput count is at offset 1
                        x360ControllerCount = if(it.size > 1) it[1].toInt() else 0

                        //dinput count is at offset 4
                        dinputControllerCount = if(it.size > 4) it[4].toInt() else 0

                        //dsu count is at offset 6
                        dsuControllerCount = if(it.size > 6) it[6].toInt() else 0
                    }
                }
            }
        }
    }

    fun addController(tabId: Int) {
        // The applied list is rebuilt from scratch with every device of all three types. Each type
        // gets indexes 0 to count-1, with one extra for the chosen tab. For example, counts 1, 0,
        // 2 with tabId 1 give X360 index 0, DInput index 0, and DSU 0 and 1.
        deviceManagement.clearAppliedDevices()
        // Local copies are incremented so the shown counts change only after the device reports
        // back.
        var xinputCount = x360ControllerCount
        var dinputCount = dinputControllerCount
        var dsuCount = dsuControllerCount

        when(tabId) {
            // A tabId outside 0..2 increments nothing, and the current set is simply applied
            // again.
            0 -> xinputCount++
            1 -> dinputCount++
            2 -> dsuCount++
        }

        for (i in 0 until xinputCount) {
            deviceManagement.addAppliedDevice(DeviceManagement.DeviceMeta(3, i.toByte()))
        }
        for (i in 0 until dinputCount) {
            deviceManagement.addAppliedDevice(DeviceManagement.DeviceMeta(2, i.toByte()))
        }
        for (i in 0 until dsuCount) {
            deviceManagement.addAppliedDevice(DeviceManagement.DeviceMeta(4, i.toByte()))
        }

        // After applying, the counts are read back from the device instead of trusting the local
        // increment.
        deviceManagement.applyDevices {
            deviceManagement.getPluggedInDevices {
                CoroutineScope(Dispatchers.Main).launch {
                    x360ControllerCount = if(it.size > 1) it[1].toInt() else 0

                    //dinput count is at offset 4
                    dinputControllerCount = if(it.size > 4) it[4].toInt() else 0

                    //dsu count is at offset 6
                    dsuControllerCount = if(it.size > 6) it[6].toInt() else 0
                }
            }
        }
    }

    fun onStop() {
        getProfileAndDevicesJob?.cancel()
        deviceManagement.close()
    }
}
