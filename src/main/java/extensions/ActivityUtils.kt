/*
 * Android helpers for activities: one checks that an intent can be resolved before acting on it,
 * and one reads the screen's size class.
 */
package extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration

object ActivityUtils {
    /** Runs block only when some activity can handle the intent. */
    @JvmStatic
    fun runIfResolvable(intent: Intent, activity: Activity, block: () -> Unit) {
        if (intent.resolveActivity(activity.packageManager) != null) block()
    }

    /**
     * The infix and binds tighter than >=, so the size bits are masked first. LARGE (3) and XLARGE
     * (4) pass, while NORMAL (2) and SMALL (1) do not.
     */
    @JvmStatic
    fun isLargeScreen(context: Context): Boolean =
        context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE
}
