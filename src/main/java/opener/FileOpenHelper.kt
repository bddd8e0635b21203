package opener

import android.content.Context
import android.net.Uri
import java.io.File

/** Opens files from the home screen and resolves the player's content URIs. */
object FileOpenHelper {
    /** The file behind a content URI (its "_data" column), or null when the provider has none. */
    @JvmStatic
    fun resolveUri(context: Context, uri: Uri, mediaType: Int): Uri? =
        context.contentResolver.query(uri, arrayOf("_data"), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0)?.let { Uri.fromFile(File(it)) } else null
        }
}
