/*
 * Tests the settings screen reached from FileManagerActivity: a RecyclerView of section names
 * whose rows choose which single detail layout is visible. Controls in each section write to
 * SettingsStore and update ConfigManager. open launches the file manager against a fresh
 * StubServer, so its config, including the privacy policy URL, comes from that server. It then
 * opens settings and waits for the fragment to appear in content_frame. Row indexes used
 * throughout are 0 device type, 1 player, 2 time format, 3 privacy policy and 4 user consent.
 */
package com.velvatra

import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvobex.videoplayer.utils.ConfigManager
import com.velvatra.stubs.StubServer
import com.velvatra.ui.activities.FileManagerActivity
import com.velvatra.ui.fragments.SettingFragment
import core.PlayerType
import core.SettingKey
import core.SettingsStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class SettingFragmentTest {
    private val server = StubServer.start()
    /**
     * Set by open, so each test must call open before touching it.
     */
    private lateinit var activity: FileManagerActivity

    @After
    fun tearDown() { server.stop(); resetAppState() }

    private fun open(): SettingFragment {
        activity = launchFileManager(server).get()
        activity.openSettings()
        waitFor { activity.supportFragmentManager.findFragmentById(R.id.content_frame) is SettingFragment }
        return activity.supportFragmentManager.findFragmentById(R.id.content_frame) as SettingFragment
    }

    /**
     * Clicks the row at an adapter position. The view holder is null if that row is not laid out,
     * and !! then fails the test.
     */
    private fun SettingFragment.pick(index: Int) {
        binding.settingsRecyclerView.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
    }

    /**
     * The section layouts that are currently visible; the tests expect exactly one at a time.
     */
    private fun SettingFragment.shown(): List<View> = with(binding) {
        listOf(layoutDeviceType, layoutPlayerSelection, layoutTimeFormat, layoutPrivacyPolicy, layoutUserConsent)
            .filter { it.visibility == View.VISIBLE }
    }

    @Test
    fun listShowsOneSectionAndRecordsTheChoice() {
        val fragment = open()
        assertEquals("Settings", activity.findViewById<TextView>(R.id.appbar_title).text)
        // The app bar's action view is hidden while settings are open and is shown again after
        // going back.
        assertEquals(View.GONE, activity.getAppbar().getActionView().visibility)
        assertEquals(listOf<View>(fragment.binding.layoutDeviceType), fragment.shown())
        assertEquals("Player", (fragment.binding.settingsRecyclerView.findViewHolderForAdapterPosition(1)!!.itemView as TextView).text)
        fragment.pick(1)
        assertEquals(listOf<View>(fragment.binding.layoutPlayerSelection), fragment.shown())
        fragment.pick(4)
        assertEquals(listOf<View>(fragment.binding.layoutUserConsent), fragment.shown())
        val events = recordedAnalytics(server)
        // The assertion message is the full recorded text, so a failure shows what was actually
        // sent.
        assertTrue(events, events.contains("player") && events.contains("user_consent") && events.contains("setting"))
        activity.onBackPressedDispatcher.onBackPressed()
        // Back navigation runs on the main looper, so the looper must be idled before checking the
        // app bar.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, activity.getAppbar().getActionView().visibility)
    }

    @Test
    fun deviceTypeIsStoredAndShown() {
        SettingsStore.set(SettingKey.KEY_DEVICE_TYPE, "Mobile")
        val fragment = open()
        assertTrue(fragment.binding.layoutMobile.isSelected)
        fragment.binding.layoutTv.performClick()
        assertEquals("Tv", SettingsStore.getString(SettingKey.KEY_DEVICE_TYPE))
        assertFalse(ConfigManager.getInstance().mobileDevice)
        // Device type choices are exclusive: selecting Tv clears Mobile.
        assertTrue(fragment.binding.layoutTv.isSelected && !fragment.binding.layoutMobile.isSelected)
        fragment.binding.layoutMobile.performClick()
        assertTrue(ConfigManager.getInstance().mobileDevice)
    }

    @Test
    fun playerIsStoredAndAnUnknownOneSelectsNothing() {
        SettingsStore.set(SettingKey.KEY_PLAYER_TYPE, "Other")
        val fragment = open()
        fragment.pick(1)
        // A stored value that matches no known player leaves all three options unselected.
        with(fragment.binding) { assertFalse(layoutExo.isSelected || layoutVlc.isSelected || layoutPurple.isSelected) }
        fragment.binding.layoutVlc.performClick()
        assertEquals(PlayerType.vlcPlayerType(), SettingsStore.getString(SettingKey.KEY_PLAYER_TYPE))
        // Leaving the section and coming back reads the stored player again, so VLC now shows as
        // selected.
        fragment.pick(0)
        fragment.pick(1)
        assertTrue(fragment.binding.layoutVlc.isSelected)
    }

    @Test
    fun timeFormatIsStoredAndRestartsTheClock() {
        val fragment = open()
        fragment.pick(2)
        assertTrue(fragment.binding.firstTimeFormat.isSelected)
        fragment.binding.secondTimeFormat.performClick()
        assertEquals(PlayerType.secondTimeFormat(), SettingsStore.getString(SettingKey.KEY_SETTINGS_TIME_FORMAT))
        // After the change, ConfigManager.updates holds a two-digit, colon, two-digit time string,
        // which shows the clock was restarted with the new format.
        assertTrue(ConfigManager.getInstance().updates.value!!.matches(Regex("\\d\\d:\\d\\d")))
        fragment.binding.firstTimeFormatLayout.performClick()
        assertEquals(PlayerType.firstTimeFormat(), SettingsStore.getString(SettingKey.KEY_SETTINGS_TIME_FORMAT))
        fragment.binding.secondTimeFormat.performClick()
        // Either the layout or the inner view can take the click, and either way exactly one
        // format stays selected.
        fragment.binding.firstTimeFormat.performClick()
        assertTrue(fragment.binding.firstTimeFormat.isSelected && !fragment.binding.secondTimeFormat.isSelected)
    }

    @Test
    fun timeZoneIsPickedThenUpdatedOrReset() {
        val fragment = open()
        fragment.pick(2)
        fragment.binding.timeZoneSelector.performClick()
        val popup: PopupWindow = fragment.dropdownPopup!!
        assertTrue(popup.isShowing)
        val list = popup.contentView as RecyclerView
        // The popup's RecyclerView creates no rows until it is measured and laid out, so it is
        // given a fixed 400 by 2000 size by hand.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 400, 2000)
        val row = list.getChildAt(1) as TextView
        val zone = fragment.timeZoneItems[list.getChildAdapterPosition(row)]
        // Rows show the id and offset joined directly, while the selector shows them with a dash
        // between.
        assertEquals(zone.id + zone.gmtOffset, row.text)
        row.performClick()
        assertFalse(popup.isShowing)
        assertEquals(zone.id + "-" + zone.gmtOffset, fragment.binding.timeZoneSelector.text)
        fragment.binding.btnUpdateTimeZone.performClick()
        assertEquals(zone.id, SettingsStore.getString(SettingKey.KEY_SETTINGS_TIME_ZONE))
        assertEquals("Timezone Update Successfully", ShadowToast.getTextOfLatestToast())
        // Updating the zone also pushes this message to ConfigManager.updates.
        assertEquals("update_time_format_setting", ConfigManager.getInstance().updates.value)
        fragment.binding.btnResetTimeZone.performClick()
        // Reset stores the JVM's default zone id.
        assertEquals(TimeZone.getDefault().id, SettingsStore.getString(SettingKey.KEY_SETTINGS_TIME_ZONE))
        assertEquals("Timezone Reset Successfully", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun timeZoneLabelsCarryTheirOffset() {
        val items = SettingFragment().buildTimeZoneItems(arrayOf("Asia/Kathmandu", "UTC", "America/St_Johns"))
        assertEquals(" GMT+05:45", items[0].gmtOffset)
        assertEquals(" GMT+00:00", items[1].gmtOffset)
        // St. John's offset depends on whether daylight saving is in effect when the test runs, so
        // either value is accepted. Every label starts with a space.
        assertTrue(items[2].gmtOffset.matches(Regex(" GMT-0[23]:30")))
    }

    @Test
    fun privacyPolicyLoadsTheConfiguredUrlOrSaysItIsMissing() {
        val fragment = open()
        fragment.pick(3)
        val web = fragment.binding.webViewPrivacyPolicy
        assertEquals(server.url("/privacy.html"), shadowOf(web).lastLoadedUrl)
        // With an empty URL, reopening the section shows a toast instead of loading a page.
        ConfigManager.getInstance().settings.privacyPolicy = ""
        fragment.pick(3)
        assertEquals(activity.getString(R.string.privacy_policy_unavailable), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun userConsentSwitchIsStored() {
        val fragment = open()
        fragment.pick(4)
        assertTrue(fragment.binding.switchUserConsent.isChecked)
        fragment.binding.switchUserConsent.performClick()
        // The read defaults to true, so false proves the switch click was saved.
        assertFalse(SettingsStore.getBoolean(SettingKey.KEY_USER_CONSENT, true))
    }
}
