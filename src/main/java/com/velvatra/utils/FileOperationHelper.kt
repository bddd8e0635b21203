package com.velvatra.utils

import android.content.Context
import android.widget.Toast
import com.velvatra.R
import com.velvatra.fileoperations.filesystem.OpenMode
import com.velvatra.ui.activities.FileManagerActivity
import java.io.File

/** File operations of FileManagerActivity; the lists are reloaded after a change. */
class FileOperationHelper(private val activity: FileManagerActivity) {

    fun rename(mode: OpenMode, oldPath: String, currentPath: String?, newName: String, isDirectory: Boolean, context: Context?, rootMode: Boolean) {
        val old = File(oldPath)
        val target = File(old.parentFile, newName)
        if (target.exists() || !old.renameTo(target)) {
            Toast.makeText(activity, R.string.rename_failed, Toast.LENGTH_SHORT).show()
        } else {
            activity.refreshLists()
        }
    }

    companion object {
        /** The text of the running search, if any. */
        @JvmStatic
        var searchText: String? = null
    }
}
