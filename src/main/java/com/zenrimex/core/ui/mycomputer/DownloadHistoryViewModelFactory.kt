/*
 * Lets ViewModelProvider build DownloadHistoryViewModel with a repository argument; a request for
 * any other class throws IllegalArgumentException.
 */
package com.zenrimex.core.ui.mycomputer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class DownloadHistoryViewModelFactory(private val repository: DownloadHistoryRepository) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts supertypes of DownloadHistoryViewModel, such as ViewModel
        // itself.
        if (modelClass.isAssignableFrom(DownloadHistoryViewModel::class.java)) {
            return DownloadHistoryViewModel(repository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
