package analytics

/** One entry per row of the settings list, in list order; nm is its analytics name. */
enum class SettingItem(val nm: String) {
    DEVICE_TYPE("device_type"),
    PLAYER("player"),
    TIME_FORMAT("time_format"),
    PRIVACY_POLICY("privacy_policy"),
    USER_CONSENT("user_consent")
}
