/*
 * Holds the app's loaded settings and a clock feed, and refreshes those settings from a remote
 * JSON config. A single shared instance comes from getInstance. Its settings start as whatever
 * SettingsStore holds and are replaced by fetchRemoteConfig, whose listener parses the response
 * into a fresh AppSettings and writes it back as Gson JSON. startTimer pushes formatted times, and
 * optionally a marker string, onto the updates subject, which replays its latest value to new
 * subscribers. SettingsStore must be initialized before the first getInstance call, since
 * construction reads from it.
 */
package com.dorvobex.videoplayer.utils

import util.DateUtils
import model.AppSettings
import core.PlayerType
import core.SettingKey
import core.SettingsStore
import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import org.koin.core.component.KoinComponent

class ConfigManager : KoinComponent {
    /**
     * Carries both the formatted time strings and the marker string from startTimer, so
     * subscribers must tell them apart; as a BehaviorSubject it hands a new subscriber the last
     * value at once.
     */
    var updates: BehaviorSubject<String> = BehaviorSubject.create()
    /**
     * Kept so a later startTimer can dispose the running interval; null until a timer has been
     * started.
     */
    var timerSubscription: Disposable? = null

    val tag = ConfigManager::class.java.simpleName
    /**
     * Loaded at construction, then replaced wholesale by each fetchRemoteConfig callback.
     */
    var settings: AppSettings = SettingsStore.loadSettings()
    var adsUri: Uri? = null
    /**
     * True only when the stored device type is exactly "Mobile"; the default "Tv" or any other
     * spelling gives false, and the value is read once at construction.
     */
    var mobileDevice: Boolean =
        SettingsStore.getString(SettingKey.KEY_DEVICE_TYPE, "Tv")
            .equals("Mobile")

    fun startTimer(useOffset: Boolean = false) {
        // Disposing first keeps at most one interval feeding updates per manager.
        timerSubscription?.dispose()
        timerSubscription = null

        // Current time in milliseconds, taken through a Calendar built for the stored time zone,
        // or PlayerType's default zone when none is stored.
        val startMillis = Calendar.getInstance(
            TimeZone.getTimeZone(
                SettingsStore.getString(
                    SettingKey.KEY_SETTINGS_TIME_ZONE,
                    PlayerType.defaultTimeZone()
                )
            )
        ).timeInMillis

        // Emitted right away so subscribers see a time before the first minute passes.
        updates.onNext(DateUtils.formatMillis(startMillis))

        if (useOffset) {
            updates.onNext("update_time_format_setting")
        }

        // The first tick fires one minute after subscription on the io scheduler, and results are
        // delivered on the main thread, so updates emits from the main thread after the initial
        // values.
        timerSubscription = Flowable.interval(1, TimeUnit.MINUTES)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<Long> {
                // Time advances by adding, not by rereading the clock: a start of 10:00:30 yields
                // 10:01:30, then 10:02:30, one step per tick.
                var currentMillis: Long = startMillis
                fun tick(t: Long?) {
                    // The tick counter t is ignored; each call adds exactly one minute.
                    currentMillis += 60000
                    updates.onNext(DateUtils.formatMillis(currentMillis))
                }

                override fun accept(t: Long) {
                    tick(t)
                }
            })
    }

    /**
     * Issues a GET to MyApplication.endpointUrl and lets the listener rebuild settings;
     * onResponseHandled runs from onSuccess, or from onError when nothing is stored.
     */
    fun fetchRemoteConfig(context: Context, onResponseHandled: () -> Unit) {
        val listener: AsyncRequestTask.RequestListener =
            object : AsyncRequestTask.RequestListener {
                override fun onStart() {
                }

                override fun onResponse(response: String?) {
                    // Starts from defaults so fields the response lacks do not carry over values
                    // from the previous settings.
                    settings = AppSettings()
                    // A null or empty body falls back to the stored settings JSON, or to defaults
                    // when none is stored.
                    if (response == null || response.isEmpty()) {
                        val settingsJson = SettingsStore.getSettingsJson()
                        if (settingsJson != null && !settingsJson.isEmpty()) {
                            try {
                                settings = SettingsStore.loadSettings()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } else {
                            settings = AppSettings()
                        }
                    } else {
                        try {
                            val json: JSONObject = JSONObject(response)
                            // The vast fields are set only when vast_ads is present and is an
                            // object, otherwise they keep AppSettings defaults; missing keys
                            // inside it give false or empty strings.
                            if (json.has("vast_ads")) {
                                val vastAdsObj: JSONObject? = json.optJSONObject("vast_ads")
                                if (vastAdsObj != null) {
                                    settings.vastSStatus =
                                        vastAdsObj.optBoolean("app_vast_ads_s_status", false)
                                    settings.vastBStatus =
                                        vastAdsObj.optBoolean("app_vast_ads_b_status", false)
                                    settings.vastS = vastAdsObj.optString("app_vast_ads_s", "")
                                    settings.vastB = vastAdsObj.optString("app_vast_ads_b", "")
                                }
                            }
                            // These three keys default to empty strings, and an empty analytics
                            // key or server makes MyApplication skip Countly setup.
                            settings.privacyPolicy = json.optString("privacy_policy", "")
                            settings.analyticsKey = json.optString("analyt_key", "")
                            settings.analyticsServer = json.optString("analyt_server", "")
                        } catch (e: JSONException) {
                            // Rethrown so that the request task reports an error, and onError
                            // keeps the stored settings instead of saving defaults over them.
                            throw e
                        }
                    }
                }

                override fun onError(error: String?, responseCode: Int) {
                    // With stored settings, they are reloaded and passed through onSuccess, which
                    // saves them again and fires the callback; with none, the callback fires and
                    // nothing is saved.
                    val settingsJson = SettingsStore.getSettingsJson()
                    if (settingsJson != null && !settingsJson.isEmpty()) {
                        settings = AppSettings()
                        try {
                            settings = SettingsStore.loadSettings()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        onSuccess()
                    } else {
                        onResponseHandled()
                    }
                }

                override fun onSuccess() {
                    if (settings != null) {
                        // Persists the current settings as Gson JSON before the caller's callback
                        // runs.
                        val json = Gson().toJson(settings)
                        SettingsStore.saveSettingsJson(json)
                    }
                    onResponseHandled()
                }

                // No extra headers and no body, matching the plain GET below.
                override fun getHeaders(): HashMap<String, String>? = null
                override fun getRequestBody(): RequestBody? = null
            }

        val requestTask = AsyncRequestTask(
            context,
            AsyncRequestTask.REQUEST_GET,
            MyApplication.endpointUrl,
            null,
            listener
        )
        // Results come back only through the listener above.
        requestTask.execute()
    }

    companion object {
        private var instance: ConfigManager? = null

        /**
         * Lazily creates the shared instance on first call; later calls return the same object.
         */
        fun getInstance(): ConfigManager {
            if (instance == null) {
                instance = ConfigManager()
            }
            return instance!!
        }
    }
}
