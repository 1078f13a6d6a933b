/*
 * Each emitted value asks the view model to show the pager's current picture on the host computer.
 * A matching upload record with a non-blank finalPath is used directly. Otherwise a host path is
 * built from the host's known Pictures folder and the file's name. The emitted Int itself is
 * ignored, because only pagerState.currentPage selects the file.
 */
package com.zenrimex.core.ui.projector

import android.util.Log

import androidx.compose.foundation.pager.PagerState

import com.zenrimex.core.MoApplication
import com.zenrimex.core.ui.mycomputer.MUploader
import com.zenrimex.utilitytools.HostFileExplorer

import kotlinx.coroutines.flow.FlowCollector

class PictureProjectorFlowCollector(
        private val picPaths: List<String>,
        private val pagerState: PagerState,
        private val viewModel: PictureProjectorScreenViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // currentPage must be a valid index into picPaths.
        val filePath = picPaths[pagerState.currentPage]
        Log.e("ds", "uploadContextList find $filePath")
        val uploadContext = viewModel.uploadContextList.find {

            filePath == it.filePath

        }

        if (uploadContext != null) {
            Log.e("ds", "uploadContextList found $filePath")
            // A blank finalPath falls through to the Pictures-folder guess below.
            if (uploadContext.finalPath.isNotBlank()) {
                viewModel.displayPictureOnHost(uploadContext.finalPath)
                return
            }
        }

        val picturesFolder =
                MoApplication.knownFoldersInHost?.get(HostFileExplorer.KnownFolder.KNOWN_FOLDER_PICTURE) ?: return

        if (picturesFolder.isEmpty()) return

        var formattedPicturesFolder = picturesFolder
        // The host path uses '\\' separators, so folder "D:\Pics" and file "/sdcard/DCIM/a.jpg"
        // give "D:\Pics\a.jpg".
        if (picturesFolder.last() != '\\') {
            formattedPicturesFolder += '\\'
        }


        val slashIndex = filePath.lastIndexOf('/')
        // A path with no '/' has no file name to extract, so nothing is shown.
        if (slashIndex == -1) {
            return
        }


        val picName = filePath.substring(slashIndex + 1)
        val filenameInHost = formattedPicturesFolder + picName

        viewModel.displayPictureOnHost(filenameInHost)
    }

}
