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
