package com.ixnevan.corelib.logging;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for the native logging library ("logging") behind Logging. As the native logger does,
 * it drops lines below the level set, passes the others to the Android log (native levels 3..6 are
 * android.util.Log's DEBUG..ERROR), to stderr when asked, and appends them to the log file
 * InitNativeLogging names; the log file found there from the last run becomes the old log.
 */
@DoNotInstrument
@Implements(Logging.class)
public class ShadowLogging {
    private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
    private static int minLevel = 0;
    private static boolean toStderr;
    private static File logFile;

    @Resetter
    public static void reset() {
        minLevel = 0;
        toStderr = false;
        logFile = null;
    }

    @Implementation
    protected static synchronized void SetNativeLogLevel(int logLevel, boolean logToCerr, boolean logColors) {
        minLevel = logLevel;
        toStderr = logToCerr;
    }

    @Implementation
    protected static synchronized void InitNativeLogging(String logDir, String logDirOld) {
        File current = new File(logDir);
        File old = new File(logDirOld);
        if (current.exists()) {
            old.delete();
            current.renameTo(old);
        }
        logFile = current;
    }

    @Implementation
    protected static synchronized void LogNative(int logLevel, String tag, String text) {
        if (logLevel < minLevel) {
            return;
        }
        Log.println(logLevel, tag, text);
        String line = TIME.format(new Date()) + " " + levelName(logLevel) + " " + tag + " " + text;
        if (toStderr) {
            System.err.println(line);
        }
        if (logFile != null) {
            try (Writer out = new FileWriter(logFile, true)) {
                out.write(line + "<br />\n");
            } catch (IOException e) {
                System.err.println("log file " + logFile + ": " + e.getMessage());
            }
        }
    }

    private static String levelName(int logLevel) {
        switch (logLevel) {
            case Log.DEBUG: return "Debug";
            case Log.INFO: return "Info";
            case Log.WARN: return "Warning";
            case Log.ERROR: return "Error";
            default: return "Level" + logLevel;
        }
    }
}
