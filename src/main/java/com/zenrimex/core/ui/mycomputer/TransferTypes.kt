/*
 * Pairs each transfer direction with the string and drawable resource ids that label it.
 */
package com.zenrimex.core.ui.mycomputer

import com.zenrimex.core.R

enum class TransferTypes(val title: Int, val icon: Int) {
    Download(R.string.download, R.drawable.baseline_download_24),
    Upload(R.string.upload, R.drawable.baseline_file_upload_24)
}
