/*
 * Keeps loaded history in a Compose state map keyed by the local start-date string, filled page by
 * page from the repository. currentOffset counts the rows already requested, and the first page
 * loads on construction.
 */
package com.zenrimex.core.ui.mycomputer

import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.ViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DownloadHistoryViewModel(private val repository: DownloadHistoryRepository) : ViewModel() {
    private val _downloadHistories = mutableStateMapOf<String, List<DownloadHistory>>()
    val downloadHistories: Map<String, List<DownloadHistory>>
        get() = _downloadHistories

    private var currentOffset = 0
    private val pageSize = 20


    init {
        loadFistPage()
    }

    fun removeDownloadHistory(id: Long) {
        val wasLoaded = _downloadHistories.values.any { list -> list.any { it.id == id } }
        repository.removeDownloadHistory(id)
        if (wasLoaded) {
            // Moving the offset back stops the next page from skipping the row that shifted into
            // the deleted row's place.
            currentOffset--
        }
        _downloadHistories.forEach { (key, value) ->
            _downloadHistories[key] = value.filter { it.id != id }
        }
    }

    fun loadFistPage() {
        currentOffset = 0
        _downloadHistories.clear()
        loadMoreData()
    }
    fun loadMoreData() {
        val newData = repository.getDownloadHistory(currentOffset, pageSize)
        currentOffset += pageSize
        val dateGroups = newData.groupBy { history ->
            toDateString(history.startTime)
        }
        // Appending keeps a day that spans two pages in one group, and because pages arrive
        // newest-first the order within it holds.
        dateGroups.forEach { (date, dateMessages) ->
            _downloadHistories[date] =
                (_downloadHistories[date] ?: emptyList()) + dateMessages
        }
    }

    private fun toDateString(timestamp: Long): String {
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(timestamp))
    }
}
