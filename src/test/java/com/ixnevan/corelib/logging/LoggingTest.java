package com.ixnevan.corelib.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    /** Set up as the SDK does at start, logging writes info and above to the log file in the files directory; the last run's log becomes the old log. */
    @Test
    public void logsToFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = app.getFilesDir();
        // Directory first, then initialize, in the order used at SDK start.
        Logging.setLogDirectory(dir.getAbsolutePath());
        Logging.initialize(true, app);
        Logging.debug("LoggingTest", "debug line");
        Logging.error("LoggingTest", "error line");

        File log = new File(dir, "TVLog.html");
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(text, text.contains("LoggingTest error line"));
        // Debug is below info, so it must not reach the file.
        assertFalse(text, text.contains("debug line"));

        // A second initialize stands for the next run: the previous TVLog.html becomes
        // TVLogOld.html and a new log starts.
        Logging.initialize(true, app);
        Logging.info("LoggingTest", "next run");
        File old = new File(dir, "TVLogOld.html");
        // The current log comes first, then the old one.
        assertEquals(Arrays.asList(log.getAbsolutePath(), old.getAbsolutePath()), Logging.getLogFiles());
        assertTrue(new String(Files.readAllBytes(old.toPath()), "UTF-8").contains("error line"));
    }
}
