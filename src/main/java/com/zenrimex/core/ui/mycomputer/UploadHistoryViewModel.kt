/*
 * Keeps loaded upload history grouped by local day (start_time as "yyyy-MM-dd") in a Compose state
 * map, so readers observe changes. Rows arrive from the repository in pages of pageSize, and
 * currentOffset marks the next page. The first page loads at construction.
 */
package com.zenrimex.core.ui.mycomputer

import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.ViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class UploadHistoryViewModel(private val repository: UploadHistoryRepository) : ViewModel() {
    private val _uploadHistories = mutableStateMapOf<String, List<UploadHistory>>()
    val uploadHistories: Map<String, List<UploadHistory>> get() = _uploadHistories
    private var currentOffset = 0
    private val pageSize = 20

    init {
        loadFistPage()
    }

    fun removeUploadHistory(id: Long) {
        repository.removeUploadHistory(id)
        // Deleting a row that is already loaded shifts later rows up by one. For example, offset
        // 20 becomes 19, so the next page neither skips nor repeats a row.
        if (_uploadHistories.values.any { list -> list.any { item -> item.id == id } }) currentOffset--
        _uploadHistories.keys.forEach {
            // Keys whose list becomes empty stay in the map.
            _uploadHistories[it] = _uploadHistories[it]?.filterNot { item -> item.id == id }.orEmpty()
        }
    }

    fun loadFistPage() {
        currentOffset = 0
        _uploadHistories.clear()
        loadMoreData()
    }

    fun loadMoreData() {
        val newHistories = repository.getUploadHistory(currentOffset, pageSize)
        // The offset advances by a full page even when fewer rows came back.
        currentOffset += pageSize

        val groupedNewHistories = newHistories.groupBy { toDateString(it.startTime) }

        groupedNewHistories.forEach { (key, value) ->
            // 如果 _uploadHistories 中已经存在该键，则将新数据添加到现有列表中
            val existingList = _uploadHistories[key] ?: listOf()
            // A day split across two pages is joined into one list, and appending keeps the
            // newest-first order.
            _uploadHistories[key] = existingList + value
        }
    }

    private fun toDateString(time: Long): String {
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return format.format(Date(time))
    }
}
