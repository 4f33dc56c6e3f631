/*
 * Drives the asynchronous steps that lead to a TVSession: bring the keep-alive connection online,
 * check the token, then build a ScreenSession and hand it to the callback. If the connection is
 * already online, the wait is skipped. Otherwise a state listener and a 120-second timeout race
 * for the first result. The cancelled flag is shared by cancel, the timeout and every step, and
 * whichever sets it first wins. A failure runs abort, which tears down the widgets, activity
 * listeners and manager state before reporting the error on the main executor.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.app.Application;
import android.view.View;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.sdk.screensharing.api.TVCreationError;
import com.ixnevan.sdk.screensharing.api.TVSession;
import com.ixnevan.sdk.screensharing.api.TVSessionCreationCallback;
import com.ixnevan.teamviewerlib.event.EventHub;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Initializes or cancels a TVSession. Wrapper for the KeepAliveManager and additional TVSession setup.
 */
public class TVSessionInitializer {

    /**
     * Set once by cancel() or the timeout; every async step checks it first so results arriving after
     * cancellation are dropped.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * Wraps timeoutRunnable. It is armed only while waiting for keep-alive and is cancelled once a
     * final state arrives or the user cancels.
     */
    private final ScheduledRunnable timeout;
    private final Application application;
    private final ActivityProvider activityHost;
    private final String token;
    private final TVSessionCreationCallback callback;
    private final WidgetSession widgetSession;
    private final View view;
    private final TrashWidget trashWidget;
    private final WebsiteUrlWidget websiteWidget;

