/*
 * Holds the path and mode that MainFragment's loadList records, plus two search flags. It is
 * shared through the activity's ViewModelProvider, so it outlives a single fragment.
 */
package com.velvatra.ui.fragments.data

import androidx.lifecycle.ViewModel
import com.velvatra.fileoperations.filesystem.OpenMode

/** The file manager's shared state: the listed path and the search state. */
class FileManagerViewModel : ViewModel() {
    /**
     * Null until the first list has loaded.
     */
    private var currentPath: String? = null
    private var openMode = OpenMode.FILE
    private var showingSearchResults = false
    private var retainSearchTask = false

    fun getCurrentPath() = currentPath
    fun getOpenMode() = openMode
    fun isShowingSearchResults() = showingSearchResults
    fun setShowingSearchResults(showing: Boolean) { showingSearchResults = showing }
    fun setRetainSearchTask(retain: Boolean) { retainSearchTask = retain }

    fun setCurrent(path: String, mode: OpenMode) {
        currentPath = path
        openMode = mode
    }
}
