package filesystem

import com.velvatra.fileoperations.filesystem.OpenMode
import java.io.File

object BaseFileFactory {
    /** The file as a BaseFile, or null when it does not exist. */
    @JvmStatic
    fun fromFile(file: File, rootMode: Boolean): BaseFile? {
        if (!file.exists()) return null
        val permission = (if (file.canRead()) "r" else "") + (if (file.canWrite()) "w" else "")
        return BaseFile(file.absolutePath, permission, file.lastModified(), if (file.isDirectory) -1L else file.length(), file.isDirectory, OpenMode.FILE)
    }
}
