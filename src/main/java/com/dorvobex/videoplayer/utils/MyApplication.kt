/*
 * Application class that sets up shared state and third-party SDKs at process start and gives
 * static access to the app and its context. onCreate records the instance, initializes
 * SettingsStore, then starts the crash, analytics and player libraries and Koin with the network
 * module. countlySdkInitialize stands apart because it needs the analytics key and server that
 * ConfigManager gets from the remote config. The companion accessors that unwrap instance throw if
 * read before onCreate has run.
 */
package com.dorvobex.videoplayer.utils

import org.apache.commons.lang3.StringUtils
import logging.Logger
import core.SettingKey
import core.SettingsStore
import Q1.Z_2
import base.BaseApplication
import android.content.Context
import androidx.annotation.Keep
import network.getNetworkModule
import com.bugsnag.android.Bugsnag
import com.gms.ads.vsdk.BluePlayer
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import kotlin.jvm.JvmName
import kotlin.jvm.JvmStatic
import ly.count.android.sdk.Countly
import ly.count.android.sdk.CountlyConfig
import org.koin.core.context.startKoin

@Z_2
@Keep
class MyApplication : BaseApplication() {
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
    }

    fun countlySdkInitialize() {
        val configManager = ConfigManager.getInstance()
        val settings =configManager.settings
        val appKey = settings.analyticsKey
        val serverUrl =settings.analyticsServer
        // Runs only when both values are non-empty and Countly is not yet initialized, so repeat
        // calls, or calls before a config with analytics fields has been fetched, do nothing.
        if (!StringUtils.isEmpty(appKey) && !StringUtils.isEmpty(serverUrl) && !Countly.sharedInstance().isInitialized) {
          Logger.logger.d(TAG, "countlySdkInitialize:   initialized county ");
            val config = CountlyConfig(this, appKey, serverUrl)
            config.setLoggingEnabled(true)
            // With consent required, nothing is tracked until the giveConsent call below grants
            // every feature in the array, which happens right after init.
            config.setRequiresConsent(true)
            config.setViewTracking(true)
            config.enableCrashReporting()
            config.setRecordAppStartTime(true)
            config.setHttpPostForced(true)
            config.setTrackOrientationChanges(true)
            config.setRecordAllThreadsWithCrash()
            Countly.sharedInstance().init(config)
            val array = arrayOf(
                "sessions",
                "events",
                "views",
                "clicks",
                "location",
                "crashes",
                "attribution",
                "users",
                "push",
                "star-rating",
                "apm",
                "feedback",
                "remote-config"
            )
            Countly.sharedInstance().consent().giveConsent(array)
        }
    }


    override fun onCreate() {
        super.onCreate()
        // Set first so appContext and getApplicationContext work for anything the later steps
        // call.
        instance = this
        // Must precede any ConfigManager.getInstance, whose constructor reads SettingsStore.
        SettingsStore.init(applicationContext)
        BluePlayer(this, "main", "gp")
        Bugsnag.start(this);
        AppCenter.start(
            this, "YOUR_APP_CENTER_APP_SECRET",
            Analytics::class.java, Crashes::class.java
        )

        startKoin {
            modules(getNetworkModule())
        }
    }

    companion object {
        private val TAG: String = "MyApplication"

        /**
         * Only onCreate assigns it; the getter is synchronized.
         */
        @get:Synchronized
        var instance: MyApplication? = null
            private set

        @JvmStatic
        val appContexts: Context
            get() = this.appContext

        /**
         * Config URL used by fetchRemoteConfig, read from SettingsStore on every access, with a
         * built-in default when none is stored.
         */
        @JvmStatic
        @get:Keep
        @get:JvmName("fjaoiigjeusirgn")
        val endpointUrl: String
            get() = SettingsStore.getString(SettingKey.KEY_CONFIG_URL, "https://config.example/player/gp/v1.json")

        @get:Synchronized
        var instanceUrl: String? = null
            private set

        val appContextOrNull: Context?
            get() = this.instance

        /**
         * Throws NullPointerException if read before onCreate; appContextOrNull returns null
         * instead.
         */
        val appContext: Context
            get() = this.instance!!


        fun requireInstanceUrl(): String {
            // Throws if instanceUrl is still null.
            return this.instanceUrl!!
        }

        fun getApplicationContext(): Context {

            // Prefers the application context and falls back to the instance itself; both branches
            // throw if onCreate has not run.
            return if (this.instance!!.applicationContext != null) this.instance!!.applicationContext else this.instance!!

        }
    }
}
