/*
 * Wraps the private player_prefs file for float values.
 */
package com.velvatra.utils

import android.content.Context

/** The player's own stored values (volume, brightness). */
class PlayerPrefManager(context: Context) {
    private val prefs = context.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)

    /**
     * apply() writes to disk asynchronously, but getFloat right after already returns the new
     * value.
     */
    fun putFloat(key: String, value: Float) = prefs.edit().putFloat(key, value).apply()

    fun getFloat(key: String, default: Float): Float = prefs.getFloat(key, default)
}
