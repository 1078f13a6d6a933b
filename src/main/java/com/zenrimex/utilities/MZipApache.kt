/*
 * Extracts a zip archive read from a stream into the directory outPathString. The stream is first
 * copied to a temporary file, since ZipFile reads a file, and that file is deleted in finally
 * whether or not extraction succeeds. Each entry's path is resolved against the canonical output
 * directory and checked before any directory or file is created.
 */
package com.zenrimex.utilities

import org.apache.commons.compress.archivers.zip.ZipFile
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

class MZipApache {
    companion object {
        @Throws(Exception::class)
        fun unZipFolder(zipInputStream: InputStream, outPathString: String) {
            val file = File.createTempFile("temp_zip", ".zip")
            file.deleteOnExit()
            try {
            // use closes the caller's stream once it has been copied.
            zipInputStream.use { input -> FileOutputStream(file).use { input.copyTo(it) } }
            // entries must stay inside the canonical output directory
            val outDirPath = File(outPathString).canonicalPath
            ZipFile(file).use { zipFile ->
                val buffer = ByteArray(1024)
                val entries = zipFile.entries
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    val fileName = entry.name
                    val newFile = File(outPathString, fileName)
                    val dirPath = newFile.canonicalPath
                    // Appending the separator keeps a sibling such as /out2 from counting as
                    // inside /out; an escaping entry throws, and entries extracted before it stay
                    // written.
                    if (dirPath != outDirPath && !dirPath.startsWith(outDirPath + File.separator)) {
                        throw SecurityException("Invalid entry: $fileName")
                    }
                    if (entry.isDirectory) {
                        newFile.mkdirs()
                    } else {
                        val parent = newFile.parentFile
                        // An archive may list a file without a directory entry for its parent.
                        if (parent != null && !parent.exists()) {
                            parent.mkdirs()
                        }
                        newFile.outputStream().use { out ->
                            zipFile.getInputStream(entry).use { input ->
                                var len: Int
                                while (input.read(buffer).also { len = it } != -1) {
                                    out.write(buffer, 0, len)
                                }
                            }
                        }
                    }
                }
            }
            } finally {
                file.delete()
            }
        }
    }
}
