package com.zenrimex.core.ui.mycomputer

import androidx.test.core.app.ApplicationProvider
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The 548-byte directory records the PC sends, and the transfer histories' paging. */
@RunWith(RobolectricTestRunner::class)
class FileRecordsAndHistoryTest {
    private fun record(name: String, drive: Int, attributes: Int, written: Long, sizeHigh: Int, sizeLow: Int): ByteArray =
        ByteBuffer.allocate(MFileInfo.STRUCT_SIZE).putInt(drive).putInt(attributes).putInt(0).putInt(0).putInt(written.toInt())
            .putInt(sizeHigh).putInt(sizeLow).put(name.toByteArray(Charsets.UTF_16LE)).array()

    @Test
    fun recordsParseAtTheirOffsetWithUnsignedTimesAndSizes() {
        val bytes = ByteArray(6) + record("C:\\", 3, 3, 0, 0, 0) + record("Ünïcode.bin", 0, 0x20, 0xF0000000L, 1, -1)
        val drive = MFileInfo.fromStream(bytes, 6)!!
        val file = MFileInfo.fromStream(bytes, 6 + MFileInfo.STRUCT_SIZE)!!
        assertTrue(drive.isDrive)
        assertEquals("C:\\", drive.cFileName)
        assertEquals(false, file.isDrive)
        assertEquals("Ünïcode.bin", file.cFileName)
        assertEquals(0xF0000000L * 1000, file.lastWriteTime)   // a date after 2038 stays positive
        assertEquals(0x1FFFFFFFFUL, (file.nFileSizeHigh.toULong() shl 32) or file.nFileSizeLow.toULong())
        // a name that fills the whole field without a NUL is no record
        assertNull(MFileInfo.fromStream(record("x".repeat(260), 0, 0, 0, 0, 0), 0))
    }

    @Test
    fun historiesPageTwentyAtATimeNewestFirst() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val downloads = DownloadHistoryDatabaseHelper(context)
        val uploads = UploadHistoryDatabaseHelper(context)
        val day = 86_400_000L
        val start = 1_700_000_000_000L
        for (i in 0 until 25) {
            downloads.insertData("C:\\d\\$i.txt", i.toLong(), start + i * day / 4, 0)
            uploads.insertData("$i.txt", "/sdcard/$i.txt", "C:\\d", i.toLong(), start + i * day / 4, 0)
        }
        val downloadPages = DownloadHistoryViewModel(DownloadHistoryRepository(downloads))
        val uploadPages = UploadHistoryViewModel(UploadHistoryRepository(uploads))
        val firstDownloads = downloadPages.downloadHistories.toSortedMap(compareByDescending { it }).values.flatten()
        val firstUploads = uploadPages.uploadHistories.toSortedMap(compareByDescending { it }).values.flatten()
        assertEquals((24 downTo 5).map { "$it.txt" }, firstDownloads.map { it.name })
        assertEquals((24 downTo 5).map { "$it.txt" }, firstUploads.map { it.name })
        // A row deleted from the first page doesn't make the next page skip one.
        downloadPages.removeDownloadHistory(firstDownloads.first().id)
        uploadPages.removeUploadHistory(firstUploads.first().id)
        downloadPages.loadMoreData()
        uploadPages.loadMoreData()
        assertEquals(24, downloadPages.downloadHistories.values.sumOf { it.size })
        assertEquals((23 downTo 0).map { "$it.txt" }, uploadPages.uploadHistories.toSortedMap(compareByDescending { it }).values.flatten().map { it.name })
    }
}
