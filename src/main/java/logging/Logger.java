/*
 * Writes debug messages to the Android log through one shared instance.
 */
package logging;

import android.util.Log;

public final class Logger {
    public static final Logger logger = new Logger();

    public void d(String tag, String message) {
        Log.d(tag, message);
    }
}
