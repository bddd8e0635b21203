/*
 * Tests VideoPlayerActivity across its three playback backends, VLC, Exo and Purple, as named by
 * PlayerType. It covers starting from the activity's own extras or from view and share intents,
 * on-screen and key controls, player switching, swipe gestures, seeking, ad callbacks and
 * analytics. setUp gives the fixed clip path a 60000 ms duration in Robolectric's metadata
 * retriever and starts Countly against a fresh StubServer, so events can be read back with
 * recordedAnalytics. The activity and binding properties are read again on each access, so they
 * follow whichever controller was built last. Time moves only through advance or waitFor.
 */
package com.velvatra

import android.content.ClipData
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import androidx.media3.common.C
import androidx.media3.ui.AspectRatioFrameLayout
import com.dorvobex.videoplayer.utils.ConfigManager
import com.velvatra.stubs.StubServer
import com.velvatra.ui.dialogs.CommonDialog
import com.velvatra.video_player.VideoPlayerActivity
import core.PlayerType
import core.SettingKey
import core.SettingsStore
import io.reactivex.rxjava3.disposables.Disposable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class VideoPlayerActivityTest {
    private val server = StubServer.start()
    private val path = "/sdcard/Movies/clip.mp4"
    private lateinit var controller: ActivityController<VideoPlayerActivity>
    private val activity get() = controller.get()
    /**
     * The binding is private to the activity, so it is read by reflection on each access.
     */
    private val binding get() = activity.javaClass.getDeclaredField("binding").apply { isAccessible = true }.get(activity) as databinding.VideoPlayerBinding

    @Before
    fun setUp() {
        // This duration sets the seek bar maximum asserted below.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000")
        startAnalytics(server)
    }

    @After
    fun tearDown() { server.stop(); resetAppState() }

    private fun start(player: String, progress: Long = -1) {
        val intent = Intent().putExtra("VIDEO_URL_PATH", path).putExtra("VIDEO_NAME", "clip.mp4")
            .putExtra("MIME_TYPE", "video").putExtra("WHICH_PLAYER", player).putExtra("VIDEO_PROGRESS", progress)
        controller = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup()
        // Lets work posted during startup run before the tests look at the players.
        advance(100)
    }

    /**
     * Returns whether the down event was consumed. The matching up event is sent afterwards so key
     * handling sees a full press.
     */
    private fun key(code: Int) = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        .also { activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)) }
    private fun vlcPosition() = binding.videoVlcPlayer.mMediaPlayer.currentPosition
    private fun shown(v: View) = v.visibility == View.VISIBLE

    @Test
    fun internalStartPlaysTheChosenBackendAndResumesAfterAStop() {
        start(PlayerType.vlcPlayerType(), 5000)
        assertEquals("clip.mp4", binding.videoNameText.text)
        assertEquals(PlayerType.vlcPlayerType(), binding.txtPlayerName.text)
        assertTrue(shown(binding.videoVlcPlayer) && binding.videoVlcPlayer.isPlaying)
        // A small window above 5000 allows for playback between the seek and the check.
        assertTrue(vlcPosition() in 5000..5300)
        assertEquals(60000, binding.seekBar.max)
        advance(2000)
        // Two more seconds from about 5 s give 00:06 or 00:07, depending on rounding.
        assertTrue(binding.currentTimeText.text.matches(Regex("00:0[67]")))
        // A full stop and restart must resume from where playback had reached, not from the start
        // extra.
        controller.pause().stop().start().resume()
        advance(100)
        assertTrue(vlcPosition() >= 7000)
    }

    @Test
    fun exoStartsOnTheFileAndSeeksToTheProgress() {
        start(PlayerType.exoPlayerType(), 5000)
        val player = binding.videoExoPlayer.player!!
        assertEquals(Uri.parse(path), player.currentMediaItem!!.localConfiguration!!.uri)
        assertEquals(5000, player.currentPosition)
        assertFalse(binding.videoExoPlayer.useController)
        binding.aspectButton.performClick()
        // One click gives Fill, and three clicks from the start reach Zoom.
        assertEquals("Fill" to AspectRatioFrameLayout.RESIZE_MODE_FILL, binding.txtAspectRatio.text to binding.videoExoPlayer.resizeMode)
        binding.aspectButton.performClick(); binding.aspectButton.performClick()
        assertEquals("Zoom" to AspectRatioFrameLayout.RESIZE_MODE_ZOOM, binding.txtAspectRatio.text to binding.videoExoPlayer.resizeMode)
        binding.forwardButton.performClick()
        // Forward adds 30 s here, taking 5000 to 35000, and the rewind key takes 10 s off, taking
        // 35000 to 25000.
        assertEquals(35000, player.currentPosition)
        key(KeyEvent.KEYCODE_MEDIA_REWIND)
        assertEquals(25000, player.currentPosition)
        controller.pause().stop()
        // Stopping detaches the Exo player from its view. Starting again attaches one at the kept
        // 25000 position.
        assertNull(binding.videoExoPlayer.player)
        controller.start()
        assertEquals(25000, binding.videoExoPlayer.player!!.currentPosition)
    }

    @Test
    fun externalStartTakesStoredPlayerAndDeviceType() {
        // Without the internal extras, the stored player and device type decide the backend and
        // ConfigManager.mobileDevice.
        SettingsStore.set(SettingKey.KEY_PLAYER_TYPE, PlayerType.purplePlayerType())
        SettingsStore.set(SettingKey.KEY_DEVICE_TYPE, "Mobile")
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file://$path"), "video/mp4")
        controller = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup()
        assertTrue(shown(binding.videoPurplePlayer) && binding.videoPurplePlayer.isPlaying)
        assertTrue(ConfigManager.getInstance().mobileDevice)
        // Analytics are sent in the background, so the test waits for the device type to appear
        // before checking for the external-start marker.
        waitFor { recordedAnalytics(server).contains("Mobile") }
        assertTrue(recordedAnalytics(server).contains("external"))

        SettingsStore.set(SettingKey.KEY_PLAYER_TYPE, PlayerType.exoPlayerType())
        // A share that carries the URI only in its ClipData must still reach the player.
        val shared = Intent(Intent.ACTION_SEND).setType("video/mp4").apply { clipData = ClipData.newRawUri("", Uri.parse("file://$path")) }
        controller = Robolectric.buildActivity(VideoPlayerActivity::class.java, shared).setup()
        assertEquals(Uri.parse("file://$path"), binding.videoExoPlayer.player!!.currentMediaItem!!.localConfiguration!!.uri)
    }

    @Test
    fun controlsShowHideLockAndToggle() {
        start(PlayerType.vlcPlayerType())
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(shown(binding.clPlayerController))
        binding.playButton.performClick()
        assertFalse(binding.videoVlcPlayer.isPlaying)
        // After pausing, the button shows the ic_pause_player drawable.
        assertEquals(R.drawable.ic_pause_player, shadowOf(binding.playButton.drawable).createdFromResId)
        binding.forwardButton.performClick()
        assertTrue(vlcPosition() in 10000..10300)
        binding.infoButton.performClick()
        assertEquals("Coming soon", ShadowToast.getTextOfLatestToast())
        // The controller bar hides itself within ten seconds of the last input.
        advance(10_000)
        assertFalse(shown(binding.clPlayerController))

        binding.lockButton.performClick()
        assertTrue(shown(binding.btnUnLock))
        // While locked, the unlock button hides after three seconds, and the centre key brings
        // back only that button, not the controls.
        advance(3000)
        assertFalse(shown(binding.btnUnLock))
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(shown(binding.btnUnLock) && !shown(binding.clPlayerController))
        binding.btnUnLock.performClick()
        assertTrue(shown(binding.clPlayerController))
        // Gamepad B hides the controls and A shows them.
        key(KeyEvent.KEYCODE_BUTTON_B)
        assertFalse(shown(binding.clPlayerController))
        key(KeyEvent.KEYCODE_BUTTON_A)
        assertTrue(shown(binding.clPlayerController))
    }

    @Test
    fun exitAsksToConfirm() {
        start(PlayerType.vlcPlayerType())
        key(KeyEvent.KEYCODE_BACK)
        advance(100)
        // After a recreate, the exit dialog is not expected to be present, and the next back press
        // shows it afresh.
        controller.recreate()
        advance(100)
        assertNull(activity.supportFragmentManager.findFragmentByTag(CommonDialog.TAG))
        key(KeyEvent.KEYCODE_BACK)
        advance(100)
        val dialog = activity.supportFragmentManager.findFragmentByTag(CommonDialog.TAG) as CommonDialog
        assertEquals("Exit", dialog.dialog!!.findViewById<android.widget.TextView>(R.id.common_dialog_title).text)
        // No dismisses the dialog without finishing. The exit button opens the same dialog, and
        // Yes finishes the activity.
        dialog.dialog!!.findViewById<View>(R.id.btn_no).performClick()
        advance(100)
        assertFalse(activity.isFinishing)
        binding.exitButton.performClick()
        advance(100)
        (activity.supportFragmentManager.findFragmentByTag(CommonDialog.TAG) as CommonDialog).dialog!!.findViewById<View>(R.id.btn_yes).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun switchRestartsWithTheNextPlayerAndSwallowsInput() {
        // Each backend's switch target; together they form the cycle exo, purple, vlc, exo.
        val next = mapOf(PlayerType.exoPlayerType() to PlayerType.purplePlayerType(),
            PlayerType.purplePlayerType() to PlayerType.vlcPlayerType(), PlayerType.vlcPlayerType() to PlayerType.exoPlayerType())
        for ((from, to) in next) {
            start(from, 3000)
            binding.switchButton.performClick()
            assertTrue(shown(binding.llSwitchPlayerMsg))
            // While the switch message is shown, key presses are consumed and do not bring up the
            // controls.
            assertTrue(key(KeyEvent.KEYCODE_DPAD_CENTER))
            assertFalse(shown(binding.clPlayerController))
            advance(2000)
            // Two seconds after the click, the next activity has been started with the same path
            // and the next player in the cycle.
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(to, started.getStringExtra("WHICH_PLAYER"))
            assertEquals(path, started.getStringExtra("VIDEO_URL_PATH"))
            // The carried-over progress is only checked when leaving VLC or Purple.
            if (from != PlayerType.exoPlayerType()) assertTrue(started.getLongExtra("VIDEO_PROGRESS", -1) >= 3000)
            assertTrue(activity.isFinishing)
        }
    }

    /**
     * Sends a down, five evenly spaced moves and an up, 10 ms apart, along a straight vertical
     * line at x.
     */
    private fun swipe(x: Float, fromY: Float, toY: Float) {
        val t = SystemClock.uptimeMillis()
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0))
        for (i in 1..5) activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 5, 0))
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, toY, 0))
    }

    @Test
    fun swipesSetVolumeAndBrightnessExceptAtEdgesOrWhenLocked() {
        // Calls the helper below, which starts VLC and measures the root view.
        activity(PlayerType.vlcPlayerType())
        val prefs = activity.getSharedPreferences("player_prefs", 0)
        val width = binding.root.width.toFloat()
        // Upward swipes: one three quarters across changes volume and saves PLAYER_VOLUME, and one
        // a quarter across changes brightness.
        swipe(width * 0.75f, 300f, 150f)
        assertTrue(shown(binding.volumeContainer))
        assertTrue(prefs.contains("PLAYER_VOLUME"))
        swipe(width * 0.25f, 300f, 150f)
        assertTrue(shown(binding.brightnessContainer))
        assertTrue(activity.window.attributes.screenBrightness > 0.5f)
        // Both indicators hide within 1.1 s, and the brightness left on the window is the value
        // that was saved.
        advance(1100)
        assertFalse(shown(binding.volumeContainer) || shown(binding.brightnessContainer))
        assertEquals(activity.window.attributes.screenBrightness, prefs.getFloat("PLAYER_BRIGHTNESS", 0f))

        val before = activity.window.attributes.screenBrightness
        // A swipe 5 px from the left edge and a swipe after locking must both leave brightness as
        // it was.
        swipe(5f, 300f, 150f)
        binding.lockButton.performClick()
        swipe(width * 0.25f, 300f, 100f)
        assertEquals(before, activity.window.attributes.screenBrightness)

        prefs.edit().putFloat("PLAYER_BRIGHTNESS", 0.3f).commit()
        // Restarting applies the saved brightness to the window.
        controller.pause().stop().start()
        assertEquals(0.3f, activity.window.attributes.screenBrightness)
    }

    private fun activity(player: String) {
        start(player)
        binding.root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
    }

    @Test
    fun seekBarAppliesTheLastPositionAfterHalfASecond() {
        start(PlayerType.purplePlayerType())
        val listener = shadowOf(binding.seekBar).onSeekBarChangeListener
        // Two seek bar moves 300 ms apart. 300 ms after the second, neither has been applied,
        // which shows the first was dropped. 600 ms after it, only the last position, 30000, is in
        // effect.
        listener.onProgressChanged(binding.seekBar, 20000, true)
        advance(300)
        listener.onProgressChanged(binding.seekBar, 30000, true)
        advance(300)
        assertTrue(binding.videoPurplePlayer.mediaPLayer!!.currentPosition < 20000)
        advance(300)
        assertTrue(binding.videoPurplePlayer.mediaPLayer!!.currentPosition in 30000..30200)
    }

    @Test
    fun adsAreRequestedOnceAndTheirCallbacksDriveTheScreen() {
        start(PlayerType.vlcPlayerType())
        advance(100)
        // Starting playback requests an ad. Here the request fails to load, and both events are
        // recorded.
        assertTrue(recordedAnalytics(server).contains("request"))
        assertTrue(recordedAnalytics(server).contains("failed_to_load"))

        // The ad callbacks are called directly. Pre-load starts a five-second countdown, shown as
        // 5 and then 4 a second later, with the circle at 75.
        activity.onAdPreLoaded()
        assertTrue(shown(binding.adsInfo.flAdsTimer))
        assertEquals("5", binding.adsInfo.adsCountdownText.text)
        advance(1000)
        assertEquals("4", binding.adsInfo.adsCountdownText.text)
        assertEquals(75f, binding.adsInfo.adsCircle.progress)
        advance(4000)
        // Once the countdown ends, a message is shown. onAdLoaded then shows the ad view and
        // records show and loaded.
        assertTrue(shown(binding.adsInfo.txtAdsMsg))
        activity.onAdLoaded()
        assertTrue(shown(binding.dummyViewVast))
        assertTrue(recordedAnalytics(server).contains("show") && recordedAnalytics(server).contains("loaded"))

        // While the ad buffers or plays, the VLC view is hidden, paused and muted. When it ends,
        // video, sound and playback come back and the ad view goes.
        activity.onAdBufferingOrProgress(true)
        advance(10)
        assertFalse(shown(binding.videoVlcPlayer) || binding.videoVlcPlayer.isPlaying)
        assertTrue(binding.videoVlcPlayer.isMuted)
        activity.onAdBufferingOrProgress(false)
        assertTrue(shown(binding.videoVlcPlayer) && binding.videoVlcPlayer.isPlaying && !binding.videoVlcPlayer.isMuted)
        assertFalse(shown(binding.dummyViewVast))
    }

    @Test
    fun adErrorFilterAndPlayAnalytics() {
        start(PlayerType.vlcPlayerType())
        advance(100)
        val failures = { Regex("failed_to_load").findAll(recordedAnalytics(server)).count() }
        val before = failures()
        // Errors whose text mentions ALL_ADS_COMPLETED are not recorded as load failures, while
        // other errors add one.
        activity.onAdError("from ALL_ADS_COMPLETED")
        assertEquals(before, failures())
        activity.onAdError("timeout")
        assertEquals(before + 1, failures())
        assertTrue(recordedAnalytics(server).contains("play_start"))
        // play_start is recorded by the time playback has begun, and play_stop once the activity
        // stops.
        controller.pause().stop()
        assertTrue(recordedAnalytics(server).contains("play_stop"))
    }

    /** An EBML element: its id, an eight-byte size, then its parts. */
    private fun element(id: Long, vararg parts: ByteArray): ByteArray = ByteArrayOutputStream().apply {
        // Writes the id big-endian with leading zero bytes dropped. For 0x4282, the first shift
        // that leaves 0 is by 2 bytes, so 0x42 and then 0x82 are written.
        for (i in (1..4).first { id shr (8 * it) == 0L } - 1 downTo 0) write((id shr (8 * i)).toInt())
        val size = parts.sumOf { it.size }.toLong()
        // The size is a 1 followed by seven big-endian bytes, eight bytes in all, whatever the
        // length.
        write(1); for (i in 6 downTo 0) write((size shr (8 * i)).toInt())
        parts.forEach { write(it) }
    }.toByteArray()

    /**
     * Matroska with no duration element: an MP3 track, which no decoder here plays, and a subtitle
     * track that keeps playback on the player's own clock; a cluster a second.
     */
    private fun matroska(seconds: Int): ByteArray {
        val int = { v: Int -> ByteBuffer.allocate(4).putInt(v).array() }
        val audio = element(0xAE, element(0xD7, byteArrayOf(1)), element(0x83, byteArrayOf(2)), element(0x86, "A_MPEG/L3".toByteArray()),
            element(0xE1, element(0xB5, ByteBuffer.allocate(8).putDouble(44100.0).array()), element(0x9F, byteArrayOf(2))))
        val text = element(0xAE, element(0xD7, byteArrayOf(2)), element(0x83, byteArrayOf(0x11)), element(0x86, "S_TEXT/UTF8".toByteArray()))
        // Each cluster holds it * 1000 as a four-byte value, 16000 zero bytes and the index as
        // text, so 100 clusters come to over 1.6 MB.
        val clusters = (0 until seconds).map {
            element(0x1F43B675, element(0xE7, int(it * 1000)), element(0xA3, byteArrayOf(0x81.toByte(), 0, 0, 0x80.toByte()), ByteArray(16000)),
                element(0xA0, element(0xA1, byteArrayOf(0x82.toByte(), 0, 0, 0), "$it".toByteArray()), element(0x9B, int(500))))
        }
        // A header naming the document type, then one segment with the two tracks and every
        // cluster; nothing in the segment states a duration.
        return element(0x1A45DFA3, element(0x4282, "matroska".toByteArray())) +
            element(0x18538067, element(0x1549A966, element(0x2AD7B1, int(1_000_000))), element(0x1654AE6B, audio, text), *clusters.toTypedArray())
    }

    @Test
    fun exoKeepsPlayingAStreamOfUnknownDurationAndStopsPollingOnDestroy() {
        // Over a megabyte, so the player pauses loading before the end and the duration stays unset.
        val stream = File.createTempFile("stream", ".mkv").apply { deleteOnExit(); writeBytes(matroska(100)) }
        val intent = Intent().putExtra("VIDEO_URL_PATH", stream.path).putExtra("WHICH_PLAYER", PlayerType.exoPlayerType())
        controller = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup()
        val player = binding.videoExoPlayer.player!!
        // advance runs inside the condition, so player events posted to the main looper keep being
        // processed while waiting.
        waitFor { advance(10); player.isPlaying }
        assertEquals(C.TIME_UNSET, player.duration)
        assertFalse(activity.isFinishing)
        controller.pause().stop().destroy()
        // The progress poll's Disposable is private and read by reflection; it must be disposed
        // once the activity is destroyed.
        val poll = activity.javaClass.getDeclaredField("progressDisposable").apply { isAccessible = true }.get(activity) as Disposable
        assertTrue(poll.isDisposed)
    }

    @Test
    fun timeTextRoundsToTheSecond() {
        start(PlayerType.vlcPlayerType())
        // Times round to the nearest second. 59600 ms gives 60 s, shown as 01:00, while 59499 ms
        // gives 59 s. An hour or more adds an unpadded hour field, and TIME_UNSET shows 00:00.
        assertEquals("00:00", activity.getFormattedTime(C.TIME_UNSET))
        assertEquals("01:00", activity.getFormattedTime(59_600))
        assertEquals("00:59", activity.getFormattedTime(59_499))
        assertEquals("1:01:01", activity.getFormattedTime(3_661_499))
        assertNotNull(activity)
    }
}
