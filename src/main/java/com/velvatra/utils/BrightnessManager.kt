/*
 * Reads and writes the window's screenBrightness attribute.
 */
package com.velvatra.utils

import android.app.Activity
import kotlin.math.roundToInt

/** The window's brightness, from 0.01 to maxBrightness(); 0.5 while the window sets none. */
class BrightnessManager(private val activity: Activity) {
    fun maxBrightness(): Float = 1f

    /**
     * A negative value means the window sets none; it reads as 0.5, i.e. 50 percent.
     */
    fun brightnessLevel(): Float = activity.window.attributes.screenBrightness.let { if (it < 0) 0.5f else it }

    fun brightnessPercent(): Int = (brightnessLevel() * 100).roundToInt()

    fun setBrightness(level: Float) {
        val attributes = activity.window.attributes
        // e.g. 0 becomes 0.01 and 1.5 becomes 1; assigning the attributes back applies the change.
        attributes.screenBrightness = level.coerceIn(0.01f, maxBrightness())
        activity.window.attributes = attributes
    }
}
