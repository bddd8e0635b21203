/*
 * Plays one media URL in a full-screen player. The backend is ExoPlayer, VLCPlayer or
 * PurpleVideoView, chosen by playerType, which comes from the launching intent or from settings.
 * onCreate builds the views and listeners and then reads the intent. onStart (or onResume on API
 * 23 and lower) calls startPlayback to build or restart the chosen backend, and onStop (or
 * onPause) calls pauseAllPlayers to tear it down. The backends share videoProgress, startProgress
 * and initialSeekDone, so each start resumes from the last known position. A VAST ad is requested
 * once, when the first backend reports it is ready, and the ad listener callbacks hide and mute
 * the video while the ad runs. Switching backends relaunches this activity with the next player
 * type and the current position.
 */
package com.velvatra.video_player

import analytics.AdStatus
import analytics.MediaKind
import analytics.SourceType
import android.app.Activity
import android.content.ClipData
import android.content.ContentResolver
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.SeekBar
import android.widget.Toast
import androidx.annotation.OptIn
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import base.BaseActivity
import com.velvatra.ui.dialogs.CommonDialog
import com.velvatra.utils.BrightnessManager
import com.velvatra.utils.DpUtils
import com.velvatra.utils.GestureSource
import com.velvatra.utils.PlayerPrefManager
import com.velvatra.utils.SwipeCallback
import com.velvatra.utils.VolumeManager
import com.fof.android.vlcplayer.VLCPlayer
import com.gms.ads.vsdk.AdsPlayerVast
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.dorvobex.player.media.PurpleVideoView
import com.dorvobex.videoplayer.utils.ConfigManager
import databinding.VideoPlayerBinding
import opener.FileOpenHelper
import helpers.Analytics2
import logging.Logger
import core.PlayerType
import core.SettingKey
import core.SettingsStore
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Formatter
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.apache.commons.lang3.StringUtils
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkTimedText

@OptIn(UnstableApi::class)
class VideoPlayerActivity : BaseActivity(), View.OnClickListener, AdsPlayerVast.OnPlayerEventChangeListener {
    private val logTag = "VideoPlayerActivity"
    private var adsPlayer: AdsPlayerVast? = null
    private var exoPlayerView: PlayerView? = null
    private var vlcPlayer: VLCPlayer? = null
    private var purplePlayer: PurpleVideoView? = null
    /**
     * URL or URI string handed to whichever backend is active; it comes from the intent data, the
     * first clip item or the VIDEO_URL_PATH extra, and is empty when none was supplied.
     */
    private var videoUrl: String = ""
    /**
     * Text of the first shared clip item, used by the VLC setup only when a content URI cannot be
     * resolved to a file.
     */
    private var fallbackUrl: String = ""
    private var videoName: String? = null
    /**
     * Compared case-insensitively against the three PlayerType values by isExoPlayer, isVlcPlayer
     * and isPurplePlayer; nearly every playback method branches on it.
     */
    private var playerType: String = PlayerType.defaultPlayerType()
    /**
     * Last known playback position in ms, written by all three backends' progress callbacks and
     * passed on when switching players; -1 means unknown. VLC and Purple resume from it.
     */
    private var videoProgress: Long = -1;
    /**
     * Resume position used only by the ExoPlayer setup; set from the VIDEO_PROGRESS extra and
     * refreshed by pauseAllPlayers before the ExoPlayer is released.
     */
    private var startProgress: Long = -1
    /**
     * Target of a seek-bar drag in ms, stored as Int because SeekBar progress is Int; applied by
     * seekToPosition.
     */
    private var seekPosition = -1
    /**
     * Next ExoPlayer aspect mode to apply on an aspect click: 1 applies Fill, 2 applies Fit, 3
     * applies Zoom, and the cycle then returns to 1.
     */
    private var aspectMode: Int = 1
    /**
     * Step added to the ExoPlayer content position on fast-forward; VLC and Purple use their own
     * step methods.
     */
    private val FORWARD_STEP_MS = 30000
    private val BACKWARD_STEP_MS = 10000
    /**
     * Set by setVideoSourceReady so that at most one ad request is made per activity instance;
     * pauseAllPlayers does not reset it, so a stop and restart makes no new request.
     */
    private var adRequested = false
    /**
     * Seconds shown in the ad countdown; showAdsCountdown resets it to 5, and it drops by one each
     * second down to 0.
     */
    var adCountdown: Int = 5
    /**
     * Percent shown by the countdown circle; it drops by 25 per tick, and negative values are not
     * drawn.
     */
    var adProgress: Int = 100
    private var adConfig: ConfigManager = ConfigManager.getInstance()
    private var progressDisposable: Disposable? = null
    var playSource = SourceType.INTERNAL.nm
    var mediaType = MediaKind.OTHER.nm
    private lateinit var binding: VideoPlayerBinding
    private lateinit var playerPrefManager: PlayerPrefManager
    /**
     * True while the controller layout is shown; it decides whether D-pad left and right seek or
     * move focus, and what BACK does.
     */
    private var controlsVisible = false
    var aspectHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Hides the aspect-ratio label 3 s after showAspectRatio posts it.
     */
    private var hideAspectRunnable: Runnable = Runnable {
        hideSeekTime()
    }
    private var hideControlsHandler = Handler(Looper.getMainLooper())
    private var hideControlsRunnable: Runnable = Runnable {
        hideControls()
    }
    var hideUnlockHandler: Handler = Handler(Looper.getMainLooper())
    private var hideUnlockRunnable: Runnable = Runnable {
        hideUnlockButton()
    }
    /**
     * While true, taps and D-pad center show only the unlock button, and swipes change neither
     * volume nor brightness.
     */
    private var isLocked = false
    /**
     * Kept while the exit confirmation is open and cleared by both of its buttons.
     */
    private var exitDialog: CommonDialog? = null
    private val seekHandler = Handler(Looper.getMainLooper())
    private val seekRunnable = Runnable { seekToPosition() }
    private val timeHandler = Handler(Looper.getMainLooper())
    private val timeUpdateRunnable = Runnable { updateTimeText() }
    private lateinit var brightnessManager: BrightnessManager
    private var brightnessJob: Job? = null
    private var volumeJob: Job? = null
    private lateinit var volumeManager: VolumeManager
    private var gestureSource: GestureSource? = null
    private var wasPausedByAd = false
    private var gestureDetector: GestureDetector? = null

    /**
     * Rebuilt on every startPlayback for the ExoPlayer backend and set to null by
     * releaseExoPlayer, so every use checks for null first.
     */
    private var exoPlayer: ExoPlayer? = null

    /**
     * Shows the ExoPlayer position after a seek; it is posted 500 ms after seekToPosition so that
     * the position has settled.
     */
    private fun updateTimeText() {
        if (isExoPlayer() && exoPlayer != null) {
            binding.currentTimeText.text = getFormattedTime(exoPlayer!!.currentPosition)
        }

    }

    /**
     * Applies the debounced seek-bar position to whichever backend is active; only ExoPlayer also
     * schedules a refresh of the time label.
     */
    private fun seekToPosition() {
        if (isExoPlayer() && exoPlayer != null) {
            exoPlayer!!.seekTo(seekPosition.toLong())
            timeHandler.removeCallbacks(timeUpdateRunnable)
            timeHandler.postDelayed(timeUpdateRunnable, 500)
        } else if (isVlcPlayer() && vlcPlayer != null) {
            vlcPlayer!!.seekBarUpdate(seekPosition.toLong())
        } else if (isPurplePlayer() && purplePlayer != null) {
            purplePlayer!!.seekToVideo(seekPosition)
        }

    }

