package opener

import analytics.MediaKind
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.widget.Toast
import androidx.core.content.FileProvider
import com.velvatra.R
import com.velvatra.video_player.VideoPlayerActivity
import core.PlayerType
import core.SettingKey
import extensions.ActivityUtils
import java.io.File
import mime.MimeTypes

/** Opens files from the file lists and resolves the player's content URIs. */
object FileOpenHelper {
    /**
     * Video and audio play in VideoPlayerActivity with the stored player type; other files go to an
     * app that views their type.
     */
    @JvmStatic
    fun openFile(file: File, activity: Activity, prefs: SharedPreferences) {
        val type = MimeTypes.getTypeForPath(file.path)
        if (type.startsWith("video/") || type.startsWith("audio/")) {
            activity.startActivity(
                Intent(activity, VideoPlayerActivity::class.java)
                    .putExtra("VIDEO_URL_PATH", file.absolutePath)
                    .putExtra("VIDEO_NAME", file.name)
                    .putExtra("MIME_TYPE", if (type.startsWith("video/")) MediaKind.VIDEO.nm else MediaKind.AUDIO.nm)
                    .putExtra("WHICH_PLAYER", prefs.getString(SettingKey.KEY_PLAYER_TYPE, null) ?: PlayerType.defaultPlayerType())
            )
            return
        }
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        var opened = false
        ActivityUtils.runIfResolvable(intent, activity) { activity.startActivity(intent); opened = true }
        if (!opened) Toast.makeText(activity, R.string.no_app_to_open, Toast.LENGTH_SHORT).show()
    }

    /** The file behind a content URI (its "_data" column), or null when the provider has none. */
    @JvmStatic
    fun resolveUri(context: Context, uri: Uri, mediaType: Int): Uri? =
        context.contentResolver.query(uri, arrayOf("_data"), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0)?.let { Uri.fromFile(File(it)) } else null
        }
}
