/*
 * Fetches a games catalogue from a connected host through the host file explorer's downloader,
 * fills Compose state lists with games and their ROMs, caches logo images locally, swaps display
 * names for translations fetched over HTTP, and starts a game on the host by sending a
 * shell-execute request over the peer connection. getAllGamesInfo has to run first, because it
 * sets gamesFolderLocally and gamesRootFolderOnHost, which the ROM and launch paths build on.
 * Download callbacks parse JSON off the main thread and post every list change to Main, while
 * translation runs on IO and caches its results in langBufferJson. Launch replies come back
 * through dataChannelEvent and are passed on through onGameLaunchResult.
 */
package com.zenrimex.gamecenter

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import com.zenrimex.core.MoApplication
import com.zenrimex.core.ui.mycomputer.MDownloader
import com.zenrimex.network.PeerConnectionClient
import com.zenrimex.utilities.MFile
import com.zenrimex.utilities.StringEx
import com.zenrimex.utilities.getNullableString
import com.zenrimex.utilitytools.HostFileExplorer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.nio.ByteBuffer
import java.util.Locale

class GameCenterPortalViewModel : ViewModel() {

    /**
     * Appended one entry at a time from Main-dispatched coroutines, and emptied only by
     * gameConsolesScreenExit, so a repeated fetch without that call adds entries after the
     * existing ones.
     */
    val gamesInfoList: SnapshotStateList<GameInfo> = mutableStateListOf()
    /**
     * Holds the ROMs of whichever game was last requested; romsScreenExit empties it.
     */
    val romsInfoList: SnapshotStateList<RomInfo> = mutableStateListOf()
    /**
     * Set by getAllGamesInfo; getAllRomsOfGame returns early while it is still null.
     */
    private var gamesFolderLocally: File? = null
    /**
     * Translation cache: key "games" holds game display-name translations, and each game's name
     * holds its ROM-name translations. Once a key is stored, later calls reuse it without a new
     * request.
     */
    private val langBufferJson = JSONObject()
    /**
     * Read on every access, so each fetch uses the language current at that moment, for example
     * "de" for a German locale.
     */
    private val currentLanguageCode: String
        get() = Locale.getDefault().language

    /**
     * Host-side path joined with backslashes, such as "D:\Data\games" when AppData is "D:\Data".
     * It stays empty until getAllGamesInfo gets past its early returns.
     */
    var gamesRootFolderOnHost: String = ""

    private fun getGamesFolderFile(context: Context): File {
        val path = "${context.getExternalFilesDir(null)}/games/"
        MFile.ensureDir(path)
        val folder = File(path)
        return folder
    }

    /**
     * Returns silently when there is no host explorer, no downloader or no known AppData folder.
     * Otherwise it starts an asynchronous download of the host's games config.json and returns
     * before the list fills.
     */
    fun getAllGamesInfo(context: Context) {
        val hostFileExplorer = MoApplication.hostFileExplorer ?: return
        val mDownloader = hostFileExplorer.mDownloader ?: return
        val gamesFolder = getGamesFolderFile(context)
        this.gamesFolderLocally = gamesFolder
        if (gamesFolder == null) return
        val appDataFolder =
            MoApplication.knownFoldersInHost?.get(HostFileExplorer.KnownFolder.KNOWN_FOLDER_APP_DATA)
                ?: return
        val gamesConfigUrl = "$appDataFolder\\games"
        this.gamesRootFolderOnHost = gamesConfigUrl

        // updateProgress is ignored. When a download fails, nothing changes and no translation is
        // attempted.
        val downloadJsonListener = object : MDownloader.DownloadListener {
            override fun updateProgress(downloadID: ULong, downloadSize: ULong, totalSize: ULong) {
            }

            override fun onComplete(file: File, downloadID: ULong, isSuccess: Boolean) {
                if (!isSuccess) return
                val fileStr = file.readText()

                try {
                    // Expects a top-level array of objects with string keys name, logo, folder,
                    // program, roms, cmd and display_name. A missing key throws JSONException,
                    // which ends the loop: entries already posted stay, and the translation step
                    // is skipped.
                    val gamesArray = JSONArray(fileStr)
                    for (i in 0 until gamesArray.length()) {
                        val s = gamesArray.getJSONObject(i)
                        val gameInfo = GameInfo(
                            name = s.getString("name"),
                            logo = s.getString("logo"),
                            folder = s.getString("folder"),
                            program = s.getString("program"),
                            roms = s.getString("roms"),
                            cmd = s.getString("cmd")
                        )
                        // The untranslated display_name text is the key looked up in the
                        // translation object later.
                        gameInfo.displayName.value = s.getString("display_name")
                        val logoImagePathRemote = "$gamesRootFolderOnHost\\${gameInfo.logo}"
                        val logoImagePathLocal =
                            (gamesFolder.absolutePath + File.separator + gameInfo.logo)
                        // A logo whose path resolves outside the games folder, such as "../x.png",
                        // is skipped, and its logoUrl is left unchanged.
                        if (isWithinFolder(gamesFolder, logoImagePathLocal)) {
                            getImgUrl(
                                localPath = logoImagePathLocal,
                                remoteUrl = logoImagePathRemote,
                                result = gameInfo.logoUrl
                            )
                        }
                        // The list is only mutated on Main. The onComplete callbacks run off the
                        // main thread.
                        CoroutineScope(Dispatchers.Main).launch {
                            gamesInfoList.add(gameInfo)
                        }
                    }

                    // download lang json
                    CoroutineScope(Dispatchers.IO).launch {
                        getAllGamesInfoLang()
                    }

                } catch (e: JSONException) {
                    e.printStackTrace();
                }
            }
        }

        mDownloader.downloadFile(
            gamesFolder,
            "$gamesConfigUrl\\config.json",
            showNotification = false,
            copyToDownloads = false,
            listener = downloadJsonListener
        )
        // Registered only when the download was actually requested; onCleared removes it.
        MoApplication.peerConnectionClient?.addDataChannelEvent(dataChannelEvent)
    }

