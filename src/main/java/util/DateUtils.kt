package util

import core.PlayerType
import core.SettingKey
import core.SettingsStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateUtils {
    /** The clock text: the stored time format (else the first) in the stored time zone. */
    @JvmStatic
    fun formatMillis(millis: Long): String {
        val format = SettingsStore.getString(SettingKey.KEY_SETTINGS_TIME_FORMAT, PlayerType.firstTimeFormat())
            .ifEmpty { PlayerType.firstTimeFormat() }
        val formatter = SimpleDateFormat(format, Locale.getDefault())
        formatter.timeZone = TimeZone.getTimeZone(SettingsStore.getString(SettingKey.KEY_SETTINGS_TIME_ZONE, PlayerType.defaultTimeZone()))
        return formatter.format(Date(millis))
    }
}
