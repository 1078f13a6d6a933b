/*
 * Keeps the Compose-observable list of layouts for the Layouts screen and runs each layout's
 * lifecycle: loading built-in, local and cloud layouts, then uploading, downloading and removing
 * them. Three companion lists cache the built-in sha1s, the local sha1s and the cloud list across
 * instances. The first loadLayouts fills them by scanning the layout folder, and later loads parse
 * straight from layoutFolder + sha1. Upload and download jobs are kept in two maps keyed by sha1,
 * which blocks a second job for the same layout; each job switches to Main to change
 * layoutInfo.state and to drop its own map entry. loadSelectedWidgets reads the saved widget
 * choice from default shared preferences and reports it through SelectedWidgetsLoadListener.
 */
package com.zenrimex.layout

import android.content.Context
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.preference.PreferenceManager
import com.zenrimex.controls.LayoutInfo
import com.zenrimex.controls.LayoutParser
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.utilities.HttpClient
import com.zenrimex.utilities.MFile
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

class LayoutWorker {
    /**
     * Running uploads keyed by layout sha1. An entry lives from upload's launch until the job
     * removes it on Main, and while it is present upload returns false for that sha1.
     */
    internal val uploadJobs = mutableMapOf<String, Job>()
    /**
     * Running downloads keyed by layout sha1. downloadFromCloud reads the entry right after
     * download returns true so it can join the job.
     */
    internal val downloadJobs = mutableMapOf<String, Job>()
    /**
     * Snapshot list the UI observes. loadLayouts rebuilds it on Main as built-in layouts, then
     * local layouts, then the cloud layouts that are not Synced.
     */
    var layoutList = mutableStateListOf<LayoutInfo>()
    /**
     * Set on Main at the start of loadLayouts and cleared by its last posted Main update.
     */
    var isLoading by mutableStateOf(false)

    companion object {
        // Null until the first loadLayouts. That load calls getAllPresetLayouts and stores their
        // sha1s; later loads parse each layout from layoutFolder + sha1.
        var buildInLayoutSha1List: List<String>? = null
        // Filled the same way by the first loadLayouts through getAllLayouts. download adds to it
        // and remove drops from it.
        var localLayoutSha1List: ArrayList<String>? = null
        // Last cloud list seen. Its order matters because shouldShowGetVipDialog compares an
        // entry's index with freeLimit. upload appends stubs to it.
        var cloudLayoutList: ArrayList<LayoutInfo>? = null

        // Does nothing while localLayoutSha1List is still null, because the first loadLayouts
        // scans the folder anyway. A sha1 already in the list is not added twice.
        fun addLocalLayoutSha1(sha1: String) {
            localLayoutSha1List?.let {
                if (!it.contains(sha1)) {
                    it.add(sha1)
                }
            }
        }
    }

    /**
     * Defaults that upload overwrites with the server's limits when it reports a limit exceeded.
     * freeLimit also decides shouldShowGetVipDialog.
     */
    var freeLimit: Int = 1
    var premiumLimit: Int = 10
    /**
     * Set to true by upload on the matching server result; nothing in this class sets them back to
     * false.
     */
    var freeUserUploadLimitReached by mutableStateOf(false)
    var premiumUserUploadLimitReached by mutableStateOf(false)

