package com.velvatra.utils

import android.media.AudioManager
import kotlin.math.roundToInt

/**
 * The music stream's volume, kept as a fraction of its steps so that swipes move it smoothly:
 * volumeRatio() runs from 0 to maxRatio(), the stream's step count.
 */
class VolumeManager(private val audioManager: AudioManager, prefManager: PlayerPrefManager) {
    private var ratio: Float = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()

    fun maxRatio(): Int = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

    /** A full-height swipe moves the volume through all its steps. */
    fun stepScale(): Float = maxRatio().toFloat()

    fun volumeRatio(): Float = ratio

    fun volumeLevel(): Int = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

    /** Sets the volume; showUi also shows the system's volume panel. */
    fun setVolume(value: Float, showUi: Boolean) {
        ratio = value.coerceIn(0f, maxRatio().toFloat())
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, ratio.roundToInt(), if (showUi) AudioManager.FLAG_SHOW_UI else 0)
    }
}