    /**
     * Runs on IO. It uses the cached "games" translations if they exist; otherwise it fetches the
     * per-language JSON, caches it and applies it. Game names without a matching key keep their
     * config text.
     */
    private fun getAllGamesInfoLang() {
        try {
            // isNull is true when the key is absent, so the first call falls through to the fetch.
            if (!langBufferJson.isNull("games")) {
                CoroutineScope(Dispatchers.Main).launch {
                    gamesInfoList.forEach {
                        val gamesLang = langBufferJson.getJSONObject("games")
                        // Lookup uses the current display text, so a name that is already
                        // translated changes again only if its translated text is itself a key.
                        val str = gamesLang.getNullableString(it.displayName.value)
                        if (str != null) {
                            it.displayName.value = str
                        }
                    }
                }
                return
            }

            val langOfSystem = currentLanguageCode
            // don't have lang file of en
            if (langOfSystem == "en") return
            val langUrl = "https://static.portal.example/$langOfSystem.json"
            // A failed request or a non-JSON body lands in the catch before the put, so nothing is
            // cached and the next call tries again.
            val langJsonStr = MoApplication.httpClient.get(langUrl)
            val gamesLang = JSONObject(langJsonStr)
            langBufferJson.put("games", gamesLang)
            CoroutineScope(Dispatchers.Main).launch {
                gamesInfoList.forEach {
                    val gamesLang = langBufferJson.getJSONObject("games")
                    val str = gamesLang.getNullableString(it.displayName.value)
                    if (str != null) {
                        it.displayName.value = str
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same cache-then-fetch pattern as the games translation, but keyed by the game's name, with
     * the URL built from the game's folder and roms values plus the language code.
     */
    private fun getAllRomsLang(gameInfo: GameInfo) {
        if (langBufferJson.has(gameInfo.name)) {
            CoroutineScope(Dispatchers.Main).launch {
                romsInfoList.forEach {
                    // Applies to whatever romsInfoList holds when this runs on Main.
                    val romsLang = langBufferJson.getJSONObject(gameInfo.name)
                    val str = romsLang.getNullableString(it.name.value)
                    if (str != null) {
                        it.name.value = str
                    }
                }
            }
            return
        }

        val langOfSystem = currentLanguageCode
        // don't have lang file of en
        if (langOfSystem == "en") return
        try {
            val langUrl =
                "https://static.portal.example/${gameInfo.folder}/${gameInfo.roms}/$langOfSystem.json"
            val langJsonStr = MoApplication.httpClient.get(langUrl)
            Log.e("ds", "getLangUrl $langUrl, $langJsonStr")
            val romsLang = JSONObject(langJsonStr)
            langBufferJson.put(gameInfo.name, romsLang)
            CoroutineScope(Dispatchers.Main).launch {
                romsInfoList.forEach {
                    val romsLang = langBufferJson.getJSONObject(gameInfo.name)
                    val str = romsLang.getNullableString(it.name.value)
                    if (str != null) {
                        it.name.value = str
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Mirrors the games fetch one level down: local target "<games>/<folder>/<roms>", remote
     * "<root>\<folder>\<roms>\config.json".
     */
    fun getAllRomsOfGame(gameInfo: GameInfo) {
        val hostFileExplorer = MoApplication.hostFileExplorer ?: return
        val mDownloader = hostFileExplorer.mDownloader ?: return
        val gamesFolderLocally =
            gamesFolderLocally ?: return

        val targetFolderLocally =
            File("${gamesFolderLocally.absolutePath}/${gameInfo.folder}/${gameInfo.roms}")
        // folder or roms values that resolve outside the local games folder stop the call before
        // any directory creation, download or listener registration.
        if (!isWithinFolder(gamesFolderLocally, targetFolderLocally.path)) return
        val path = targetFolderLocally.absolutePath
        MFile.ensureDir(path)
        val gamesConfigUrl = "$gamesRootFolderOnHost\\${gameInfo.folder}\\${gameInfo.roms}"

        val downloadJsonListener = object : MDownloader.DownloadListener {
            override fun updateProgress(downloadID: ULong, downloadSize: ULong, totalSize: ULong) {
            }

            override fun onComplete(file: File, downloadID: ULong, isSuccess: Boolean) {
                if (!isSuccess) return
                val fileStr = file.readText()

                try {
                    // Each entry needs the string keys file, logo and name; a missing key ends
                    // parsing the same way as in the games list.
                    val gamesArray = JSONArray(fileStr)
                    for (i in 0 until gamesArray.length()) {
                        val s = gamesArray.getJSONObject(i)
                        val romInfo = RomInfo(
                            file = s.getString("file"),
                            logo = s.getString("logo")
                        )
                        romInfo.name.value = s.getString("name")

                        val logoImagePathRemote = "$gamesConfigUrl\\${romInfo.logo}"
                        // Backslashes become slashes, so "img\a.png" maps to "<target>/img/a.png"
                        // locally, while the remote URL keeps the original text; getImgUrl creates
                        // the "img" folder.
                        val logoImagePathLocal =
                            (targetFolderLocally.absolutePath + File.separator + romInfo.logo).replace(
                                "\\",
                                "/"
                            )
                        if (isWithinFolder(targetFolderLocally, logoImagePathLocal)) {
                            getImgUrl(
                                localPath = logoImagePathLocal,
                                remoteUrl = logoImagePathRemote,
                                result = romInfo.logoUrl
                            )
                        }
                        CoroutineScope(Dispatchers.Main).launch {
                            romsInfoList.add(romInfo)
                        }
                    }
                    CoroutineScope(Dispatchers.IO).launch {
                        getAllRomsLang(gameInfo)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }

        mDownloader.downloadFile(
            targetFolderLocally,
            "$gamesConfigUrl\\config.json",
            showNotification = false,
            copyToDownloads = false,
            listener = downloadJsonListener
        )
        MoApplication.peerConnectionClient?.addDataChannelEvent(dataChannelEvent)
    }


    /**
     * Canonical resolution collapses ".." and links before the prefix test. The added separator
     * makes the base itself fail, and rejects sibling folders such as "/x/games2" for base
     * "/x/games". Any exception counts as outside.
     */
    private fun isWithinFolder(base: File, path: String): Boolean {
        return try {
            val basePath = base.canonicalFile.path
            val targetPath = File(path).canonicalFile.path
            targetPath.startsWith(basePath + File.separator)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * An existing local file is published at once. Otherwise the image is downloaded into the
     * parent folder of localPath, and the downloaded file's path is published only on success.
     */
    fun getImgUrl(localPath: String, remoteUrl: String, result: MutableState<String>) {
        val localFile = File(localPath);
        if (localFile.exists()) {
            CoroutineScope(Dispatchers.Main).launch {
                result.value = localFile.absolutePath;
                Log.d("ds", "image exists locally localFile: $localFile")
            }
            return
        }

        val hostFileExplorer = MoApplication.hostFileExplorer ?: return
        val mDownloader = hostFileExplorer.mDownloader ?: return
        // Null only when localPath has no parent component; then nothing is downloaded.
        val folder = File(localPath).parentFile ?: return
        val logoFolderPath = folder.absolutePath
        MFile.ensureDir(logoFolderPath)
        val imgListener = object : MDownloader.DownloadListener {
            override fun onComplete(file: File, downloadID: ULong, isSuccess: Boolean) {
                if (isSuccess) {
                    CoroutineScope(Dispatchers.Main).launch {
                        result.value = file.absolutePath;
                        Log.d("ds", "image downloaded file: $file")
                    }
                }
            }

            override fun updateProgress(downloadID: ULong, downloadSize: ULong, totalSize: ULong) {
            }
        }

        mDownloader.downloadFile(
            destFolder = folder,
            targetPath = remoteUrl,
            showNotification = false,
            copyToDownloads = false,
            listener = imgListener
        )
    }

    /**
     * With root "D:\Data\games", folder "nes", program "emu.exe", roms "roms" and file
     * "mario.nes", the program is "D:\Data\games\nes\emu.exe". ROM_FULL_PATH gives the quoted
     * "D:\Data\games\nes\roms\mario.nes", ROM_REL_PATH gives the quoted "roms\mario.nes", and
     * ROM_NAME_WITHOUT_EXT gives an unquoted mario.
     */
    fun launchGame(gameInfo: GameInfo, romInfo: RomInfo) {

        val gameProgram = "${gamesRootFolderOnHost}\\${gameInfo.folder}\\${gameInfo.program}"
        val cmd = gameInfo.cmd
        val args =
            when (cmd) {
                "\$(ROM_FULL_PATH)" ->
                    "\"${gamesRootFolderOnHost}\\${gameInfo.folder}\\${gameInfo.roms}\\${romInfo.file}\""

                "\$(ROM_REL_PATH)" ->
                    "\"${gameInfo.roms}\\${romInfo.file}\""

                "\$(ROM_NAME_WITHOUT_EXT)" ->
                    romInfo.file.substringBeforeLast(".")

                else ->
                    "\"${gamesRootFolderOnHost}\\${gameInfo.folder}\\${gameInfo.roms}\\${romInfo.file}\""
            }

        val operation = "open"

        // Two header bytes followed by three null-terminated UTF-16LE strings, in the order
        // operation, program, arguments.
        val msgBytes = byteArrayOf(PeerConnectionClient.RTC_RQ_API, PeerConnectionClient.RTC_RQ_API_SHELLEXECUTE) +
                StringEx.getUTF16LEBytesWithNullTerminated(operation) +
                StringEx.getUTF16LEBytesWithNullTerminated(gameProgram) +
                StringEx.getUTF16LEBytesWithNullTerminated(args)
        Log.d(
            "ds",
            "RTC_RQ_API_SHELLEXECUTE: $operation, $gameProgram, $args"
        )
        // Without a peer client nothing is sent, and onGameLaunchResult is never called.
        MoApplication.peerConnectionClient?.sendToMBusChannel(msgBytes)
    }

    /**
     * Clearing on exit stops the next fetch from appending after stale entries.
     */
    fun gameConsolesScreenExit() {
        gamesInfoList.clear()
    }

    fun romsScreenExit() {
        romsInfoList.clear()
    }

    /**
     * Indexed reads leave the buffer position unchanged. getInt(2) reads four bytes in the
     * buffer's byte order: a result of 42 reports true, and a result of 2 reports false.
     */
    val dataChannelEvent = object : PeerConnectionClient.DataChannelEvent {
        override fun onMessage(data: ByteBuffer) {
            Log.e("ds", "RTC_ onMessage " + data[0].toInt())
            // reply to the shell execute request; a result above 32 counts as success
            if (data[0].toInt() == 0x11 && data[1].toInt() == 0) {
                val result = data.getInt(2)
                onGameLaunchResult(result > 32)
            }
        }
    }

    /**
     * Unregistering stops the peer client from calling into this cleared model.
     */
    override fun onCleared() {
        super.onCleared()
        Log.d("ds", "GameCenterPortalViewModel onCleared")
        MoApplication.peerConnectionClient?.removeDataChannelEvent(dataChannelEvent)
    }

    /**
     * No-op by default; the caller assigns it to receive each launch outcome from
     * dataChannelEvent, with no thread switch in between.
     */
    var onGameLaunchResult: (Boolean) -> Unit = {}
}
