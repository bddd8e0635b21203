/*
 * Converts dp to pixels by density: 2dp at density 3 gives 6px.
 */
package com.velvatra.utils

import android.content.Context

object DpUtils {
    @JvmStatic
    fun toPx(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density
}
