/*
 * Takes a photo with the device camera and, when the connected host supports file browsing and is
 * authenticated, uploads it to the host's pictures folder and opens it there.
 * registerForActivityResult must be called first, because takePhone and requestCameraPermission go
 * through launchers that stay null until then, so their launch calls would do nothing. takePhone
 * checks host support and camera permission; dispatchTakePictureIntent then creates a temporary
 * file, records its path in currentPhotoPath and starts the camera. The activity result copies the
 * photo to the gallery and passes an UploadContext to the host uploader. Upload callbacks are
 * matched back to stored contexts and reported to statusListener on the main thread.
 */
package com.zenrimex.core.ui.main

import android.Manifest.permission.CAMERA
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.zenrimex.core.MoApplication
import com.zenrimex.core.ui.mycomputer.MUploader
import com.zenrimex.utilities.MFile
import com.zenrimex.utilitytools.HostFileExplorer
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PhotoUploader {
    /**
     * Set to true when Android says a rationale should be shown, so observing Compose UI can show
     * a dialog and later call requestCameraPermission.
     */
    var needShowCameraPermissionDialog by mutableStateOf(false)
    private var resultLauncher: ActivityResultLauncher<Intent>? = null
    private var cameraPermissionResultLauncher: ActivityResultLauncher<String>? = null
    /**
     * Written by createImageFile and read by the camera result callback; each launch overwrites
     * it, so only the latest capture is copied and uploaded.
     */
    private var currentPhotoPath: String? = null
    interface StatusListener {
        fun onCameraLaunchFailed()
        fun onUploadBegin()
        fun onProgress(progress: Int)
        fun onSuccess()
        fun onUploadFailed()
    }

    var statusListener: StatusListener? = null
    
    /**
     * Keeps every context handed to the uploader so that callbacks, which identify an upload by
     * paths or by uploadID, can be matched back to it.
     */
    private val uploadContextList = arrayListOf<MUploader.UploadContext>()
    private val uploadFileStatusListener = object : MUploader.UploadFileStatusListener {
        // The host already holds the same file, so the existing copy at finalPath is opened and
        // reported as a success; if no context matches both paths, nothing is reported.
        override fun onIdenticalFileFound(sourcePath: String, targetFolderPath: String, finalPath: String) {
            val context = uploadContextList.firstOrNull {it.filePath == sourcePath && it.targetFolderPath == targetFolderPath}
            context?.apply {
                MoApplication.openOnPC(finalPath)
                CoroutineScope(Dispatchers.Main).launch {
                    statusListener?.onSuccess()
                }
            }
        }
        override fun onSuccess(uploadID: ULong) {
            // Only uploads started by this instance are acted on; an unknown uploadID is ignored.
            val context = uploadContextList.firstOrNull {it.uploadID == uploadID}
            context?.apply {
                Log.e("ds", "upload file onSuccess, displayPictureOnHost, $finalPath")
                MoApplication.openOnPC(finalPath)
                CoroutineScope(Dispatchers.Main).launch {
                    statusListener?.onSuccess()
                }
            }
        }

        override fun onProgress(uploadID: ULong, uploadedSize: Long, totalSize: Long) {
            // The division is done in Double to avoid integer truncation, e.g. 512 of 2048 bytes
            // gives 0.25 * 100 = 25; fractions are cut off by toInt.
            val progress = ((uploadedSize / totalSize.toDouble()) * 100).toInt()
            CoroutineScope(Dispatchers.Main).launch {
                statusListener?.onProgress(progress)
            }
        }

        // Failure is reported without looking up a stored context.
        override fun onFailed(sourcePath: String, targetFolderPath: String) {
            CoroutineScope(Dispatchers.Main).launch {
                statusListener?.onUploadFailed()

            }

        }
    }




     /**
      * Registers the camera-result and permission callbacks. The ActivityResult API requires this
      * before the activity reaches STARTED.
      */
     fun registerForActivityResult(activity: ComponentActivity) {
         resultLauncher = activity.registerForActivityResult(
             ActivityResultContracts.StartActivityForResult()
         ) { result: ActivityResult? ->
             if (result!!.resultCode == Activity.RESULT_OK) {
                 //copy to photo gallery
                 currentPhotoPath?.apply {
                     val file = File(this)
                     MFile.copyFileToPictures("zenrimex", activity, file)
                 }//end copy file to pictures

                 // Without file-explorer support or an authenticated host, the photo is only kept
                 // locally and no upload callbacks fire.
                 if (MoApplication.peerConnectionClient?.hostSupportFileExplorer() == true) {
                     if (MoApplication.connectedHost?.isAuthenticated == true) {
                         //upload file to host
                         val insidePhotoPath = currentPhotoPath
                         // If the known-folder map or its pictures entry is missing, nothing is
                         // uploaded.
                         val targetFolderPath = MoApplication.knownFoldersInHost?.get(HostFileExplorer.KnownFolder.KNOWN_FOLDER_PICTURE)
                         if (insidePhotoPath != null && targetFolderPath != null ) {
                             CoroutineScope(Dispatchers.Main).launch {
                                 statusListener?.onUploadBegin()
                             }

                             val  uploadContext= MUploader.UploadContext(
                                 true, null, null, insidePhotoPath, targetFolderPath, uploadFileStatusListener
                             )
                             MoApplication.hostFileExplorer?.mUploader?.uploadFile(uploadContext)
                             uploadContextList.add(uploadContext)
                         }//end upload file to host
                     }//end is authenticated
                 }//end upload to host

             }//end taken photo successfully

         }


         cameraPermissionResultLauncher =
             activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) {
                 // Checks the permission state again instead of using the callback's granted flag;
                 // on grant it goes straight to the camera.
                 if (ContextCompat.checkSelfPermission(
                         activity,
                         CAMERA
                     ) == PackageManager.PERMISSION_GRANTED
                 ) {
                     dispatchTakePictureIntent(activity)
                 } else {
                     statusListener?.onCameraLaunchFailed()
                 }
             }


     }




    @SuppressLint("SimpleDateFormat")
    @Throws(IOException::class)
    private fun createImageFile(context: Context): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // createTempFile adds generated characters between this prefix and the ".jpg" suffix, so
        // repeated captures in the same second get distinct names.
        val imageFileName = "JPEG_${timeStamp}_"
        // This may be null when external storage is unavailable, and createTempFile then uses the
        // default temporary directory.
        val storageDir: File? = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
                imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir /* directory */
        ).apply {
            // Remember the path of the created file
            currentPhotoPath = absolutePath
        }
    }

    private fun dispatchTakePictureIntent(activity: ComponentActivity) {

        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
            // Ensure that there's a camera activity to handle the intent
            takePictureIntent.resolveActivity(activity.packageManager)?.also {
                // Create the File where the photo should go

                var photoFile: File? = null
                try {
                    photoFile = createImageFile(activity)
                } catch (ex: IOException) {
                    // Error occurred while creating the File
                    ex.printStackTrace()
                    // photoFile stays null here, so the camera is not launched.
                    statusListener?.onCameraLaunchFailed()
                }
                // Continue only if the File was successfully created
                photoFile?.also {
                    // The authority must match a FileProvider declared for this package with the
                    // ".fileProvider" suffix, so the camera app can write into this app-private
                    // file.
                    val photoURI: Uri = FileProvider.getUriForFile(
                            activity,
                            "${activity.applicationInfo.packageName}.fileProvider",
                            it)
                    // With EXTRA_OUTPUT the camera writes the full image to the file, and the
                    // result callback finds it via currentPhotoPath.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    resultLauncher?.launch(takePictureIntent)
                }
            }
        }
    }

    fun requestCameraPermission() {
        cameraPermissionResultLauncher?.launch(CAMERA)
    }

    /**
     * Returns true only when permission is already held. Otherwise it either raises the dialog
     * flag or starts a request, and returns false; on a grant the request's own callback starts
     * the camera.
     */
    private  fun isCameraPermissionsGranted(activity: ComponentActivity): Boolean {
        if (ContextCompat.checkSelfPermission(activity, CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, CAMERA)) {
                needShowCameraPermissionDialog = true
            } else {
                // No explanation needed; request the permission
                requestCameraPermission()
            }
        } else {
            // Permission has already been granted
            return true
        }
        return false
    }

    /**
     * Entry point for a capture; does nothing unless the host supports file browsing.
     */
    fun takePhone(activity: ComponentActivity) {
        if (MoApplication.peerConnectionClient?.hostSupportFileExplorer() == true) {
            if (isCameraPermissionsGranted(activity)) {
                dispatchTakePictureIntent(activity)
            }
        }
    }
}