    private final EventListener2 keepAliveListener = new EventListener2() {
        @Override
        public void onEvent(EventHub.EventType eventType, EventProperties eventData) {
            // Forwards every EVENT_KEEP_ALIVE_STATE_CHANGED event; onKeepAliveState ignores any
            // state other than Online or Offline.
            KeepAliveManager.KeepAliveState state = (KeepAliveManager.KeepAliveState)eventData.getEnumValue(EventParam.EP_ONLINE_STATE);
            onKeepAliveState(state);
        }
    };

    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // compareAndSet makes the timeout and cancel exclusive: if cancel already set the
            // flag, this does nothing, and the same holds the other way round.
            if (!cancelled.compareAndSet(false, true)) {
                return;
            }
            EventHub.getInstance().removeListener(keepAliveListener);
            TvNotificationManager.showToast(R.string.tv_connectNoConnection);
            // Passes true, so the keep-alive connection started by goOnline is taken offline
            // again.
            abort(TVCreationError.NO_NETWORK_CONNECTION, true);
        }
    };

    private final ScreenshotFileUtils.ResultCallback tokenCallback = new ScreenshotFileUtils.ResultCallback() {

        @Override
        public void onResult(boolean valid) {
            // The token check finishes asynchronously, so its result is dropped if cancel or the
            // timeout ran in the meantime.
            if (cancelled.get()) {
                Logging.info("TVSessionInitializer", "Ignoring Token check result. Already cancelled.");

            } else if (valid) {
                Logging.debug("TVSessionInitializer", "Token is valid");
                createSession();

            } else {
                // invalid token
                Logging.warning("TVSessionInitializer", "Token invalid or check failed");
                abort(TVCreationError.TOKEN_INVALID, /*stopKeepAlive*/true);
            }
        }

    };

    /**
     * Only stores its arguments and wraps the timeout; nothing runs until start is called.
     */
    public TVSessionInitializer(Application application, ActivityProvider activityHost, String token,
                                TVSessionCreationCallback callback,
                                WidgetSession widgetSession, View view, TrashWidget trashWidget, WebsiteUrlWidget websiteWidget) {
        this.application = application;
        this.activityHost = activityHost;
        this.token = token;
        this.callback = callback;
        this.widgetSession = widgetSession;
        this.view = view;
        this.trashWidget = trashWidget;
        this.websiteWidget = websiteWidget;

        this.timeout = new ScheduledRunnable(timeoutRunnable);
    }

    /**
     * Start the TVSession initialization in background.
     */
    public void start() {

        Logging.info("TVSessionInitializer", "Starting up");

        // A cancel before start leaves nothing to start, so no listener or timer is ever
        // registered.
        if (cancelled.get()) {
            Logging.warning("TVSessionInitializer", "Not starting KeepAlive, user already cancelled.");
            return;
        }

        startKeepAlive();
    }

    public void cancel() {
        // Only the first caller proceeds. The listener is removed and the timer cancelled at once,
        // so no later keep-alive result or timeout can start a second abort along this path.
        if (cancelled.compareAndSet(false, true)) {
            Logging.info("TVSessionInitializer", "User cancelled initialization.");

            // stop trying to get an internet connection.
            // 	stop listening for keepAlive success messages,
            // 	cancel timer that would call the timeout function
            EventHub.getInstance().removeListener(keepAliveListener);
            timeout.cancelTask();

            // Abort on a background thread
            ExecutorType.CACHEDTHREADPOOL.execute(new Runnable() {
                @Override
                public void run() {
                    abort(TVCreationError.USER_CANCELLED, true);
                }
            });

        } else {
            Logging.warning("TVSessionInitializer", "Ignoring subsequent call to cancel initialization.");
        }
    }

    private void startKeepAlive() {

        KeepAliveManager keepAlive = KeepAliveManager.getInstance();

        // When already online, the listener and timeout are skipped and the code goes straight to
        // the token check.
        if (keepAlive.isOnline()) {
            Logging.info("TVSessionInitializer", "KeepAlive already running.");
            checkToken();

        } else {
            // The listener is registered before goOnline, so a fast state change is not missed;
            // the 120000 ms timeout covers the case where no answer comes.
            EventHub.getInstance().addListener(keepAliveListener, EventHub.EventType.EVENT_KEEP_ALIVE_STATE_CHANGED);
            timeout.scheduleOnce(120000L);
            keepAlive.goOnline();
        }
    }

    private void onKeepAliveState(KeepAliveManager.KeepAliveState state) {
        if (cancelled.get()) {
            Logging.warning("TVSessionInitializer", "Ignoring KeepAlive startup result, already cancelled by user.");
            return;
        }

        // Intermediate states leave the listener and the timer in place, so the wait goes on.
        if (state == KeepAliveManager.KeepAliveState.Online || state == KeepAliveManager.KeepAliveState.Offline) {
            // we made a connection attempt and got a result. Stop listening.
            EventHub.getInstance().removeListener(keepAliveListener);
            timeout.cancelTask();

            if (state == KeepAliveManager.KeepAliveState.Online) {
                Logging.info("TVSessionInitializer", "KeepAlive is now connected");
                checkToken();

            } else {
                Logging.info("TVSessionInitializer", "KeepAlive startup failed with state " + state);
                // Passes false, so goOffline is not called after an Offline report.
                abort(TVCreationError.NO_NETWORK_CONNECTION, /*stopKeepAlive*/false);
            }
        }
    }

    private void checkToken() {
        if (!cancelled.get()) {
            // Check if the token works. The callback receives the result.
            ScreenshotFileUtils.checkFileAsync(token, tokenCallback);
        } else {
            Logging.warning("TVSessionInitializer", "Skipped token check, already cancelled by user.");
        }
    }

    private void createSession() {
        if (cancelled.get()) {
            Logging.warning("TVSessionInitializer", "Skipped session creation, already cancelled by user.");
            return;
        }

        Logging.info("TVSessionInitializer", "Creating new session");
        // The session receives the widgets and the view; this path does not destroy them, unlike
        // abort.
        ScreenSession session = new ScreenSession(application, activityHost, widgetSession, view, trashWidget, websiteWidget, token);
        notifySuccess(session);
    }

    private void abort(TVCreationError error, boolean stopKeepAlive) {

        // remove widgets
        WidgetManager wm = WidgetManager.getInstance();
        // Widgets are removed from WidgetManager before they are destroyed. Keep-alive, activity
        // listeners and manager state are reset next, and the callback is notified last.
        wm.removePersistentWidget(widgetSession);
        wm.removeMovingWidget(trashWidget);
        wm.removeMovingWidget(websiteWidget);

        // destroy used objects
        widgetSession.destroy();
        trashWidget.destroy();
        websiteWidget.destroy();

        if (stopKeepAlive) {
            KeepAliveManager.getInstance().goOffline();
        }

        activityHost.clearListeners();
        ScreenSharingManager.getInstance().setIdle();

        notifyFailure(error);
    }

    private void notifySuccess(final TVSession session) {

        // Both callback methods always run on the main executor, whichever thread reached success
        // or failure.
        final TVSessionCreationCallback cb = callback;

        ExecutorType.MAIN.execute(new Runnable() {
            @Override
            public void run() {
                cb.onTVSessionCreationSuccess(session);
            }
        });
    }

    private void notifyFailure(final TVCreationError error) {

        final TVSessionCreationCallback cb = callback;

        ExecutorType.MAIN.execute(new Runnable() {
            @Override
            public void run() {
                cb.onTVSessionCreationFailed(error);
            }
        });
    }
}
