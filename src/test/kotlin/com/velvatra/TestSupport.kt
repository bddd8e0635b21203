package com.velvatra

import android.os.Looper
import com.dorvobex.videoplayer.utils.ConfigManager
import ly.count.android.sdk.Countly
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper until the condition holds (background work is real, so it polls). */
fun waitFor(seconds: Int = 10, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $seconds s" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Static state outlives one test's Application under Robolectric: cleared after each test. */
fun resetAppState() {
    stopKoin()
    Countly.sharedInstance().halt()
    ConfigManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}

/** Starts the launcher as the app does, with its config fetched from the stand-in server. */
fun launchFileManager(server: com.velvatra.stubs.StubServer): org.robolectric.android.controller.ActivityController<com.velvatra.ui.activities.FileManagerActivity> {
    core.SettingsStore.set(core.SettingKey.KEY_CONFIG_URL, server.url("/player/gp/v1.json"))
    val controller = org.robolectric.Robolectric.buildActivity(com.velvatra.ui.activities.FileManagerActivity::class.java).setup()
    waitFor { ly.count.android.sdk.Countly.sharedInstance().isInitialized }
    return controller
}

/** Everything analytics has queued on the device or sent to the stand-in server so far, as text. */
fun recordedAnalytics(server: com.velvatra.stubs.StubServer): String =
    org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("COUNTLY_STORE", 0).all.values.joinToString() +
        server.analyticsReceived()

/** Starts analytics against the stand-in server, as the launcher does once the config is in. */
fun startAnalytics(server: com.velvatra.stubs.StubServer) {
    com.dorvobex.videoplayer.utils.ConfigManager.getInstance().settings =
        model.AppSettings().apply { analyticsKey = "k"; analyticsServer = server.url("") }
    (org.robolectric.RuntimeEnvironment.getApplication() as com.dorvobex.videoplayer.utils.MyApplication).countlySdkInitialize()
}
