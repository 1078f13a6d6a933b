package com.zenrimex.core.ui.main

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.zenrimex.core.ui.mycomputer.`ComposableSingletons$FileExplorerActivityKt`

/**
 * Request and reply codes reuse the same byte values, such as 0 for both MFILE_RQ_LIST_DIR and
 * MFILE_RP_FILE_LIST, so a code identifies a message only together with its direction and message
 * family.
 */
class FileExplorerActivity : ComponentActivity() {
    companion object {
        const val UPLOAD_FILE_FLAG_OVERWRITE: Byte = 0
        const val UPLOAD_FILE_FLAG_KEEP_BOTH: Byte = 1
        const val UPLOAD_FILE_FLAG_KEEP_BOTH_UNLESS_IDENTICAL: Byte = 2
        const val UPLOAD_FILE_FLAG_ASK_PEER: Byte = 3
        /**
         * The escaped literal is a single backslash character, so this root path has length 1.
         */
        const val ROOT_DIR = "\\"
        const val MFILE_RQ_LIST_DIR: Byte = 0

        const val MFILE_RP_UPLOAD_FILE_APPROVED: Byte = 0

        /* upload success */
        const val MFILE_RP_UPLOAD_FILE_SUCCESS: Byte = 1
        const val MFILE_RP_UPLOAD_FILE_FAILED: Byte = 2
        const val MFILE_RP_UPLOAD_FILE_APPLY_FAILED: Byte = 3

        /* server already has an identical file */
        const val MFILE_RP_UPLOAD_FILE_IDENTICAL_FOUND: Byte = 4
        const val MFILE_RQ_DISPLAY_NAME: Byte = 0x0b
        const val MFILE_RP_DISPLAY_NAME: Byte = 1
        const val MFILE_RP_FILE_LIST: Byte = 0
        const val MFILE_RQ_DOWNLOAD_FILE: Byte = 1
        const val MFILE_RP_DOWNLOAD_FILE_SLICE: Byte = 1
        const val MFILE_RQ_OPEN_URL: Byte = 3
        const val MFILE_RQ_REMOVE_FILE: Byte = 2
        const val MFILE_RP_REMOVE_FILE: Byte = 3
        const val MFILE_RQ_RENAME: Byte = 5
        const val MFILE_RP_RENAME: Byte = 2

        /***
         * The client confirms the download will resume, and request for continue
         */
        const val MFILE_RQ_DOWNLOAD_FILE_RESUME: Byte = 6

        const val MFILE_RP_DOWNLOAD_FILE_BEGIN: Byte = 0
        const val MFILE_RP_DOWNLOAD_FILE_RESUME: Byte = 2
        const val MFILE_RQ_DOWNLOAD_FILE_CANCEL: Byte = 4
        const val MFILE_RP_DOWNLOAD_FILE_CANCEL: Byte = 5
        const val MFILE_RP_DOWNLOAD_FILE: Byte = 4
        const val MFILE_RQ_GET_KNOWN_FOLDER_PATH: Byte = 7
        const val MFILE_RP_GET_KNOWN_FOLDER_PATH: Byte = 6
        /**
         * The upload apply and slice codes repeat the list-dir and download request values, so
         * they must be read in a separate context.
         */
        const val MFILE_RQ_UPLOAD_FILE_APPLY: Byte = 0
        const val MFILE_RQ_UPLOAD_FILE_SLICE: Byte = 1
        const val MFILE_RQ_UPLOAD_FILE: Byte = 8
        const val MFILE_RP_UPLOAD_FILE: Byte = 7
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme, a full-size Surface, then FileExplorerScreen.
        setContent(content = `ComposableSingletons$FileExplorerActivityKt`.`lambda$_539879061`)
    }
}
