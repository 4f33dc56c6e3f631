/*
 * Streams the device system log to listeners. createMonitor builds a ReadLogTask, whose onStart
 * launches a thread that runs logcat with thread-time output. That thread sends each stdout line
 * as a SystemLogs notification and drains stderr between lines. onStop raises a volatile flag and
 * waits a bounded time for the thread to finish. Across every task from one observer, at most one
 * stderr line is ever logged.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

class ObserverSystemLogs extends ManagedResourceHandler {

    class ReadLogTask extends AbstractMonitor {
        /**
         * volatile so the reader thread sees stop requests from onStop.
         */
        private volatile boolean stopRequested = false;

        private Thread thread = null;
        private Runnable readerRunnable = new Runnable() {
            @Override
            public void run() {
                BufferedReader stdout = null;
                BufferedReader stdin = null;

                try {
                    Process process = Runtime.getRuntime().exec("logcat -v threadtime");

                    stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    stdin = new BufferedReader(new InputStreamReader(process.getErrorStream()));

                    // The flag is checked only before each blocking readLine, so a stop takes
                    // effect once the next log line arrives or the stream ends.
                    for (String line = null; !stopRequested && (line = stdout.readLine()) != null; ) {
                        notifyListeners(SystemInfoType.SystemLogs, new StringDataValue(line), true);

                        // The ready() checks keep the reader from blocking on stderr when it has
                        // nothing buffered.
                        if (stdin.ready())
                            for (line = null; stdin.ready() && (line = stdin.readLine()) != null; ) {
                                if (!loggedError) {
                                    loggedError = true;
                                    Logging.error("ObserverSystemLogs", "ReadLogTask: " + line);
                                }
                            }
                    }
                } catch (IOException e) {
                    Logging.error("ObserverSystemLogs", "IOException in ReadLogTask()");
                } finally {
                    // Set on every exit path, including an IOException, so the flag also shows the
                    // reader has ended.
                    stopRequested = true; // mark the reader as stopped
                    try {
                        if (stdout != null) {
                            stdout.close();
                        }
                        if (stdin != null) {
                            stdin.close();
                        }
                    } catch (IOException e) {
                        Logging.warning("ObserverSystemLogs", "IOException in ReadLogTask()");
                    }
                }
            }
        };

        private ReadLogTask() {
        }

        @Override
        protected void onStart() {
            stopRequested = false;
            thread = new Thread(readerRunnable, "ObserverSystemLogs");
            thread.start();
        }

        @Override
        protected void onStop() {
            stopRequested = true;
            try {
                // Waits at most 500 ms so onStop cannot hang on a reader blocked in readLine; the
                // thread may still be running after this returns.
                thread.join(500);
            } catch (InterruptedException e) {
                Logging.error("ObserverSystemLogs", "InterruptedException in onStop()");
            }
            thread = null;
        }

        @Override
        protected void onDestroy() {
        }
    }

    /**
     * Outer-class field, so it is shared by every ReadLogTask this observer creates and is never
     * reset.
     */
    private boolean loggedError = false; // used to silence the errorlogger

    public ObserverSystemLogs(MessageListener listener) {
        super(listener, new SystemInfoType[]{SystemInfoType.SystemLogs});
    }

    @Override
    protected AbstractMonitor createMonitor() {
        return new ReadLogTask();
    }

}
