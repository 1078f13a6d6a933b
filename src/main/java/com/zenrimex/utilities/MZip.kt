package com.zenrimex.utilities

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

class MZip {

    companion object {
        /**
         * @param dir Folder to create
         * @throws RuntimeException Throws an exception if the folder cannot be created
         */
        private fun createDir(dir: File) {
            // Throws only when the folder is missing and mkdirs() fails.
            if (!dir.exists()) { // if in the directory does not exist
                if (!dir.mkdirs()) { //Create directory fails
                    throw RuntimeException("Can not create dir $dir")
                }
            }
        }

        /**
         * Unzip the files under the folder
         *
         * @param zipInputStream The zip file to unzip
         * @param outPathString Decompressed path
         */
        fun unZipFolder(zipInputStream: InputStream, outPathString: String) {
            val inZip = ZipInputStream(zipInputStream)
            var zipEntry: ZipEntry?
            var szName: String
            // Entries are handled in stream order. A file may come before its folder entry, so its
            // parents are created on demand.
            while (inZip.nextEntry.also { zipEntry = it } != null) {
                szName = zipEntry!!.name
                if (zipEntry!!.isDirectory()) {
                    // strip the trailing separator from the folder name
                    szName = szName.substring(0, szName.length - 1)
                    val folder = File(outPathString, szName)
                    // Entries such as "../x" resolve outside the output folder and are rejected.
                    // outPathString must already be canonical, or every entry fails this check.
                    val cpath: String = folder.canonicalPath
                    // reject entries that resolve outside the output folder
                    if (!isWithin(cpath, outPathString)) throw SecurityException()
                    folder.mkdirs()
                } else {
                    val file = File(outPathString, szName)
                    val cpath: String = file.canonicalPath
                    if (!isWithin(cpath, outPathString)) throw SecurityException()
                    val parent = file.parentFile
                    if (parent != null && !parent.exists()) {
                        //If the folder does not exist, create a folder
                        createDir(parent)
                    }
                    // An existing file is reused, and FileOutputStream truncates it before
                    // writing.
                    file.createNewFile()
                    val out = FileOutputStream(file)
                    try {
                    val b = ByteArray(1024)
                    var len = inZip.read(b)
                    // write out the entry content
                    while (len != -1) {
                        out.write(b, 0, len)
                        out.flush()
                        len = inZip.read(b)
                    }
                    } finally {
                        out.close()
                    }
                }
            }
            // This also closes the caller's input stream.
            inZip.close()
        }

        private fun isWithin(cpath: String, base: String): Boolean {
            val prefix = if (base.endsWith(File.separator)) base else base + File.separator
            return cpath == base || cpath.startsWith(prefix)
        }

        /**
         * Compress files
         *
         * @param srcFileString The directory to convert the file or folder to zip
         *
         * @param zipFileString The name and path of the compressed file
         */
        fun zipFolderFiles(srcFileString: String, zipFileString: String) {
            //create zip
            val zipObj = ZipOutputStream(FileOutputStream(zipFileString))
            try {

            //create a File object for the file or directory
            val srcObj = File(srcFileString)

            //traverse through all files in srcObj
            val filePaths: Array<String>? = srcObj.list()

            // Entry names are relative to the source folder, so its own name appears only when it
            // is empty, as a single "name/" entry. If the source is a file, list() returns null
            // and the zip ends up with no entries.
            if (filePaths != null) {
                if (filePaths.isEmpty()) {
                    zipObj.putNextEntry(ZipEntry(srcObj.name + File.separator))
                    zipObj.closeEntry()
                }

                for (filePath: String in filePaths) {
                    zipFiles(srcFileString + File.separator, filePath, zipObj)
                }
            }

            //close the ZipOutputStream
            zipObj.finish()
            } finally {
                zipObj.close()
            }
        }

        /**
         * Compress files (recursive compression method)
         *
         * @param folderString Base folder path, ending with a separator
         * @param fileString Path relative to the base folder, used as the entry name
         * @param zipOutputSteam The zip output stream to write to
         */
        private fun zipFiles(folderString: String, fileString: String, zipOutputSteam: ZipOutputStream?) {

            var bytesRead: Int
            val buffer = ByteArray(4096)

            // A null stream writes nothing.
            zipOutputSteam?: return

            val file = File(folderString + fileString)

            if (file.isFile) {
                val zipEntry = ZipEntry(fileString)
                val inputStream = FileInputStream(file)
                try {
                zipOutputSteam.putNextEntry(zipEntry)

                //　read the file, then write it to the zipOutputStream
                bytesRead = inputStream.read(buffer)
                while (bytesRead != -1) {
                    zipOutputSteam.write(buffer, 0, bytesRead)
                    bytesRead = inputStream.read(buffer)
                }
                zipOutputSteam.closeEntry()
                } finally {
                    inputStream.close()
                }
            } else { //  this is a directory
                val fileList: Array<String>? = file.list()

                // if it is an empty directory
                if (fileList != null) {
                    if (fileList.isEmpty()) {
                        zipOutputSteam.putNextEntry(ZipEntry((fileString + File.separator)))
                        zipOutputSteam.closeEntry()
                    }

                    for (innerFileString: String in fileList) {
                        zipFiles(folderString, fileString + File.separator + innerFileString, zipOutputSteam)
                    }
                }
            }
        }


    }

    fun finalize() {
        // trivial
    }
}
