package org.welrivel.utils;

/**
 * The phone's log, written to the Android log.
 */
public class Log {

    public static void d(String tag, String message) {
        // Passes straight through at debug level.
        android.util.Log.d(tag, message);
    }
}
