/*
 * Checks the clock text against the stored time zone and format. It then checks that
 * ConfigManager's timer emits a time, replaces its ticker when started again, and sends the
 * format-update marker.
 */
package com.velvatra

import com.dorvobex.videoplayer.utils.ConfigManager
import core.PlayerType
import core.SettingKey
import core.SettingsStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import util.DateUtils

@RunWith(RobolectricTestRunner::class)
class ClockTest {
    @After
    fun tearDown() = resetAppState()

    @Test
    fun timerEmitsTimeThenMarkerAndReplacesItsTicker() {
        SettingsStore.set(SettingKey.KEY_SETTINGS_TIME_ZONE, "UTC")
        SettingsStore.set(SettingKey.KEY_SETTINGS_TIME_FORMAT, PlayerType.secondTimeFormat())
        // 3,660,000 ms is 61 minutes after the epoch, so "HH:mm" in UTC reads 01:01. Kolkata is
        // five and a half hours ahead, which gives 06:31.
        assertEquals("01:01", DateUtils.formatMillis(3_660_000))
        SettingsStore.set(SettingKey.KEY_SETTINGS_TIME_ZONE, "Asia/Kolkata")
        assertEquals("06:31", DateUtils.formatMillis(3_660_000))

        val manager = ConfigManager.getInstance()
        val seen = mutableListOf<String>()
        manager.updates.subscribe { seen.add(it) }
        manager.startTimer()
        val first = manager.timerSubscription
        // Starting again with true disposes the first subscription. The three values seen begin
        // with a time text and end with the marker.
        manager.startTimer(true)
        assertTrue(first!!.isDisposed)
        assertEquals(3, seen.size)
        assertTrue(seen[0].matches(Regex("\\d\\d:\\d\\d")))
        assertEquals("update_time_format_setting", seen[2])
    }
}
