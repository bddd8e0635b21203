package filesystem

import android.content.Context
import com.velvatra.fileoperations.filesystem.OpenMode
import java.io.File

/** Resolves how a path opens and measures the space of the storage it is on. */
class FileSizeCalculator(private var mode: OpenMode, private val path: String) {
    private val file = File(path)

    fun generateMode(context: Context) {
        if (mode == OpenMode.UNKNOWN) mode = when {
            path.startsWith("otg:/") -> OpenMode.OTG
            path.length == 1 && path[0] in '0'..'4' -> OpenMode.CUSTOM
            else -> OpenMode.FILE
        }
    }

    fun isSimpleFile(): Boolean = mode == OpenMode.FILE && file.isFile

    fun getTotalSpace(context: Context): Long = file.totalSpace

    fun getUsableSpace(): Long = file.usableSpace
}
