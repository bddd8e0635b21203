/*
 * Maps a path to a MIME type from its extension alone, without reading the file's content. On top
 * of that map it sorts paths into the home screen's five categories.
 */
package mime

object MimeTypes {
    private const val ALL = "*/*"
    private val TYPES = mapOf(
        "mp4" to "video/mp4", "mkv" to "video/x-matroska", "webm" to "video/webm", "avi" to "video/x-msvideo",
        "3gp" to "video/3gpp", "ts" to "video/mp2t", "mp3" to "audio/mpeg", "wav" to "audio/x-wav",
        "ogg" to "audio/ogg", "m4a" to "audio/mp4", "flac" to "audio/flac", "aac" to "audio/aac",
        "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif", "webp" to "image/webp",
        "pdf" to "application/pdf", "txt" to "text/plain", "doc" to "application/msword",
        "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "xls" to "application/vnd.ms-excel", "ppt" to "application/vnd.ms-powerpoint", "html" to "text/html",
        "zip" to "application/zip", "rar" to "application/x-rar-compressed", "7z" to "application/x-7z-compressed",
        "tar" to "application/x-tar", "gz" to "application/gzip", "apk" to "application/vnd.android.package-archive"
    )
    /**
     * Archive extensions are checked before the type, because their types start with application/
     * and would otherwise land among documents.
     */
    private val ARCHIVES = setOf("zip", "rar", "7z", "tar", "gz")

    /** The type of a file from its extension; ALL when unknown. */
    @JvmStatic
    fun getTypeForPath(path: String): String = TYPES[path.substringAfterLast('.', "").lowercase()] ?: ALL

    /**
     * Folders get resource/folder whatever their name, and files go through the extension map.
     */
    @JvmStatic
    fun getMimeType(path: String, isDirectory: Boolean): String = if (isDirectory) "resource/folder" else getTypeForPath(path)

    /** The home screen's category of a file: "0" images, "1" documents, "2" videos, "3" audio, "4" archives. */
    @JvmStatic
    fun category(path: String): String? {
        // Only the text after the last dot counts, lowercased: "a.tar.gz" gives "gz", "Clip.MP4"
        // gives "mp4", and a path with no dot gives an empty extension.
        val extension = path.substringAfterLast('.', "").lowercase()
        val type = getTypeForPath(path)
        return when {
            extension in ARCHIVES -> "4"
            type.startsWith("image/") -> "0"
            type.startsWith("video/") -> "2"
            type.startsWith("audio/") -> "3"
            type.startsWith("text/") || type.startsWith("application/") -> "1"
            else -> null
        }
    }
}
