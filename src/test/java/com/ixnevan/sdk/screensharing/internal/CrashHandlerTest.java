package com.ixnevan.sdk.screensharing.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    /** An uncaught exception is written to the crash log with its causes, flagged in the preferences and passed on to the handler before. */
    @Test
    public void uncaughtExceptionIsWrittenToTheCrashLog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContextHelper.setContext(app);
        PreferenceHolder.init(app);
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> passedOn = new ArrayList<Throwable>();
        try {
            // Installed first so that it is the handler in place when CrashHandler is created, and
            // so the one CrashHandler passes the exception on to.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override public void uncaughtException(Thread t, Throwable e) {
                    passedOn.add(e);
                }
            });
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(app));
            Thread crashing = new Thread(new Runnable() {
                @Override public void run() {
                    throw new IllegalStateException("boom", new IOException("disk gone"));
                }
            });
            crashing.start();
            // Bounded so that a handler that never returns cannot hang the test run.
            crashing.join(10000);
        } finally {
            // Restored even on failure; otherwise CrashHandler would stay the default for later
            // tests in the same process.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }

        File dump = new File(app.getFilesDir(), "dumplog0.trace");
        String log = new String(Files.readAllBytes(dump.toPath()), "UTF-8");
        assertTrue(log, log.startsWith("Date: ") && log.contains("Build: 2372"));
        // Each cause follows a "Cause:" line and a blank line.
        assertTrue(log, log.contains("IllegalStateException: boom") && log.contains("Cause:\n\njava.io.IOException: disk gone"));
        assertTrue(PreferenceHolder.getPreferences().getBoolean("CRASH_OCCURED", false));
        assertEquals(1, passedOn.size());
        assertTrue(CrashHandler.getCrashLogFiles().contains(dump.getAbsolutePath()));
    }
}
