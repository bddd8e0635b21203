/*
 * Holds the texts and flags of one list row and turns them back into a BaseFile for the file
 * actions.
 */
package models

import android.content.Context
import com.velvatra.fileoperations.filesystem.OpenMode
import filesystem.BaseFile

/** One row of a file list. */
class LayoutElementParcelable(
    context: Context,
    val title: String,
    val desc: String,
    val permissions: String,
    val symlink: String,
    val size: String,
    val longSize: Long,
    val header: Boolean,
    val date: String,
    val isDirectory: Boolean,
    val useThumbs: Boolean,
    val mode: OpenMode
) {
    /**
     * desc is used as the path, and a date that does not parse as a Long becomes 0.
     */
    fun generateBaseFile() = BaseFile(desc, permissions, date.toLongOrNull() ?: 0L, longSize, isDirectory, mode)
}
