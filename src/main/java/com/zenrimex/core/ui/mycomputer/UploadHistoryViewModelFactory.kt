/*
 * Lets ViewModelProvider build UploadHistoryViewModel with the supplied repository. Requests for
 * any other class throw IllegalArgumentException.
 */
package com.zenrimex.core.ui.mycomputer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class UploadHistoryViewModelFactory(private val repository: UploadHistoryRepository) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This is true when modelClass is UploadHistoryViewModel or one of its supertypes.
        if (modelClass.isAssignableFrom(UploadHistoryViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return UploadHistoryViewModel(repository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
