package com.zenrimex.utilities

import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap

/**
 * Picks the MIME type of a file from its extension and builds the intent that opens it in
 * another app.
 */
object OpenFileSelector {
    fun getMIMEType(path: String): String {
        val extension = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "*/*"
    }

    fun getIntent(uri: Uri, path: String): Intent {
        return Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, getMIMEType(path))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
