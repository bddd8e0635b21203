/*
 * Holds one file's path, permission text, date, size, folder flag and open mode for the lists, and
 * hands opening over to FileOpenHelper.
 */
package filesystem

import android.content.Context
import com.velvatra.fileoperations.filesystem.OpenMode
import com.velvatra.ui.activities.FileManagerActivity
import java.io.File
import opener.FileOpenHelper

/** A file or folder of a list, as the lists and the file actions see it. */
class BaseFile(
    private val path: String,
    private val permission: String,
    private val date: Long,
    private val size: Long,
    private val directory: Boolean,
    private val mode: OpenMode
) {
    fun getPath() = path
    fun getPermission() = permission
    fun getLink() = ""
    fun getDate() = date
    fun getMode() = mode
    fun isDirectory() = directory
    fun length() = size
    fun getName(context: Context): String = File(path).name
    /**
     * Folders keep their full name, while files lose everything from the last dot on. So
     * "notes.txt" gives "notes", and a name with no dot stays whole.
     */
    fun getNameWithoutExtension(context: Context): String = getName(context).let { if (directory) it else it.substringBeforeLast('.') }

    /**
     * Opening goes through FileOpenHelper with the activity's preferences, which choose the player
     * for media files.
     */
    fun openFile(activity: FileManagerActivity, useNewStack: Boolean) =
        FileOpenHelper.openFile(File(path), activity, activity.getPrefs())
}
