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
