/*
 * Holds byte codes for a file request and reply protocol, along with an activity whose Compose
 * content is empty. Request, upload sub-request and reply codes each form their own numbering, and
 * reply codes repeat values (0, 1 and 2 each appear more than once), so a code only has meaning
 * together with the message kind it appears in.
 */
package com.zenrimex.core.ui.mycomputer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class FileExplorerActivity : ComponentActivity() {

    companion object {

        /**
         * Upload flags, a separate set of values from the request and reply codes.
         */
        const val UPLOAD_FILE_FLAG_OVERWRITE: Byte = 0
        const val UPLOAD_FILE_FLAG_KEEP_BOTH: Byte = 1
        const val UPLOAD_FILE_FLAG_KEEP_BOTH_UNLESS_IDENTICAL: Byte = 2
        const val UPLOAD_FILE_FLAG_ASK_PEER: Byte = 3

        const val MFILE_RQ_LIST_DIR: Byte = 0
        const val MFILE_RQ_DOWNLOAD_FILE: Byte = 1
        const val MFILE_RQ_REMOVE_FILE: Byte = 2
        const val MFILE_RQ_OPEN_URL: Byte = 3
        const val MFILE_RQ_DOWNLOAD_FILE_CANCEL: Byte = 4
        const val MFILE_RQ_RENAME: Byte = 5
        const val MFILE_RQ_DOWNLOAD_FILE_RESUME: Byte = 6
        const val MFILE_RQ_GET_KNOWN_FOLDER_PATH: Byte = 7
        const val MFILE_RQ_UPLOAD_FILE: Byte = 8
        const val MFILE_RQ_DISPLAY_NAME: Byte = 11

        /**
         * Sub-codes under the upload request; their values equal the third bytes 00, 01 and 02
         * that MUploader puts after 06 08.
         */
        const val MFILE_RQ_UPLOAD_FILE_APPLY: Byte = 0
        const val MFILE_RQ_UPLOAD_FILE_SLICE: Byte = 1
        const val MFILE_RQ_UPLOAD_FILE_CANCEL: Byte = 2

        const val MFILE_RP_FILE_LIST: Byte = 0
        const val MFILE_RP_DOWNLOAD_FILE_BEGIN: Byte = 0
        const val MFILE_RP_DOWNLOAD_FILE_SLICE: Byte = 1
        const val MFILE_RP_DOWNLOAD_FILE_RESUME: Byte = 2
        const val MFILE_RP_REMOVE_FILE: Byte = 3
        const val MFILE_RP_DOWNLOAD_FILE: Byte = 4
        const val MFILE_RP_DOWNLOAD_FILE_CANCEL: Byte = 5
        const val MFILE_RP_RENAME: Byte = 2
        const val MFILE_RP_DISPLAY_NAME: Byte = 1
        const val MFILE_RP_GET_KNOWN_FOLDER_PATH: Byte = 6
        /**
         * Equal in value to the second byte of the upload replies that MUploader handles.
         */
        const val MFILE_RP_UPLOAD_FILE: Byte = 7
        const val MFILE_RP_UPLOAD_FILE_SUCCESS: Byte = 1
        const val MFILE_RP_UPLOAD_FILE_APPROVED: Byte = 0
        const val MFILE_RP_UPLOAD_FILE_FAILED: Byte = 2
        const val MFILE_RP_UPLOAD_FILE_APPLY_FAILED: Byte = 3
        const val MFILE_RP_UPLOAD_FILE_IDENTICAL_FOUND: Byte = 4

        /**
         * A single backslash character.
         */
        const val ROOT_DIR: String = "\\"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The content lambda is empty, so the activity shows no UI of its own.
        setContent {
        }
    }
}