    /**
     * Deletes the layout's files on the calling thread, then takes one of two paths. If the sha1
     * is in cloudLayoutList, an IO job asks the server to delete it and drops the cloud entry on
     * success. It then removes the sha1 from the local list and the layout from layoutList,
     * whether or not the server call threw. Otherwise the sha1 and the layout are removed at once.
     */
    fun remove(
        context: Context,
        layoutInfo: LayoutInfo
    ) {
        // Posted to Main, not awaited, so the state change can land after the steps below have
        // started.
        CoroutineScope(Dispatchers.Main).launch { layoutInfo.state = LayoutInfo.LayoutState.Removing }

        MFile.removeLayout(context, layoutInfo)

        // `it` is the matching cloud entry, which can be a different object from layoutInfo; that
        // object is the one taken out of cloudLayoutList.
        cloudLayoutList?.find { it.sha1 == layoutInfo.sha1 }?.let {
            try {
                CoroutineScope(Dispatchers.IO).launch {

                    try {
                        MoApplication.httpClient.removeLayout(layoutInfo)
                        withContext(Dispatchers.Main) {
                            // Reached only when removeLayout did not throw; after a failure the
                            // cloud entry stays in the list.
                            cloudLayoutList?.remove(it)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // removeIf needs API 24. The iterator loop below does the same removal on
                    // older versions and drops every matching sha1.
                    if (Build.VERSION.SDK_INT >= 24) {
                        localLayoutSha1List?.removeIf { sha1 ->
                            sha1 == layoutInfo.sha1
                        }
                    } else {
                        localLayoutSha1List?.iterator()?.let { iter ->
                            while (iter.hasNext()) {
                                if (iter.next() == layoutInfo.sha1) {
                                    iter.remove()
                                }
                            }
                        }
                    }

                    CoroutineScope(Dispatchers.Main).launch {
                        layoutList.remove(layoutInfo)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Leaves remove so the local-only path below does not run as well.
            return
        }

        // ArrayList.remove(Object) drops only the first match, which is enough because
        // addLocalLayoutSha1 keeps the sha1s unique.
        localLayoutSha1List?.remove(layoutInfo.sha1)
        CoroutineScope(Dispatchers.Main).launch {
            layoutList.remove(layoutInfo)
        }
    }

    /**
     * Picks one of three sources in order: the sha1 list under "selectedWidgetsSha1", else the
     * path list under "selectedWidgets", else every asset in widgets/en. Only the last sets
     * showEmptyMsg, which the listener receives as isDefault. An exception stops the building, but
     * the widgets gathered so far are still delivered.
     */
    suspend fun loadSelectedWidgets(
        context: Context,
        listener: SelectedWidgetsLoadListener
    ) {
        val selectedWidgets = mutableListOf<LayoutInfo>()
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        val savedWidgets = sp.getString("selectedWidgets", null)
        val savedWidgetsSha1 = sp.getString("selectedWidgetsSha1", null)

        var showEmptyMsg = false
        try {
            if (savedWidgetsSha1 != null) {
                val presetWidgets: MutableList<String> = ArrayList()
                // Expected to be a JSON array of sha1 strings. Other entries are skipped, so
                // ["a1", 5, "b2"] yields a1 and b2.
                val array = JSONArray(savedWidgetsSha1)
                val len: Int = array.length()
                for (i in 0 until len) {
                    val value: Any = array.get(i)
                    value as? String ?: continue
                    presetWidgets.add(value)
                }

                // sha1 of each bundled widget asset mapped to its asset path
                val assetSha1Map by lazy {
                    // Because of the lazy delegate, this is only built when a preset sha1 first
                    // fails to parse from the layout folder. Assets that fail to open or hash are
                    // left out of the map.
                    val result = hashMapOf<String, String>()
                    try {
                        context.assets.list("widgets/en")?.forEachIndexed { _, fileName ->
                            val assetWidgetPath = "widgets/en/$fileName"
                            try {
                                val `is` = context.assets.open(assetWidgetPath)
                                val sha1 = MFile.createLayoutSha1(`is`, true)

                                // If two assets give the same sha1, the later path wins.
                                result[sha1] = assetWidgetPath
                            } catch (e: Exception) {
                            }
                        }
                    } catch (e: Exception) {
                    }
                    result
                }
                for (presetWidget in presetWidgets) {
                    try {
                        // Tries the extracted folder first and falls back to the bundled asset
                        // with the same sha1 when parsing fails.
                        val widget = LayoutParser.parse(LayoutParser.getLayoutFolderPath(context) + presetWidget)
                        selectedWidgets.add(widget)
                    } catch (fe: Exception) {
                        val assetWidgetPath = assetSha1Map[presetWidget]
                        if (assetWidgetPath != null) {
                            try {
                                LayoutParser.getLayoutInfo(
                                    context,
                                    null,
                                    assetWidgetPath,
                                    null,
                                    isWidget = true
                                )?.let {
                                    selectedWidgets.add(it)
                                }
                            } catch (fe: Exception) {
                                fe.printStackTrace()
                            }
                        } else {
                            // The sha1 is neither extracted nor bundled, so that widget is left
                            // out.
                            fe.printStackTrace()
                        }
                    }
                }
            } else if (savedWidgets != null) {
                val widgetPathList = mutableListOf<String>()
                val array = JSONArray(savedWidgets)
                val len: Int = array.length()
                for (i in 0 until len) {
                    val value: Any = array.get(i)
                    value as? String ?: continue
                    widgetPathList.add(value)
                }
                for (widgetPath in widgetPathList) {
                    // Entries are absolute file paths or asset paths; an entry that is not an
                    // existing file is tried as an asset path.
                    val f = File(widgetPath)
                    if (f.exists()) {
                        LayoutParser.getLayoutInfo(context, f, null, null, isWidget = true)?.let {
                            selectedWidgets.add(it)
                        }
                    } else { //from assets
                        LayoutParser.getLayoutInfo(context, null, widgetPath, null, isWidget = true)
                            ?.let {
                                selectedWidgets.add(it)
                            }
                    }
                }
            } else {
                context.assets.list("widgets/en")?.forEach {
                    val assetPath = "widgets/en/${it}"
                    LayoutParser.getLayoutInfo(context, null, assetPath, null, isWidget = true)?.let {
                        selectedWidgets.add(it)
                    }
                }
                // Flags the result as the default asset set rather than a saved choice.
                showEmptyMsg = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Delivered on Main even when the list is empty.
        withContext(Dispatchers.Main) {
            listener.onLoaded(selectedWidgets, showEmptyMsg)
        }
    }

    interface SelectedWidgetsLoadListener {
        fun onLoaded(widgets: List<LayoutInfo>, isDefault: Boolean)
    }

    /**
     * Returns false without starting anything if a download for this sha1 is running. Otherwise it
     * launches an IO job that sets Downloading and calls downloadLayout. It copies the orientation
     * from the parsed file and sets Synced only if onComplete ran. An exception resets the state
     * to Cloud, and either way the job drops its sha1 from downloadJobs on Main.
     */
    fun download(
        context: Context,
        layoutInfo: LayoutInfo
    ): Boolean {
        val shaStr = layoutInfo.sha1

        for (job in downloadJobs) {
            if (shaStr == job.key) {
                return false
            }
        }
        // The map entry is set on the caller's thread as soon as launch returns, so
        // downloadFromCloud can read it right after this call.
        downloadJobs[shaStr] = CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                layoutInfo.state = LayoutInfo.LayoutState.Downloading
            }
            try {
                var downloadSuccess = false
                val layoutFile = MoApplication.httpClient.downloadLayout(
                    context, layoutInfo,
                    object : HttpClient.DownloadListener {
                        override fun onProgress(progress: Int) {
                        }

                        override fun onComplete() {
                            // Read after downloadLayout returns, so Synced depends on onComplete
                            // having been called before then.
                            downloadSuccess = true
                            // Lets the next loadLayouts parse this layout by sha1 instead of
                            // rescanning the folder.
                            addLocalLayoutSha1(layoutInfo.sha1)
                            //add sha1 for later quick loading
                        }

                        override fun onError(responseCode: Int) {
                            // Only resets the state and throws nothing. The code below still runs,
                            // and with downloadSuccess still false, Synced is never set.
                            CoroutineScope(Dispatchers.Main).launch {
                                layoutInfo.state = LayoutInfo.LayoutState.Cloud
                            }
                        }
                    })

                // A null result leaves layoutInfo.orientation unchanged.
                LayoutParser.getLayoutInfo(
                    context,
                    layoutFile,
                    null,
                    null,
                    isWidget = layoutInfo.isWidget()
                )?.let {
                    layoutInfo.orientation = it.orientation
                    //update orientation info
                }

                if (downloadSuccess) {
                    withContext(Dispatchers.Main) {
                        layoutInfo.state = LayoutInfo.LayoutState.Synced
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    layoutInfo.state = LayoutInfo.LayoutState.Cloud
                }
            }
            withContext(Dispatchers.Main) {
                // Runs after the final state update, so once a join on this job returns, the state
                // is settled.
                downloadJobs.remove(shaStr)
            }
        }
        return true
    }

    /**
     * Downloads the layout at index of layoutList and hands it to onDownloaded on Main once the
     * download has succeeded. An index outside the list or a download already running does
     * nothing.
     */
    fun downloadFromCloud(context: Context, index: Int, onDownloaded: (LayoutInfo) -> Unit) {
        val layoutInfo = layoutList.getOrNull(index) ?: return
        if (!download(context, layoutInfo)) return
        // Set by download before it returned true.
        val job = downloadJobs[layoutInfo.sha1] ?: return
        CoroutineScope(Dispatchers.Main).launch {
            job.join()
            // Any other final state, such as Cloud after an error, skips the callback.
            if (layoutInfo.state == LayoutInfo.LayoutState.Synced) {
                onDownloaded(layoutInfo)
            }
        }
    }

    /**
     * A layout without its extracted folder on the phone has to be downloaded before it is used.
     */
    fun shouldShowGetMoreSlotConfirmDialog(context: Context, layoutInfo: LayoutInfo): Boolean {
        // layoutFolder + sha1 is the same path loadLayouts parses extracted layouts from.
        return !File(LayoutParser.getLayoutFolderPath(context) + layoutInfo.sha1).exists()
    }

    /**
     * Free users use only the first freeLimit layouts of their cloud list; a later one asks for
     * premium.
     */
    fun shouldShowGetVipDialog(layoutInfo: LayoutInfo): Boolean {
        if (MoApplication.user.isPremium) return false
        // A layout missing from the cloud list gets -1 and never triggers the dialog. With
        // freeLimit 1, index 0 is free and index 1 asks for premium.
        val cloudIndex = cloudLayoutList?.indexOfFirst { it.sha1 == layoutInfo.sha1 } ?: -1
        return cloudIndex >= freeLimit
    }

    /**
     * Returns false if an upload for this sha1 is running. Otherwise an IO job sets Uploading and
     * maps the server's "result" value to a state. Limit results store the server's limits, raise
     * the matching flag and return to Local. "already_uploaded" and "success" give Synced and add
     * a cloud stub, and any other value returns to Local. onError is called only when an exception
     * is thrown, and it runs on the IO thread.
     */
    fun upload(
        context: Context,
        layoutInfo: LayoutInfo,
        onError: (msg: String) -> Unit
    ): Boolean {
        val shaStr = layoutInfo.sha1
        for (job in uploadJobs) {
            if (shaStr == job.key) {
                return false
            }
        }

        uploadJobs[shaStr] = CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                layoutInfo.state = LayoutInfo.LayoutState.Uploading
            }
            try {
                val result = MoApplication.httpClient.uploadLayout(context, layoutInfo)

                val status: Any? = result["result"]
                when (status) {
                    "free_user_layout_count_exceed_limit" -> {
                        withContext(Dispatchers.Main) {
                            // A missing or non-Int value makes the cast throw, which lands in the
                            // catch below: the state goes back to Local and onError is called.
                            freeLimit = result["free_user_layout_count_limit"] as Int
                            premiumLimit = result["vip_user_layout_count_limit"] as Int
                            freeUserUploadLimitReached = true
                            layoutInfo.state = LayoutInfo.LayoutState.Local
                        }
                    }

                    "vip_user_layout_count_exceed_limit" -> {
                        withContext(Dispatchers.Main) {
                            premiumLimit = result["vip_user_layout_count_limit"] as Int
                            premiumUserUploadLimitReached = true
                            layoutInfo.state = LayoutInfo.LayoutState.Local
                        }
                    }
                    "already_uploaded", "success" -> {
                        withContext(Dispatchers.Main) {
                            layoutInfo.state = LayoutInfo.LayoutState.Synced
                        }

                        // The list is created off Main but filled on Main.
                        if (cloudLayoutList == null)
                            cloudLayoutList = arrayListOf()
                        withContext(Dispatchers.Main) {
                            // A stub carrying only the sha1 and an empty second argument, enough
                            // for the sha1 lookups in remove and shouldShowGetVipDialog.
                            cloudLayoutList?.add(LayoutInfo(layoutInfo.sha1, ""))
                        }
                    }
                    else -> {
                        withContext(Dispatchers.Main) {
                            layoutInfo.state = LayoutInfo.LayoutState.Local
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    layoutInfo.state = LayoutInfo.LayoutState.Local
                }
                // Falls back to the network_error string when the exception carries no message.
                onError(
                    e.localizedMessage ?: context.getString(R.string.network_error)
                )
            }
            withContext(Dispatchers.Main) {
                // Removed only after every state update, matching download.
                uploadJobs.remove(layoutInfo.sha1)
            }
        }
        return true
    }

    /**
     * Only the UI updates are posted to Main. File parsing and, when logged in, the server call
     * run on the calling thread. The Layouts screen starts a load on start and on resume, so loads
     * run one at a time: the first one extracts the layout files, the next one uses its caches.
     */
    @Synchronized
    fun loadLayouts(context: Context, deepLoad: Boolean) {
        CoroutineScope(Dispatchers.Main).launch {
            isLoading = true
        }

        val layoutFolder = LayoutParser.getLayoutFolderPath(context)
        // On the first load, the preset layouts come from getAllPresetLayouts and their sha1s are
        // cached. Later loads parse each cached sha1 and skip only files that are not found; other
        // exceptions leave loadLayouts.
        val buildInLayouts = if (buildInLayoutSha1List != null) {
            ArrayList<LayoutInfo>().also {
                buildInLayoutSha1List?.forEach { sha1 ->
                    try {
                        val path = (layoutFolder + sha1)
                        val layout = LayoutParser.parse(path)
                        // This branch marks layouts as BuildIn itself. The first-load branch keeps
                        // whatever state getAllPresetLayouts returns.
                        layout.state = LayoutInfo.LayoutState.BuildIn
                        it.add(layout)
                    } catch (fe: FileNotFoundException) {
                        fe.printStackTrace()
                    }
                }
            }
        } else {
            LayoutParser.getAllPresetLayouts(context).also {
                val sha1s = arrayListOf<String>()
                it.forEach { buildInLayout -> sha1s.add(buildInLayout.sha1) }
                buildInLayoutSha1List = sha1s
            }
        }

        // Same pattern for local layouts, using getAllLayouts(context, false) on the first load.
        val localLayouts = if (localLayoutSha1List != null) {
            ArrayList<LayoutInfo>().also {
                localLayoutSha1List?.forEach { sha1 ->
                    try {
                        val path = (layoutFolder + sha1)
                        LayoutParser.parse(path).apply {
                            state = LayoutInfo.LayoutState.Local
                        }.let { layout ->
                            it.add(layout)
                        }
                    } catch (fe: FileNotFoundException) {
                        fe.printStackTrace()
                    }
                }
            }
        } else {
            LayoutParser.getAllLayouts(
                context,
                false
            ).also {
                val sha1s = arrayListOf<String>()
                it.forEach { localLayout -> sha1s.add(localLayout.sha1) }
                localLayoutSha1List = sha1s
            }
        }

        //display build in and local layouts
        CoroutineScope(Dispatchers.Main).launch {
            // Clear and both adds run in one Main block, so the list is replaced in one step;
            // cloud entries follow in a later block.
            layoutList.clear()
            layoutList.addAll(buildInLayouts)
            layoutList.addAll(localLayouts)
        }

        // Cloud layouts are loaded and shown only for a logged-in user.
        if (MoApplication.user.isLoggedIn()) {
            val cloudLayouts = arrayListOf<LayoutInfo>()

            // Reuses the cached cloud list without a server call and recomputes Synced against the
            // freshly parsed local layouts. Each entry is first reset to Cloud, so one deleted
            // locally shows as Cloud again. Example: cloud [a, b] and local [b] give a Cloud and b
            // Synced, on both of b's objects.
            if (!deepLoad && cloudLayoutList != null) {
                cloudLayoutList?.forEach { cloudLayout ->
                    cloudLayout.state = LayoutInfo.LayoutState.Cloud
                    localLayouts.find { it.sha1 == cloudLayout.sha1 }.let {
                        if (it != null) {
                            cloudLayout.state = LayoutInfo.LayoutState.Synced
                            it.state = LayoutInfo.LayoutState.Synced
                        }
                    }
                }
            } else {
                // deepLoad, or no cache yet: fetch from the server. If it throws, the previous
                // cloudLayoutList stays and the partly built cloudLayouts is discarded.
                try {
                    MoApplication.httpClient.getLayouts().forEach { cloudLayout ->
                        localLayouts.find { it.sha1 == cloudLayout.sha1 }
                            .also {
                                if (it != null) {
                                    cloudLayout.state = LayoutInfo.LayoutState.Synced
                                    it.state = LayoutInfo.LayoutState.Synced
                                }
                            }
                        cloudLayouts.add(cloudLayout)
                    }
                    // The cache is replaced only after the whole fetch has succeeded.
                    cloudLayoutList = cloudLayouts
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            cloudLayoutList?.let {
                if (it.isNotEmpty()) {
                    CoroutineScope(Dispatchers.Main).launch {
                        it.forEach { cloudLayout ->
                            if (cloudLayout.state != LayoutInfo.LayoutState.Synced) {
                                // Synced entries are skipped because their local copy is already
                                // in the list.
                                layoutList.add(cloudLayout)
                            }
                        }
                    }
                }
            }
        }

        // Posted after the list updates, so it runs after them in the main thread's queue.
        CoroutineScope(Dispatchers.Main).launch {
            isLoading = false
        }
    }
}
