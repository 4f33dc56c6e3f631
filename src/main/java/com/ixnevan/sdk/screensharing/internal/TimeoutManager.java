/*
 * Eagerly created singleton: the instance is built during class initialisation, which writes a
 * startup log line, and getInstance always returns that same object. Its callback and task fields
 * all start as null.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;

import java.util.TimerTask;

public class TimeoutManager {
    private static TimeoutManager instance = new TimeoutManager();

    public interface TimeoutCallback {
    }

    public static final TimeoutManager getInstance() {
        return instance;
    }

    private TimeoutCallback callback = null;

    private TimerTask timeoutTask = null;
    private TimeoutCallback lastCallback = null;

    private TimerTask startTask = null;

    private TimerTask stopTask = null;

    private TimeoutManager() {
        Logging.info("TimeoutManager", "startup");
    }
}
