/*
 * Stateless file helpers for the app: removing layout folders, hashing layout streams, exporting
 * files to the shared Pictures or Downloads collections, working out names and suffixes, and
 * making and clearing temporary folders under the external cache directory. The export methods
 * insert a MediaStore row on Android Q and later, and on older versions build a FileProvider URI
 * under the public directory; both then copy bytes through the content resolver. The temporary
 * folders and genRandomString share one naming scheme of epoch milliseconds, an underscore and a
 * number from 0 to 999. deleteTempFolder clears the whole external cache directory through
 * deleteFileOrFolder, deleteDirectory and deleteFile, which recurse depth first.
 */
package com.zenrimex.utilities

import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import androidx.core.content.FileProvider
import com.zenrimex.controls.LayoutInfo
import com.zenrimex.controls.LayoutParser
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest

object MFile {
    fun removeLayout(context: Context, layout: LayoutInfo) {
        // Files found for the layout's sha1 are deleted one by one first, and then the folder
        // named by that sha1 is deleted recursively to catch anything left, such as subfolders.
        val fileList = LayoutParser.getLayoutFiles(context, layout.sha1)
        for (file in fileList) {
            file.delete()
        }
        //delete the folder
        val path = LayoutParser.getLayoutFolderPath(context) + layout.sha1
        deleteRecursive(File(path))
    }