    /**
     * Clears the aspect-ratio label; hideAspectRunnable runs it 3 s after the label is shown.
     */
    private fun hideSeekTime() {
        binding.txtAspectRatio.text = ""
        binding.txtAspectRatio.visibility = View.INVISIBLE
    }

    private fun hideUnlockButton() {
        binding.btnUnLock.visibility = View.GONE
    }

    /**
     * Every touch goes to the gesture detector before normal dispatch, so swipes are seen even
     * when they start over a child view that handles clicks.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        gestureDetector?.onTouchEvent(ev!!)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * A touch within EDGE_SIZE_DP (20 dp) of any side of the root view counts as an edge touch.
     * For example, on a 1920 px wide root at density 2 the edge is 40 px, so x below 40 or above
     * 1880 matches.
     */
    private fun isEdgeTouch(e: MotionEvent): Boolean {
        val edgeSize = binding.root.context?.let { DpUtils.toPx(it, EDGE_SIZE_DP) }!!
        val y = e.y
        if (y < edgeSize || y > binding.root.height - edgeSize || e.x < edgeSize || e.x > binding.root.width - edgeSize) {
            return true
        }
        return false
    }

    /**
     * Turns vertical swipes into volume changes on the right half of the screen and brightness
     * changes on the left half.
     */
    inner class GestureListener(private val activity: Activity) : GestureDetector.SimpleOnGestureListener() {
        var listener: SwipeCallback? = null

        /**
         * Returns false, so the scroll is not consumed, when the gesture starts at an edge, the
         * screen is locked, an ad is visible or the swipe is not mostly vertical.
         */
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (e1 == null) return false
            if (isEdgeTouch(e1)) return false
            if (isLocked) return false
            if (binding.adsPlayerView.visibility == View.VISIBLE) return false
            // Rejects swipes whose vertical movement is less than twice the horizontal; when
            // distanceX is 0 the float ratio is infinite and passes.
            if (abs(distanceY / distanceX) < 2) return false
            if (gestureSource == null) gestureSource = GestureSource.SWIPE
            // Sizes come from the display metrics, not from the view, so the halves and the scroll
            // scale follow the full screen.
            val width = resources.displayMetrics.widthPixels
            val height = resources.displayMetrics.heightPixels
            val right = width / 2
            // Android gives distanceY as the previous minus the current y, so an upward swipe is
            // positive and raises the level. On a 1080 px screen, 71.28 px of movement gives 71.28
            // / (1080 × 0.66) = 0.1.
            val scrollWeight = distanceY / (height * SCROLL_HEIGHT_FRACTION)
            // The side is picked by where the swipe started (e1), so a swipe that crosses the
            // middle keeps controlling the same setting.
            if (e1.x.toInt() > right) {
                val volumeDelta = scrollWeight * volumeManager.stepScale()
                volumeManager.setVolume(volumeManager.volumeRatio() + volumeDelta, true)
                // The stored value is read back after the volume was applied.
                playerPrefManager.putFloat("PLAYER_VOLUME", volumeManager.volumeRatio())
                showVolumeOverlay()
            } else {
                // Adds the scroll weight times the maximum brightness; with a weight of 0.1 the
                // level rises by a tenth of the maximum.
                val updatedBrightness =
                    brightnessManager.brightnessLevel() + scrollWeight *
                            brightnessManager.maxBrightness()
                brightnessManager.setBrightness(updatedBrightness)
                showBrightnessOverlay()
            }
            return true
        }
    }

    /**
     * Cancels the pending hide before refreshing the overlay, so repeated swipes keep it on
     * screen; nothing is shown while an ad view is visible.
     */
    private fun showBrightnessOverlay() {
        brightnessJob?.cancel()
        if (binding.adsPlayerView.visibility != View.VISIBLE) {
            binding.brightnessContainer.visibility = View.VISIBLE
            // The bar works in hundredths of the brightness value, so a level of 0.5 shows as
            // progress 50.
            binding.brightnessBar.max = (brightnessManager.maxBrightness() * 100f).toInt()
            binding.brightnessBar.progress = (brightnessManager.brightnessLevel() * 100f).toInt()
            binding.brightnessText.text = brightnessManager.brightnessPercent().toString()
            scheduleBrightnessHide()
        }
    }

    /**
     * Same pattern as the brightness overlay: the pending hide is cancelled, the bar is scaled by
     * 100, and nothing is shown during an ad.
     */
    private fun showVolumeOverlay() {
        volumeJob?.cancel()
        if (binding.adsPlayerView.visibility != View.VISIBLE) {
            binding.volumeContainer.visibility = View.VISIBLE
            binding.volumeBar.max = volumeManager.maxRatio() * 100
            binding.volumeBar.progress = (volumeManager.volumeRatio() * 100).toInt()
            binding.volumeText.text = volumeManager.volumeLevel().toString()
            scheduleVolumeHide()
        }
    }

    /**
     * Hides the brightness overlay after delayMs on lifecycleScope, so the job is cancelled with
     * the activity; returns early when the overlay is not showing.
     */
    private fun scheduleBrightnessHide(delayMs: Long = ONE_SECOND_MS) {
        if (binding.brightnessContainer.visibility != View.VISIBLE) return
        brightnessJob = lifecycleScope.launch {
            delay(delayMs)
            binding.brightnessContainer.visibility = View.GONE
        }
        // Stores the window's current screenBrightness as the preference that onStart restores.
        playerPrefManager.putFloat("PLAYER_BRIGHTNESS", window.attributes.screenBrightness)
    }

    /**
     * Hides the volume overlay after delayMs; the job is kept so that the next showVolumeOverlay
     * can cancel it.
     */
    private fun scheduleVolumeHide(delayMs: Long = ONE_SECOND_MS) {
        if (binding.volumeContainer.visibility != View.VISIBLE) return
        volumeJob = lifecycleScope.launch {
            delay(delayMs)
            binding.volumeContainer.visibility = View.GONE
        }
    }

    /**
     * Must run before any listener or lifecycle method that uses playerPrefManager,
     * brightnessManager or volumeManager, which are lateinit.
     */
    private fun initViews() {
        binding.flAdsLayout.visibility = View.VISIBLE
        binding.llSwitchPlayerMsg.visibility = View.GONE
        playerPrefManager = PlayerPrefManager(this)
        adsPlayer = AdsPlayerVast()
        exoPlayerView = binding.videoExoPlayer
        vlcPlayer = binding.videoVlcPlayer
        purplePlayer = binding.videoPurplePlayer
        // The listener is an inner class, so it reads isLocked, binding and the managers of this
        // activity directly.
        gestureDetector = GestureDetector(this, GestureListener(this))
        binding.btnUnLock.visibility = View.GONE
        binding.clPlayerController.visibility = View.GONE
        // Tapping the visible controller hides it, but this listener is registered only when the
        // config marks the device as mobile.
        if (adConfig.mobileDevice) {
            binding.clPlayerController.setOnClickListener(this)
        }
        // The ad player reports back through this activity, which implements
        // AdsPlayerVast.OnPlayerEventChangeListener.
        adsPlayer?.initListener(
            binding.adsPlayerView,
            this@VideoPlayerActivity,
            resources.getString(R.string.vast_url),
            "3.0",
            packageName,
            binding.dummyViewVast,
            this@VideoPlayerActivity
        )

        // Both managers are created here and used by onStart and by swipe gestures.
        brightnessManager = BrightnessManager(this)
        volumeManager = VolumeManager(getSystemService(AUDIO_SERVICE) as AudioManager, playerPrefManager)
    }

    private fun setFocusListeners() {
        // Each listener ignores the focus change.
        binding.playButton.onFocusChangeListener = View.OnFocusChangeListener { _, _ -> }
        binding.rewindButton.onFocusChangeListener = View.OnFocusChangeListener { _, _ -> }
        binding.forwardButton.onFocusChangeListener = View.OnFocusChangeListener { _, _ -> }
        binding.infoButton.onFocusChangeListener = View.OnFocusChangeListener { _, _ -> }
        binding.aspectButton.onFocusChangeListener = View.OnFocusChangeListener { _, _ -> }
        binding.lockButton.onFocusChangeListener = View.OnFocusChangeListener { _, _ -> }
        binding.exitButton.onFocusChangeListener = View.OnFocusChangeListener { _, _ -> }
        binding.switchButton.onFocusChangeListener = View.OnFocusChangeListener { _, _ -> }
    }

    /**
     * All control clicks go to onClick, which tells the sources apart by comparing view
     * references.
     */
    private fun setClickListeners() {
        binding.playButton.setOnClickListener(this)
        binding.rewindButton.setOnClickListener(this)
        binding.forwardButton.setOnClickListener(this)
        binding.infoButton.setOnClickListener(this)
        binding.aspectButton.setOnClickListener(this)
        binding.lockButton.setOnClickListener(this)
        binding.btnUnLock.setOnClickListener(this)
        binding.exitButton.setOnClickListener(this)
        binding.switchButton.setOnClickListener(this)
        binding.touchOverlay.setOnClickListener(this)
    }

    /**
     * Back always asks for confirmation; only the positive button finishes the activity.
     */
    override fun onBackPressed() {
        exitDialog = CommonDialog.Builder()
            .withTitle(resources.getString(R.string.exit))
            .withContent(resources.getString(R.string.confirm_exit))
            .withPositiveText(resources.getString(R.string.exit)).withOnPositiveClick {
                exitDialog = null; finish()
            }
            .withNegativeText(resources.getString(R.string.cancel)).withOnNegativeClick {
                exitDialog = null; it.dismiss()
            }.build().also { it.showDialog(supportFragmentManager) }
    }

    /**
     * The progress poll is stopped and the players are released before the base class tears down.
     */
    override fun onDestroy() {
        disposeProgress()
        releaseAllPlayers()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = VideoPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Hides the navigation bar once, when the activity is created.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        // initViews runs before parseIntent, so the managers and listeners exist before the
        // playback settings are read.
        initViews()
        setFocusListeners()
        setClickListeners()
        // Fills videoUrl, playerType and the progress fields that startPlayback reads in onStart
        // or onResume.
        parseIntent()
    }

    /**
     * While the switch-player message is visible, every key is consumed and ignored. Otherwise
     * each key restarts the 10 s auto-hide timer, and only ACTION_DOWN events are handled.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The switch message stays visible for the 2 s before the relaunch, so input is blocked
        // during that time.
        if (binding.llSwitchPlayerMsg.visibility == View.VISIBLE) return true
        resetControlsTimer()
        if (event?.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    return handlePlayPauseKey()
                }

                KeyEvent.KEYCODE_MEDIA_REWIND -> {
                    return rewindPlayback()
                }

                // With the controls hidden, left rewinds; with them shown, the key falls through
                // to super for focus movement. Right works the same way.
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (!controlsVisible) return rewindPlayback()
                }

                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                    return fastForwardPlayback()
                }

                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (!controlsVisible) return fastForwardPlayback()
                }

                // Center only shows the controls; when they are already visible the key is still
                // consumed.
                KeyEvent.KEYCODE_DPAD_CENTER -> {
                    if (!controlsVisible) toggleControls()
                    return true
                }

                // Gamepad A and B are handed to sendKeyEvent as center and back.
                KeyEvent.KEYCODE_BUTTON_A -> {
                    sendKeyEvent(KeyEvent.KEYCODE_DPAD_CENTER)
                    return true
                }

                KeyEvent.KEYCODE_BUTTON_B -> {
                    sendKeyEvent(KeyEvent.KEYCODE_BACK)
                    return true
                }

                // Back first hides a visible controller; only a second back with the controls
                // hidden opens the exit dialog.
                KeyEvent.KEYCODE_BACK -> {
                    if (controlsVisible) {
                        hideControls()
                        return true
                    } else {
                        exitDialog = CommonDialog.Builder()
                            .withTitle(resources.getString(R.string.exit))
                            .withContent(resources.getString(R.string.confirm_exit))
                            .withPositiveText(resources.getString(R.string.exit)).withOnPositiveClick {
                                exitDialog = null; finish()
                            }
                            .withNegativeText(resources.getString(R.string.cancel)).withOnNegativeClick {
                                exitDialog = null; it.dismiss()
                            }.build().also { it.showDialog(supportFragmentManager) }
                        return true
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * On API 23 and lower playback stops in onPause; newer versions use onStop instead, so exactly
     * one of the two pairs is active.
     */
    override fun onPause() {
        super.onPause()
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            pauseAllPlayers("onPause")
        }
    }

    /**
     * Pairs with onPause: on API 23 and lower playback is rebuilt every time the activity resumes.
     */
    override fun onResume() {
        super.onResume()
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            startPlayback("onResume")
        }
    }

    /**
     * Analytics start is logged on every start, on every API level.
     */
    override fun onStart() {
        super.onStart()
        Analytics2.get().start(playSource)
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            startPlayback("onStart")
        }
        // Restores the last swipe brightness, or 0.5 when none was saved.
        brightnessManager.setBrightness(playerPrefManager.getFloat("PLAYER_BRIGHTNESS", 0.5f))
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        // Restores the saved volume; when none was saved, the default is the current music stream
        // volume.
        volumeManager.setVolume(
            playerPrefManager.getFloat("PLAYER_VOLUME", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()),
            false
        )
    }

    /**
     * Logs the stop with the source, media kind and player type that parseIntent resolved.
     */
    override fun onStop() {
        super.onStop()
        Analytics2.get().stop(playSource, mediaType, playerType)
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            pauseAllPlayers("onStop")
        }
    }

    /**
     * Builds the backend chosen by playerType and attaches a seek-bar listener that delays the
     * seek until the user has stopped dragging. The whatFrom argument is not read.
     */
    private fun startPlayback(whatFrom: String) {
        // Only the VLC and Purple setups receive these headers; the ExoPlayer setup uses the URL
        // alone.
        val headers = HashMap<String, String>()
        headers["User-Agent"] = "purpleiptv"
        if (isVlcPlayer()) setupVlcPlayer(headers) else if (isExoPlayer()) setupExoPlayer() else if (isPurplePlayer()) setupPurplePlayer(headers)
        // A new listener replaces the old one on each call, so there is only ever one.
        binding.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    seekPosition = progress
                    timeHandler.removeCallbacks(timeUpdateRunnable)
                    seekHandler.removeCallbacks(seekRunnable)
                    // Each change cancels the pending seek and the time refresh, so only a
                    // position held for 500 ms is applied.
                    seekHandler.postDelayed(seekRunnable, 500)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    /**
     * Shows the active player type for 1.5 s each time a backend is set up.
     */
    private fun showPlayerName() {
        binding.txtPlayerName.visibility = View.VISIBLE
        binding.txtPlayerName.text = playerType
        Handler(Looper.getMainLooper()).postDelayed(
            {
                hidePlayerName()
            }, 1500
        )
    }

    private fun hidePlayerName() {
        binding.txtPlayerName.visibility = View.GONE
    }

    /**
     * Locking is entered here; the unlock button takes focus for D-pad users and hides itself
     * after 3 s.
     */
    private fun showUnlockButton() {
        isLocked = true
        binding.btnUnLock.visibility = View.VISIBLE
        binding.btnUnLock.requestFocus()
        scheduleUnlockHide()
    }

    /**
     * Requests the ad only when the ad player exists, and logs a request event after the call.
     */
    private fun loadVastAds(whatFrom: String) {
        if (adsPlayer != null) {
            adsPlayer?.playHaNaBen(
                false,
                adConfig.settings.getPublisherId().toString(),
                adConfig.settings.getChannelId().toString(),
                false,
                "info",
                "info",
                "lv",
                "hd",
                "Purple",
                "gp"
            )
            reportAdRequest()
        }
    }

    /**
     * Shows the unlock button when locked, or the controls when they are hidden; it never hides
     * controls that are already visible.
     */
    private fun toggleControls() {
        when {
            isLocked -> showUnlockButton()
            !controlsVisible -> {
                controlsVisible = true
                binding.clPlayerController.visibility = View.VISIBLE
                binding.playButton.requestFocus()
            }
        }
    }

    /**
     * Cancels the pending auto-hide before hiding, so a stale timer cannot run later.
     */
    private fun hideControls() {
        hideControlsHandler.removeCallbacks(hideControlsRunnable)
        if (controlsVisible) {
            controlsVisible = false
            binding.clPlayerController.visibility = View.GONE
        }
    }

    /**
     * Resets the countdown to 5 and the circle to 100 %, then ticks once per second.
     */
    private fun showAdsCountdown() {
        adCountdown = 5
        adProgress = 100
        binding.adsInfo.flAdsTimer.visibility = View.VISIBLE
        binding.adsInfo.txtAdsMsg.visibility = View.GONE
        binding.adsInfo.layoutAdsInfo.visibility = View.VISIBLE
        binding.adsInfo.adsCountdownText.text = adCountdown.toString()
        binding.adsInfo.adsCircle.progressMax = 100f
        binding.adsInfo.adsCircle.roundBorder = true
        binding.adsInfo.adsCircle.startAngle = 360f
        // Fills the circle to 100 over one second before the first tick.
        binding.adsInfo.adsCircle.setProgressWithAnimation(100f, ONE_SECOND_MS)
        scheduleAdsCountdown()
    }

    /**
     * A new main-thread Handler is used for each tick, so removeCallbacks cannot cancel the
     * countdown.
     */
    private fun scheduleAdsCountdown() {
        Handler(Looper.getMainLooper()).postDelayed(
            {
                tickAdCountdown()
            }, ONE_SECOND_MS
        )
    }

    /**
     * Worked sequence from the initial 5 and 100: the ticks show 4/75, 3/50, 2/25, 1/0 and 0/-25.
     * The fifth tick leaves the circle at 0 and swaps the timer for the ad message.
     */
    private fun tickAdCountdown() {
        adCountdown--
        binding.adsInfo.adsCountdownText.text = adCountdown.toString()
        // The progress check skips drawing values below 0, which the fifth tick produces.
        adProgress -= 25
        if (adProgress >= 0) binding.adsInfo.adsCircle.setProgressWithAnimation(adProgress.toFloat())
        // The chain stops once the count reaches 0; it would keep scheduling ticks only if the
        // count somehow went negative first.
        if (adCountdown != 0) scheduleAdsCountdown()
        else {
            binding.adsInfo.txtAdsMsg.visibility = View.VISIBLE
            binding.adsInfo.layoutAdsInfo.visibility = View.GONE
        }
    }

    /**
     * Both ad report methods tag the event with the mediaType that parseIntent resolved.
     */
    private fun reportAdRequest() {
        Analytics2.get().logAdEvent(mediaType, AdStatus.REQUEST.nm)
    }

    private fun reportAdShow() {
        Analytics2.get().logAdEvent(mediaType, AdStatus.SHOW.nm)
    }

    /**
     * Releases every backend, shows the switch message (which blocks keys and clicks), and
     * relaunches this activity after 2 s with the same URL, the same name, the next player type
     * and the last videoProgress.
     */
    private fun switchToPlayer(event: Int) {
        Logger.logger.d(logTag, "check intent data >> pass intent playerModel videoProgress=$videoProgress")
        binding.llSwitchPlayerMsg.visibility = View.VISIBLE
        releaseAllPlayers()
        val intent = Intent(this, VideoPlayerActivity::class.java)
        intent.putExtra("VIDEO_URL_PATH", videoUrl)
        intent.putExtra("VIDEO_NAME", videoName)
        // The cycle is ExoPlayer to Purple to VLC and back to ExoPlayer.
        intent.putExtra("WHICH_PLAYER", getNextPlayerType())
        intent.putExtra("VIDEO_PROGRESS", videoProgress)
        binding.llSwitchPlayerMsg.requestFocus()
        // finish runs right after startActivity, so only the new instance stays on the stack.
        Handler(Looper.getMainLooper()).postDelayed(
            {
                startActivity(intent); finish()
            }, 2000
        )
    }

    private fun updatePlayIcon(playing: Boolean) {
        if (playing) binding.playButton.setImageResource(R.drawable.ic_play_player) else binding.playButton.setImageResource(R.drawable.ic_pause_player)
    }

    /**
     * Works only for ExoPlayer. The seek-bar maximum is the duration cast to Int, and the 500 ms
     * progress poll starts whenever playback is requested.
     */
    private fun updateSeekBar() {
        if (isExoPlayer() && exoPlayer != null) {
            binding.seekBar.max = exoPlayer!!.duration.toInt()
            binding.totalTimeText.text = getFormattedTime(exoPlayer!!.duration)
            if (exoPlayer!!.playWhenReady) progressUpdate()
        }
    }

    /**
     * isAbsent true means the ad has taken over: the active backend is muted, hidden and paused.
     * false hides the ad views and restores the backend.
     */
    private fun setLivePlayerPaused(isAbsent: Boolean) {
        if (!isAbsent) {
            binding.adsPlayerView.visibility = View.GONE
            binding.dummyViewVast.visibility = View.GONE
            binding.adsInfo.txtAdsMsg.visibility = View.GONE
            binding.adsInfo.layoutAdsInfo.visibility = View.VISIBLE
            binding.adsInfo.flAdsTimer.visibility = View.GONE
        }
        // For ExoPlayer, volume, visibility and playWhenReady all follow isAbsent directly.
        if (isExoPlayer()) {
            if (exoPlayer != null) {
                exoPlayer!!.setVolume(if (isAbsent) 0f else 1f)
                exoPlayerView!!.visibility = if (isAbsent) View.GONE else View.VISIBLE
                exoPlayer!!.playWhenReady = !isAbsent
                if (!isAbsent) {
                    wasPausedByAd = true
                    binding.videoVlcPlayer.visibility = View.GONE
                }
            }
        } else if (isVlcPlayer()) {
            if (vlcPlayer != null) {
                // The VLC and Purple pause steps are posted to the view's queue, so they run after
                // the current call returns.
                if (isAbsent) {
                    vlcPlayer!!.post {
                        vlcPlayer!!.hideShowPlayer(true)
                        vlcPlayer!!.visibility = View.GONE
                        if (vlcPlayer!!.isPlaying) vlcPlayer!!.pause()
                        vlcPlayer!!.setBackgroundColor(Color.BLACK)
                        vlcPlayer!!.disableVolume()
                    }
                } else {
                    wasPausedByAd = true
                    exoPlayerView!!.visibility = View.GONE
                    vlcPlayer!!.visibility = View.VISIBLE
                    vlcPlayer!!.hideShowPlayer(false)
                    // Stops before resuming when the activity is already destroyed.
                    if (isDestroyed) return
                    // The direct onResume call also runs startPlayback on API 23 and lower.
                    onResume()
                    vlcPlayer!!.start()
                    vlcPlayer!!.enableVolume()
                }
            } else wasPausedByAd = true
            // Controls are hidden after any ad state change for VLC and Purple, including when the
            // player is missing.
            hideControls()
        } else if (isPurplePlayer()) {
            if (purplePlayer != null) {
                if (isAbsent) {
                    purplePlayer!!.post {
                        purplePlayer!!.hideShowPlayer(true)
                        purplePlayer!!.visibility = View.GONE
                        if (purplePlayer!!.isPlaying) purplePlayer!!.pause()
                        purplePlayer!!.setBackgroundColor(Color.BLACK)
                        purplePlayer!!.disableVolume()
                    }
                } else {
                    wasPausedByAd = true
                    exoPlayerView!!.visibility = View.GONE
                    purplePlayer!!.visibility = View.VISIBLE
                    purplePlayer!!.hideShowPlayer(false)
                    purplePlayer!!.start()
                    purplePlayer!!.enableVolume()
                }
            } else wasPausedByAd = true
            hideControls()
        }
    }

    /**
     * Stops playback and records where ExoPlayer stood. The ExoPlayer is fully released, because
     * startPlayback builds a new one, while VLC is stopped and Purple is only paused.
     */
    private fun pauseAllPlayers(whatFrom: String) {
        // The next startPlayback seeks once more, so playback resumes where it stopped.
        initialSeekDone = false
        if (isExoPlayer() && exoPlayer != null) {
            startProgress = exoPlayer!!.currentPosition
            releaseExoPlayer()
        }
        if (isVlcPlayer()) vlcPlayer?.stop()
        if (isPurplePlayer()) purplePlayer?.pause()
    }

    /**
     * Used by onDestroy and before a player switch; only the backend that playerType selects is
     * released.
     */
    private fun releaseAllPlayers() {
        if (isExoPlayer() && exoPlayer != null) {
            releaseExoPlayer()
        }
        if (isVlcPlayer()) vlcPlayer?.release()
        if (isPurplePlayer()) purplePlayer?.release(true)
    }

    /**
     * Creates a new ExoPlayer on each call, wires its listeners, starts playback in Fit mode and
     * then applies the one-time resume seek.
     */
    private fun setupExoPlayer() {
        showPlayerName()
        binding.videoExoPlayer.visibility = View.VISIBLE
        binding.videoVlcPlayer.visibility = View.GONE
        binding.videoPurplePlayer.visibility = View.GONE
        exoPlayer = ExoPlayer.Builder(this@VideoPlayerActivity).build()
        binding.videoExoPlayer.player = exoPlayer
        binding.videoExoPlayer.useController = false
        // videoUrl is passed as given; unlike the VLC setup, content URIs are not resolved to a
        // file path.
        val mediaItem = MediaItem.fromUri(videoUrl)
        exoPlayer!!.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                Logger.logger.d(logTag, "Player : EXO → onIsPlayingChanged >> isPlaying=$isPlaying   duration=${exoPlayer?.duration}   progress=${exoPlayer?.currentPosition}")
                updateSeekBar()
                if (exoPlayer != null) {
                    val duration = exoPlayer!!.duration
                    val diff = duration - exoPlayer!!.currentPosition
                    // Finishes when the playing state changes less than a second before the end,
                    // which covers playback reaching the end. A live or unknown-duration stream
                    // has no end to compare with.
                    if (duration != C.TIME_UNSET && diff < ONE_SECOND_MS) finish()
                }
            }

            // The state change also refreshes the position label, the seek bar and videoProgress,
            // so a switch carries the latest position.
            override fun onPlaybackStateChanged(playbackState: Int) {
                Logger.logger.d(logTag, "Player : EXO → onPlaybackStateChanged >> state=$playbackState   state=${if (playbackState == Player.STATE_BUFFERING) "Buffer" else if (playbackState == Player.STATE_READY) "READY" else playbackState.toString()}")
                // The loader is shown only while buffering.
                binding.progressLoader.visibility = if (playbackState == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
                if (playbackState == Player.STATE_READY) {
                    setVideoSourceReady("EXO")
                    updateSeekBar()
                }
                binding.currentTimeText.text = getFormattedTime(exoPlayer!!.currentPosition)
                binding.seekBar.progress = exoPlayer!!.currentPosition.toInt()
                videoProgress = exoPlayer!!.currentPosition
            }

            // Any playback error shows a dialog whose OK button closes the activity; the positive
            // button takes focus for D-pad users.
            override fun onPlayerError(error: PlaybackException) {
                error.printStackTrace()
                AlertDialog.Builder(this@VideoPlayerActivity, R.style.AppCompatAlertDialogStyle).setMessage(R.string.error_unable_to_play_video)
                    .setPositiveButton(
                        R.string.ok
                    ) { dialog: DialogInterface, which: Int ->
                        dialog.dismiss(); finish()
                    }.show().getButton(AlertDialog.BUTTON_POSITIVE).requestFocus()
            }
        })
        // Starts in Fit, which matches aspectMode 1 making Fill the first choice on the aspect
        // button.
        exoPlayerView!!.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        exoPlayer!!.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
        exoPlayer!!.setMediaItem(mediaItem)
        exoPlayer!!.prepare()
        exoPlayer!!.play()
        // Seeks once per start: to the intent's position, or after a stop to the position that
        // pauseAllPlayers kept, since startPlayback rebuilds the player on each start.
        if (!initialSeekDone && startProgress > 0) {
            if (exoPlayer != null && exoPlayerView != null) {
                initialSeekDone = true
                exoPlayer!!.seekTo(startProgress)
            }
        }
    }

    // Requests the VAST ad only once, when the first player reports it has started.
    private fun setVideoSourceReady(src: String) {
        if (!adRequested) {
            adRequested = true
            loadVastAds(src)
        }
    }

    /**
     * Restarts the VLC view when it is already playing, sets the source and resumes once from
     * videoProgress when playback begins.
     */
    private fun setupVlcPlayer(headers: HashMap<String, String>) {
        showPlayerName()
        binding.videoExoPlayer.visibility = View.GONE
        binding.videoVlcPlayer.visibility = View.VISIBLE
        binding.videoPurplePlayer.visibility = View.GONE
        vlcPlayer?.let { vlcPlayerObj ->
            if (vlcPlayerObj.isPlaying) {
                vlcPlayerObj.stop()
                vlcPlayerObj.reset()
            }
            vlcPlayerObj.initPlayer(vlcPlayerObj, null, false)
            vlcPlayerObj.setLiveContent(false)
            // A content URI is replaced by the path from FileOpenHelper when it resolves, by
            // fallbackUrl when it does not and a fallback exists, and is kept as is otherwise.
            var uri: Uri? = Uri.parse(videoUrl)
            if (videoUrl.startsWith(ContentResolver.SCHEME_CONTENT)) {
                val filePath = FileOpenHelper.resolveUri(this, Uri.parse(videoUrl), 1)
                if (filePath == null && !StringUtils.isEmpty(fallbackUrl)) uri = Uri.parse(fallbackUrl)
                Logger.logger.d(logTag, "intent data >>  uri=$filePath")
                if (filePath != null) uri = filePath
            }
            vlcPlayerObj.setSource(uri, headers, object : VLCPlayer.VlcEventChangeListener {
                override fun onStarted() {
                    setVideoSourceReady("VLC")
                }

                override fun onStopped() {}
                // The player's own switch request goes through the same relaunch as the switch
                // button.
                override fun onSwitchPlayer() {
                    switchToPlayer(1)
                }

                override fun onPausePlaying(isPlaying: Boolean) {
                    updatePlayIcon(isPlaying)
                }

                override fun onPrevious() {}
                override fun onNext() {}
                // VLC provides both the formatted total and the length in ms; the seek bar uses ms
                // cast to Int.
                override fun TotalTime(totalTime: String, totalLength: Long) {
                    binding.seekBar.max = totalLength.toInt()
                    binding.totalTimeText.text = totalTime
                }

                // Keeps videoProgress current, so a switch or the resume seek uses the latest VLC
                // position.
                override fun RunningTime(curTime: String, posMs: Long) {
                    binding.seekBar.progress = posMs.toInt()
                    binding.currentTimeText.text = curTime
                    videoProgress = posMs
                }

                override fun onVOut() {}
                // Reaching the end closes the player.
                override fun onEndReached() {
                    Logger.logger.d(logTag, "Player : VLC -> onEndReached      ")
                    finish()
                }

                private fun handleExit(back: Boolean?) {
                }

                // The resume seek happens once, on the first playing event after a start, and only
                // when a positive position is known.
                override fun onPlaying(vararg params: Any?) {
                    if (videoProgress > 0 && vlcPlayerObj.mMediaPlayer != null) {
                        if (!initialSeekDone) {
                            initialSeekDone = true
                            vlcPlayerObj.mMediaPlayer.setTime(videoProgress)
                        }
                    }
                }

                override fun onExit(back: Boolean?) {
                    handleExit(back)
                }
            })
        }
    }

    /**
     * Polls ExoPlayer every 500 ms on the main thread to update the seek bar, the labels and
     * videoProgress. It pauses itself when the formatted position matches the formatted duration.
     */
    fun progressUpdate() {
        // Any earlier poll is disposed first, so at most one subscription runs.
        if (progressDisposable != null) {
            progressDisposable!!.dispose()
            progressDisposable = null
        }
        progressDisposable =
            Observable.interval(500, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({ _ ->
                    try {
                        if (exoPlayer != null) {
                            if (exoPlayer!!.playWhenReady) {
                                updatePlayIcon(true)
                                binding.seekBar.progress = exoPlayer!!.currentPosition.toInt()
                                binding.currentTimeText.text = getFormattedTime(exoPlayer!!.currentPosition)
                                videoProgress = exoPlayer!!.currentPosition
                                val currentTime = getFormattedTime(exoPlayer!!.currentPosition)
                                val totalTime = getFormattedTime(exoPlayer!!.duration)
                                // The match is to the rounded second. For example, a duration of
                                // 125,400 ms and a position of 124,600 ms both format as 02:05. A
                                // total of 00:00 is excluded so that an unknown duration never
                                // matches.
                                if (!totalTime.equals("00:00", ignoreCase = true) && totalTime.equals(currentTime, ignoreCase = true)) {
                                    progressDisposable?.dispose()
                                    // togglePlayPause is called while playWhenReady is true, so it
                                    // pauses and clears keep-screen-on.
                                    if (exoPlayer != null) updatePlayIcon(togglePlayPause())
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                )
    }

    /**
     * Disposes the poll but keeps the reference; progressUpdate disposes it again before starting
     * a new one.
     */
    private fun disposeProgress() {
        if (progressDisposable != null) progressDisposable!!.dispose()
    }

    /**
     * Hides the other two views, sets the source with a user agent, and resumes from videoProgress
     * once the player is prepared.
     */
    private fun setupPurplePlayer(headers: HashMap<String, String>) {
        showPlayerName()
        if (vlcPlayer != null) vlcPlayer!!.visibility = View.GONE
        if (exoPlayerView != null) exoPlayerView!!.visibility = View.GONE
        if (purplePlayer != null) {
            purplePlayer!!.visibility = View.VISIBLE
            // This default is used only when the headers map has no User-Agent, and startPlayback
            // always puts one in.
            var userAgent: String? = "Purple IJK Player"
            if (headers.containsKey("User-Agent")) userAgent = headers["User-Agent"]
            purplePlayer!!.setVideoPath(videoUrl, userAgent)
            purplePlayer!!.setPlayerListener(object : PurpleVideoView.PurpleListener {
                override fun onPlaying(isPlaying: Boolean?) {
                    if (isPlaying != null) updatePlayIcon(isPlaying)
                }

                override fun TotalTime(time: Long) {
                    binding.totalTimeText.text = getFormattedTime(time)
                    binding.seekBar.max = time.toInt()
                }

                // Only the labels and videoProgress change here; the bar position arrives through
                // onSeekbarProgress.
                override fun RunningTime(time: Long) {
                    binding.currentTimeText.text = getFormattedTime(time)
                    videoProgress = time
                }

                override fun onVideoSizeChanged(mp: IMediaPlayer, width: Int, height: Int, sar_num: Int, sar_den: Int) {}

                override fun onBufferingUpdate(mp: IMediaPlayer, percent: Int) {}

                // Completion closes the activity.
                override fun onCompletion(mp: IMediaPlayer) {
                    Logger.logger.d(logTag, "Player : PURPLE → check purple player >> onCompletion")
                    finish()
                }

                override fun onSeekbarSecondaryProgress(secondaryProgress: Int) {
                    binding.seekBar.secondaryProgress = secondaryProgress
                }

                override fun onSeekbarProgress(progress: Int) {
                    binding.seekBar.progress = progress
                }

                override fun onSeekComplete(mp: IMediaPlayer) {}

                override fun onPrepared(mp: IMediaPlayer) {
                    // The Purple player resumes once per start, after it is prepared. The ad is
                    // requested only after that.
                    if (videoProgress > 0 && purplePlayer != null) {
                        if (purplePlayer!!.mediaPLayer != null && !initialSeekDone) {
                            initialSeekDone = true
                            purplePlayer?.mediaPLayer?.seekTo(videoProgress)
                        }
                    }
                    setVideoSourceReady("PURPLE")
                }

                // Both return false, so the error and info events are not marked as handled.
                override fun onError(mp: IMediaPlayer, what: Int, extra: Int): Boolean = false

                override fun onInfo(mp: IMediaPlayer, what: Int, extra: Int): Boolean = false

                override fun onTimedText(mp: IMediaPlayer, text: IjkTimedText) {}
            })
        }
    }

    /**
     * Releases the player first, then detaches it from the view, so the view never holds a
     * released player.
     */
    private fun releaseExoPlayer() {
        if (exoPlayer != null) {
            exoPlayer!!.release()
            exoPlayer = null
            binding.videoExoPlayer.onPause()
            binding.videoExoPlayer.player = null
        }
    }

    /**
     * Restarts the 10 s auto-hide; every key press and click goes through here.
     */
    private fun resetControlsTimer() {
        hideControlsHandler.removeCallbacks(hideControlsRunnable)
        hideControlsHandler.postDelayed(hideControlsRunnable, 10_000)
    }

    /**
     * Hides the unlock button 3 s after the last show, replacing any earlier pending hide.
     */
    private fun scheduleUnlockHide() {
        hideUnlockHandler.removeCallbacks(hideUnlockRunnable)
        hideUnlockHandler.postDelayed(hideUnlockRunnable, 3000)
    }

    /**
     * Reuses one label for all aspect messages, and each new message restarts the 3 s hide.
     */
    private fun showAspectRatio(text: String) {
        binding.txtAspectRatio.visibility = View.VISIBLE
        binding.txtAspectRatio.text = text
        aspectHandler.removeCallbacks(hideAspectRunnable)
        aspectHandler.postDelayed(hideAspectRunnable, 3000)
    }

    /**
     * Always returns true, so the rewind key is consumed even when no player is active.
     */
    private fun rewindPlayback(): Boolean {
        if (isVlcPlayer() && vlcPlayer != null) {
            vlcPlayer!!.moveBackward()
            return true
        }
        if (isPurplePlayer() && purplePlayer != null) {
            purplePlayer!!.moveBackward()
            return true
        }
        if (isExoPlayer() && exoPlayer != null) {
            val duration = exoPlayer!!.duration
            // The seek is skipped when the duration is exactly 0; 10 s is subtracted from the
            // content position.
            if (duration != 0L) {
                val backward: Long = (exoPlayer!!.contentPosition) - (BACKWARD_STEP_MS)
                exoPlayer!!.seekTo(backward)
            }
            return true
        }

        return true
    }

    /**
     * Unlike rewind, the ExoPlayer step does not check the duration: 30 s is added to the content
     * position.
     */
    private fun fastForwardPlayback(): Boolean {
        if (isVlcPlayer() && vlcPlayer != null) {
            vlcPlayer!!.moveForward()
            return true
        }
        if (isPurplePlayer() && purplePlayer != null) {
            purplePlayer!!.moveForward()
            return true
        }
        if (isExoPlayer() && exoPlayer != null) {
            val forward: Long = (exoPlayer!!.contentPosition) + FORWARD_STEP_MS
            exoPlayer!!.seekTo(forward)
        }
        return true
    }

    /**
     * Each backend reports its new playing state, and that state sets the play icon.
     */
    private fun handlePlayPauseKey(): Boolean {
        if (isVlcPlayer() && vlcPlayer != null) {
            updatePlayIcon(vlcPlayer!!.playpauseonclick())
            return true
        }
        if (isPurplePlayer() && purplePlayer != null) {
            updatePlayIcon(purplePlayer!!.playpauseonclick())
            return true
        }
        if (isExoPlayer() && exoPlayer != null) updatePlayIcon(togglePlayPause())
        return true
    }

    /**
     * Returns the new playing state. Pausing clears keep-screen-on and stops the poll; playing
     * sets keep-screen-on, and the poll starts again through onIsPlayingChanged and updateSeekBar.
     */
    private fun togglePlayPause(): Boolean {
        var playing = false
        // With no ExoPlayer the call reports not playing and changes nothing.
        val player = exoPlayer ?: return false
        if (player.playWhenReady) {
            player.playWhenReady = false
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            disposeProgress()
        } else {
            player.playWhenReady = true
            playing = true
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        return playing
    }

    /**
     * Clicks are ignored during a player switch. Otherwise the sender is matched by view identity,
     * and each click restarts the auto-hide timer.
     */
    override fun onClick(v: View?) {
        if (binding.llSwitchPlayerMsg.visibility == View.VISIBLE) return
        resetControlsTimer()
        if (v === binding.clPlayerController) hideControls()
        else if (v === binding.playButton) handlePlayPauseKey()
        else if (v === binding.rewindButton) rewindPlayback()
        else if (v === binding.forwardButton) fastForwardPlayback()
        else if (v === binding.infoButton) Toast.makeText(this, resources.getString(R.string.coming_soon), Toast.LENGTH_SHORT).show()
        else if (v === binding.aspectButton) {
            // The ExoPlayer branch sets the resize mode and advances aspectMode; the scaling mode
            // is the same in all three cases.
            if (isExoPlayer()) when (aspectMode) {
                1 -> {
                    showAspectRatio("Fill")
                    exoPlayerView!!.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
                    exoPlayer!!.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
                    aspectMode = 2
                }

                2 -> {
                    showAspectRatio("Fit")
                    exoPlayerView!!.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    exoPlayer!!.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
                    aspectMode = 3
                }

                3 -> {
                    showAspectRatio("Zoom")
                    exoPlayerView!!.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    exoPlayer!!.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
                    aspectMode = 1
                }
            } else if (isVlcPlayer() && vlcPlayer != null) {
                // VLC and Purple keep their own aspect state and return the label to show; an
                // empty label shows nothing.
                val toggleVlcAspectRatio = vlcPlayer!!.toggleVlcAspectRatio()
                if (!StringUtils.isEmpty(toggleVlcAspectRatio)) showAspectRatio(toggleVlcAspectRatio!!)
                return
            } else if (isPurplePlayer() && purplePlayer != null) {
                val ratio = purplePlayer!!.toggleAspectRatio()
                if (!StringUtils.isEmpty(ratio)) showAspectRatio(ratio!!)
            }
        } else if (v === binding.lockButton) {
            hideControls()
            showUnlockButton()
        } else if (v === binding.btnUnLock) {
            isLocked = false
            binding.btnUnLock.visibility = View.GONE
            toggleControls()
        } else if (v === binding.exitButton) {
            exitDialog = CommonDialog.Builder()
                .withTitle(resources.getString(R.string.exit))
                .withContent(resources.getString(R.string.confirm_exit))
                .withPositiveText(resources.getString(R.string.exit)).withOnPositiveClick {
                    exitDialog = null; finish()
                }
                .withNegativeText(resources.getString(R.string.cancel)).withOnNegativeClick {
                    exitDialog = null; it.dismiss()
                }.build().also { it.showDialog(supportFragmentManager) }
        } else if (v === binding.switchButton) {
            switchToPlayer(2)
        } else if (v === binding.touchOverlay) {
            if (!controlsVisible) toggleControls()
        }
    }

    private fun showErrorToast() {
        Toast.makeText(this, resources.getString(R.string.not_supported_audio_file), Toast.LENGTH_SHORT).show()
    }

    /**
     * Shared by all three backends, so each start performs at most one resume seek.
     */
    private var initialSeekDone = false;

    /**
     * Two paths. A SEND or VIEW intent with a non-empty MIME type is treated as external, and the
     * player type comes from settings. Any other intent is internal, and extras supply the URL,
     * kind, name, player and progress.
     */
    private fun parseIntent() {
        if (this.intent != null) {
            val receivedAction: String? = this.intent.action
            val receivedType: String? = this.intent.type
            Logger.logger.d(logTag, "intent data >>  action=$receivedAction  type=$receivedType  data=${this.intent.data}")
            val receivedActionSend = Intent.ACTION_SEND == receivedAction
            val receivedActionView = Intent.ACTION_VIEW == receivedAction
            // The type check also guards the startsWith calls below, which need a non-null type.
            if ((receivedActionSend || receivedActionView) && !(receivedType == null || receivedType == "")) {
                playSource = SourceType.EXTERNAL.nm
                Analytics2.get().setUserProperty(SourceType.DEVICE_TYPE.nm, SettingsStore.getString(SettingKey.KEY_DEVICE_TYPE, "Tv"))
                // Types that are neither video nor audio keep the default media kind and an empty
                // URL.
                if (receivedType.startsWith("video/", ignoreCase = true)) {
                    mediaType = MediaKind.VIDEO.nm
                    videoUrl = this.intent.data?.toString() ?: ""
                    // When there is no data URI, the first clip item supplies the URI, and its
                    // text becomes the fallback.
                    if (StringUtils.isEmpty(videoUrl)) {
                        val clipData = this.intent.clipData
                        var item: ClipData.Item? = null
                        if (clipData != null && clipData.itemCount > 0) item = clipData.getItemAt(0)
                        if (item != null) {
                            videoUrl = item.uri.toString()
                            if (item.text != null) fallbackUrl = item.text.toString()
                        }
                    }
                } else if (receivedType.startsWith("audio/", ignoreCase = true)) {
                    mediaType = MediaKind.AUDIO.nm
                    videoUrl = this.intent.data.toString()
                }
                // External launches use the player type saved in settings; an empty value falls
                // back to the default at the end of this method.
                playerType = SettingsStore.getString(SettingKey.KEY_PLAYER_TYPE)
                ConfigManager.getInstance().mobileDevice = "Mobile" == SettingsStore.getString(SettingKey.KEY_DEVICE_TYPE, "Tv")
            } else {
                playSource = SourceType.INTERNAL.nm
                // A missing extra keeps videoUrl empty rather than null.
                if (this.intent.hasExtra("VIDEO_URL_PATH")) videoUrl = this.intent.getStringExtra("VIDEO_URL_PATH") ?: ""
                if (this.intent.hasExtra("MIME_TYPE")) mediaType = this.intent.getStringExtra("MIME_TYPE") ?: ""
                if (this.intent.hasExtra("VIDEO_NAME")) {
                    videoName = this.intent.getStringExtra("VIDEO_NAME")
                    binding.videoNameText.text = videoName
                    binding.videoNameText.setSelected(true)
                }
                if (this.intent.hasExtra("WHICH_PLAYER")) playerType = this.intent.getStringExtra("WHICH_PLAYER") ?: PlayerType.defaultPlayerType()
                // The same extra fills both fields: videoProgress for VLC and Purple,
                // startProgress for ExoPlayer.
                if (this.intent.hasExtra("VIDEO_PROGRESS")) {
                    videoProgress = this.intent.getLongExtra("VIDEO_PROGRESS", -1L)
                    startProgress = this.intent.getLongExtra("VIDEO_PROGRESS", -1L);
                }
            }
        }
        // Runs for both paths, so playerType is never empty afterwards.
        playerType = playerType.ifEmpty { PlayerType.defaultPlayerType() }
    }

    /**
     * All three checks ignore case, so a type read from settings or an extra matches whatever its
     * case.
     */
    private fun isExoPlayer(): Boolean {
        return playerType.equals(PlayerType.exoPlayerType(), ignoreCase = true)
    }

    private fun isVlcPlayer(): Boolean {
        return playerType.equals(PlayerType.vlcPlayerType(), ignoreCase = true)
    }

    private fun isPurplePlayer(): Boolean {
        return playerType.equals(PlayerType.purplePlayerType(), ignoreCase = true)
    }

    /**
     * A type that matches none of the three gives the default type.
     */
    private fun getNextPlayerType(): String {
        var nextPlayer = PlayerType.defaultPlayerType()
        if (isExoPlayer()) nextPlayer = PlayerType.purplePlayerType()
        else if (isPurplePlayer()) nextPlayer =
            PlayerType.vlcPlayerType()
        else if (isVlcPlayer()) nextPlayer = PlayerType.exoPlayerType()
        Logger.logger.d(logTag, "Loading video getNextPlayerOnSwitch  whichPlayer=" + playerType + "  nextPlayer=" + nextPlayer)
        return nextPlayer
    }

    /**
     * Rounds to the nearest second and prints H:MM:SS when there is at least an hour, else MM:SS.
     * For example, 3,723,000 ms becomes 3,723,500, which is 3723 s, giving 1:02:03.
     */
    fun getFormattedTime(mss: Long): String {
        var mss = mss
        // An unset time prints as 00:00, because 0 + 500 ms rounds down to 0 s.
        if (mss == C.TIME_UNSET) mss = 0
        // Adding half a second rounds, so 59,600 ms prints as 01:00 and not 00:59.
        mss += 500
        val totalSeconds = mss / 1000
        val seconds = totalSeconds % 60
        val minutes = totalSeconds / 60 % 60
        val hours = totalSeconds / 3600
        val stringBuilder = StringBuilder()
        val mFormatter = Formatter(stringBuilder, Locale.getDefault())
        // A new Formatter is created on each call, so calls do not share a buffer.
        return if (hours > 0) mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
        else mFormatter.format("%02d:%02d", minutes, seconds).toString()
    }

    override fun onAdsApiCall(s: String?) {
    }

    override fun onAdsStatusChanged(s: String?) {
    }

    override fun onAdsLoadedJson(s: String?) {
    }

    override fun onAdLoaded() {
        binding.dummyViewVast.visibility = View.VISIBLE
        binding.videoVlcPlayer.visibility = View.GONE
        reportAdShow()
    }

    /**
     * The loaded event starts the on-screen countdown.
     */
    override fun onAdPreLoaded() {
        Analytics2.get().logAdEvent(mediaType, AdStatus.LOADED.nm)
        showAdsCountdown()
    }

    override fun onNaBenCompletion() {}

    override fun onAdCompletion() {}
    /**
     * Every message except the exact text below, ignoring case, is logged as a load failure; a
     * null message is logged too, because Kotlin's nullable equals returns false.
     */
    override fun onAdError(s: String?) {
        if (!s.equals("from ALL_ADS_COMPLETED", ignoreCase = true)) {
            Analytics2.get().logAdEvent(mediaType, AdStatus.FAILED_TO_LOAD.nm)
        }
    }

    override fun onAdType(event: AdEvent) {}

    override fun onAdBufferingOrProgress(buffering: Boolean) {
        setLivePlayerPaused(buffering)
        binding.dummyViewVast.visibility = View.GONE
    }

    override fun pauseLivePlayer(isPaused: Boolean) {
        setLivePlayerPaused(isPaused)
    }

    /**
     * Shared timing and gesture constants for the overlays, edge detection and swipe scaling.
     */
    companion object {
        const val ONE_SECOND_MS: Long = 1000
        const val EDGE_SIZE_DP: Float = 20f
        /**
         * A swipe covering 66 % of the screen height changes volume by one full step scale and
         * brightness by the full maximum.
         */
        const val SCROLL_HEIGHT_FRACTION: Float = 0.66f
    }
}
