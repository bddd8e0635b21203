package core

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import model.AppSettings

/**
 * The app's one settings store: the default shared preferences, with the remote config kept as
 * JSON under its own key.
 */
object SettingsStore {
    private const val KEY_SETTINGS_JSON = "app_settings_json"
    private lateinit var prefs: SharedPreferences

    @JvmStatic
    fun init(context: Context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context)
    }

    @JvmStatic
    @JvmOverloads
    fun getString(key: String, default: String = ""): String = prefs.getString(key, default) ?: default

    @JvmStatic
    fun getBoolean(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)

    @JvmStatic
    fun set(key: String, value: Any) {
        val editor = prefs.edit()
        if (value is Boolean) editor.putBoolean(key, value) else editor.putString(key, value.toString())
        editor.apply()
    }

    @JvmStatic
    fun getSettingsJson(): String? = prefs.getString(KEY_SETTINGS_JSON, null)

    @JvmStatic
    fun saveSettingsJson(json: String) {
        prefs.edit().putString(KEY_SETTINGS_JSON, json).apply()
    }

    /** The stored remote config, or defaults when none is stored. */
    @JvmStatic
    fun loadSettings(): AppSettings =
        getSettingsJson()?.takeIf { it.isNotEmpty() }?.let { Gson().fromJson(it, AppSettings::class.java) } ?: AppSettings()
}
