package core

object SettingKey {
    const val KEY_DEVICE_TYPE = "device_type"
    const val KEY_PLAYER_TYPE = "player_type"
    const val KEY_SETTINGS_TIME_ZONE = "settings_time_zone"
    const val KEY_SETTINGS_TIME_FORMAT = "settings_time_format"
    const val KEY_USER_CONSENT = "user_consent"

    /** Where the remote config is fetched from; runs and tests point it at this machine. */
    const val KEY_CONFIG_URL = "config_url"
}
