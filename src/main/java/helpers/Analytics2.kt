package helpers

import ly.count.android.sdk.Countly

/**
 * The app's analytics events, recorded through Countly (set up in MyApplication once the remote
 * config is handled). Nothing is recorded before Countly is initialized.
 */
class Analytics2 private constructor() {

    fun logEvent(source: String, action: String) = record(source, mapOf("action" to action))

    fun start(source: String) = record("play_start", mapOf("source" to source))

    fun stop(source: String, media: String, player: String) =
        record("play_stop", mapOf("source" to source, "media" to media, "player" to player))

    fun logAdEvent(media: String, status: String) = record("ad", mapOf("media" to media, "status" to status))

    fun setUserProperty(key: String, value: String) {
        val countly = Countly.sharedInstance()
        if (countly.isInitialized) {
            countly.userProfile().setProperty(key, value)
            countly.userProfile().save()
        }
    }

    private fun record(key: String, segmentation: Map<String, Any>) {
        val countly = Countly.sharedInstance()
        if (countly.isInitialized) countly.events().recordEvent(key, segmentation)
    }

    companion object {
        private val instance = Analytics2()

        @JvmStatic
        fun get(): Analytics2 = instance
    }
}