    /**
     * Children are deleted before their parent because File.delete fails on a non-empty directory;
     * delete results are ignored, and a null from listFiles just skips the children.
     */
    private fun deleteRecursive(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory) {
            fileOrDirectory.listFiles()?.let { children ->
                for (child in children) {
                    deleteRecursive(child)
                }
            }
        }
        fileOrDirectory.delete()
    }

    /**
     * Reads the stream to its end and returns 40 lowercase hex digits, plus a trailing "w" for
     * widgets (41 characters). The stream is closed when it has been read.
     */
    fun createLayoutSha1(file: InputStream, isWidget: Boolean): String {
        // SHA-1 gives 20 bytes, which toHex turns into 40 characters.
        val digest = MessageDigest.getInstance("SHA-1")
        val buf = ByteArray(8192)
        var len: Int
        file.use {
            do {
                // Only -1 ends the loop; a read of 0 bytes is skipped, not treated as the end.
                len = file.read(buf)
                if (len > 0) {
                    digest.update(buf, 0, len)
                }
            } while (len != -1)
        }

        val sha1 = digest.digest().toHex()
        if (isWidget)
            return "${sha1}w"
        else
            return sha1
    }

    /**
     * A Byte formatted with %02x prints as unsigned, so -1 becomes "ff" and 10 becomes "0a".
     */
    private fun ByteArray.toHex(): String = joinToString("") { b -> "%02x".format(b) }

    fun hasPermission(context: Context, permission: String): Boolean {
        try {
            // requestedPermissions lists the permissions declared in the manifest, so this reports
            // whether the permission is requested, not whether it was granted; any exception
            // yields false.
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            val packagePermissions = packageInfo.requestedPermissions
            if (packagePermissions != null) {
                for (item in packagePermissions) {
                    if (item == permission) {
                        return true
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return false
    }

    fun copyFromSharedUriTo(from: InputStream, to: String) {
        // Only the output stream is closed here; the caller still owns and must close from.
        FileOutputStream(to).use { fos ->
            val data = ByteArray(1024)
            var count: Int

            while (from.read(data).also { count = it } != -1) {
                fos.write(data, 0, count)
            }
        }
    }

    /**
     * Returns the target URI even if the copy fails with FileNotFoundException, and null only when
     * the MediaStore insert returns null.
     */
    fun copyFileToPictures(folderName: String, context: Context, pic: File): Uri? {
        val contentResolver = context.contentResolver
        val relativeLocation = Environment.DIRECTORY_PICTURES + File.separator + folderName
        var uri: Uri? = null
        if (SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, pic.name)
                put(MediaStore.Images.Media.MIME_TYPE, OpenFileSelector.getMIMEType(pic.absolutePath))
                put(MediaStore.Images.Media.RELATIVE_PATH, relativeLocation)
            }
            uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        } else {
            val externalDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES
            )
            // The older path needs a FileProvider declared with this authority that covers the
            // public Pictures directory, or getUriForFile throws.
            val appFileProviderAuthority = context.packageName + ".fileProvider"
            //try to create the folder
            val folder = File(externalDir, folderName + File.separator)
            if (!folder.exists()) {
                // mkdir creates only the last level, so the public Pictures directory must already
                // exist for the folder to be made; the result is not checked.
                folder.mkdir()
            }
            uri = FileProvider.getUriForFile(
                context, appFileProviderAuthority,
                File(externalDir, folderName + File.separator + pic.name)
            )
        }
        if (uri != null) {
            try {
                // openOutputStream may return null, which is why every write uses it?; in that
                // case nothing is copied but the URI is still returned.
                contentResolver.openOutputStream(uri).use {
                    val buffer = ByteArray(1024)
                    var bytesRead = 0
                    BufferedInputStream(
                        FileInputStream(
                            pic.absoluteFile
                        )
                    ).use { input ->
                        while (input.read(buffer, 0, 1024).also {
                                bytesRead = it
                            } != -1) {
                            it?.write(buffer, 0, bytesRead)
                        }
                        it?.flush()
                    }
                }
            } catch (fileNotFound: FileNotFoundException) {
                fileNotFound.printStackTrace()
            }
        }
        return uri
    }

    /**
     * Unlike copyFileToPictures, this catches nothing, so a missing source file or an unopenable
     * URI throws to the caller; the older path writes straight into the public Downloads directory
     * with no subfolder.
     */
    fun copyFileToDownloads(context: Context, downloadedFile: File): Uri? {
        val resolver = context.contentResolver
        val uri: Uri?

        if (SDK_INT >= Build.VERSION_CODES.Q) {
            val details = ContentValues().apply {
                put(
                    MediaStore.Downloads.DISPLAY_NAME,
                    downloadedFile.name
                )
                put(
                    MediaStore.Downloads.MIME_TYPE,
                    OpenFileSelector.getMIMEType(
                        downloadedFile.absolutePath
                    )
                )

                put(
                    MediaStore.Downloads.SIZE,
                    downloadedFile.length()
                )
            }

            // If the insert returns null, the let block is skipped and null is returned with
            // nothing copied.
            uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, details)

        } else {
            val externalDir =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            uri = FileProvider.getUriForFile(
                context,
                context.packageName + ".fileProvider",
                File(externalDir, downloadedFile.name)
            )
        }

        uri?.let { mediaUri ->
            resolver.openOutputStream(mediaUri).use {
                val buffer = ByteArray(1024)
                var bytesRead = 0
                BufferedInputStream(
                    FileInputStream(
                        downloadedFile.absoluteFile
                    )
                ).use { input ->
                    while (input.read(buffer, 0, 1024).also {
                            bytesRead = it
                        } != -1) {
                        it?.write(buffer, 0, bytesRead)
                    }
                    it?.flush()
                }
            }

        }

        return uri
    }

    fun ensureDir(path: String) {
        val f = File(path)
        if (!f.exists()) {
            // mkdirs also creates missing parents; failure is not reported.
            f.mkdirs()
        }
    }

    fun getFileNameSuffix(fileName: String): String {
        var suffix = ""
        // The suffix is the text after the last dot: "a.tar.gz" gives "gz", "README" gives "", and
        // "x." gives "".
        var pos = fileName.lastIndexOf(".")
        if (pos != -1) {
            suffix = fileName.substring(pos + 1)
        }
        return suffix
    }

    fun getFileSuffix(file: File): String {
        return getFileNameSuffix(file.name)
    }

    fun getUriSuffix(context: Context, uri: Uri): String {
        // Returns "" when no name can be found for the URI.
        val fileName: String? = getFileName(context, uri)
        if (fileName != null) {
            Log.e("ds", "getFileName, $fileName")
            return getFileNameSuffix(fileName)
        }
        return ""
    }

    fun getFileName(context: Context, uri: Uri): String? {
        var result: String? = null
        // For content URIs, DISPLAY_NAME is read from the first row; if the query, the row or the
        // column is missing, the last path segment is used instead.
        if (uri.scheme == "content") {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (idx != -1) {
                        result = cursor.getString(idx)
                    }
                }
            }
        }
        if (result == null) {
            uri.path?.let {
                // For the path "/storage/x/pic.png" the result is "pic.png"; a path with no '/'
                // leaves the result null.
                val cut = it.lastIndexOf('/')
                if (cut != -1) {
                    result = it.substring(cut + 1)
                }
            }
        }
        Log.e("ds", "getFileName from uri: $result")
        return result
    }

    fun getFileNameWithoutSuffix(file: File): String {
        var fileName = file.name
        // "a.tar.gz" gives "a.tar", and ".hidden" gives "" because its only dot is at index 0.
        val pos = fileName.lastIndexOf(".")
        if (pos != -1) {
            fileName = fileName.substring(0, pos)
        }
        return fileName
    }

    fun generateRandomTempFolder(context: Context): File? {
        // externalCacheDir is null when external storage is unavailable, and then this returns
        // null.
        var baseTempFolder: File? = context.externalCacheDir

        if (baseTempFolder != null) {
            var tempFolderStr: String

            do {
                // Names look like "<millis>_42/"; the loop draws again until the path does not
                // exist yet.
                val randomStr = ((Math.random() * 1_000).toInt()).toString()
                val currentDateTime = System.currentTimeMillis()

                tempFolderStr =
                    baseTempFolder.absolutePath + "/" + currentDateTime + "_" + randomStr + File.separator
            } while (File(tempFolderStr).exists())

            ensureDir(tempFolderStr)

            return File(tempFolderStr)
        }

        return null
    }

    /**
     * Names are compared ignoring case. If "photo.jpg" exists, the result is "photo(1).jpg", and
     * if that exists too, "photo(2).jpg". Each rename restarts the scan with a fresh listing; an
     * unreadable folder returns the preferred name unchanged.
     */
    fun generateUniqueFileName(destFolder: String, preferName: String, suffix: String): String {
        var theName = "$preferName.$suffix"
        var counter = 1

        do {
            var filenameExists = false
            val names = File(destFolder).list()
            if (names != null) {
                for (name in names) {
                    if (name.equals(theName, ignoreCase = true)) {
                        theName = "$preferName($counter).$suffix"
                        counter++
                        filenameExists = true
                        break
                    }
                }
            }

            if (!filenameExists) break

        } while (true)

        return theName
    }

    fun genRandomString(): String {
        // Same format as the temp folder names, but uniqueness is not checked here.
        val randomStr = ((Math.random() * 1_000).toInt()).toString()
        val currentDateTime = System.currentTimeMillis()
        return "${currentDateTime}_$randomStr"
    }

    fun deleteTempFolder(context: Context) {
        // Deletion runs on a new thread, so this returns at once, possibly before anything is
        // removed. It clears every entry of externalCacheDir, not only the folders made by
        // generateRandomTempFolder.
        Thread {
            val baseTempFolder: File? = context.externalCacheDir
            baseTempFolder?.listFiles()?.forEach {
                deleteFileOrFolder(it.absolutePath)
            }
        }.start()
    }

    private fun deleteFileOrFolder(sPath: String): Boolean {
        val file = File(sPath)
        // A missing path returns false without touching anything.
        if (!file.exists()) {
            return false
        } else {
            return if (file.isFile) {
                file.delete()
            } else {      // directory
                deleteDirectory(sPath)
            }
        }
    }

    private fun deleteFile(sPath: String): Boolean {
        var flag = false
        val file = File(sPath)
        // is file exist, and is a file
        if (file.isFile && file.exists()) {
            flag = file.delete()
        }
        return flag
    }

    /**
     * delete the folder, including the files inside it
     */
    private fun deleteDirectory(sPath: String): Boolean {
        var flag: Boolean
        // if the folder path does not end with file separator, add it automatically
        var sPath = sPath
        // The separator is added so the folder's File is built from a path with a trailing
        // separator.
        if (!sPath.endsWith(File.separator)) {
            sPath += File.separator
        }
        val dirFile = File(sPath)
        // is the dir exists, abort if it does not
        if (!dirFile.exists() || !dirFile.isDirectory) {
            return false
        }
        flag = true
        // delete the files inside the folder
        val files: Array<File> = dirFile.listFiles() ?: emptyArray()

        // The loop stops at the first child that fails, leaving the later children and the folder
        // itself in place, and false is returned.
        for (file in files) {
            // is file
            if (file.isFile) {
                flag = deleteFile(file.absolutePath)
                if (!flag) break
            } else {
                // recursion
                flag = deleteDirectory(file.absolutePath)
                if (!flag) break
            }
        }
        if (!flag) return false
        // delete the folder itself
        return if (dirFile.delete()) {
            true
        } else {
            false
        }
    }

    /**
     * Copy a file
     * @param oldPath File path being copied
     * @param newPath Places a copy of the file
     */
    fun copyFile(oldPath: String, newPath: String) {
        var byteread = 0
        val oldfile = File(oldPath)
        // A missing source does nothing and reports nothing; an existing file at newPath is
        // overwritten.
        if (oldfile.exists()) { //file exists
            FileInputStream(oldPath).use { inStream -> //Read inPutStream
                FileOutputStream(newPath).use { fs ->
                    val buffer = ByteArray(1024)
                    while (inStream.read(buffer).also { byteread = it } != -1) {
                        fs.write(buffer, 0, byteread)
                    }
                }
            }
        }
    }
}
