package com.ixnevan.sdk.screensharing.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixnevan.incomingsessionlib.instantsupport.SessionCodeService;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.sdk.screensharing.api.TVSessionConfiguration;
import com.ixnevan.sdk.screensharing.api.TVSessionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** While the app is in the background during a session, a foreground service shows the session's notification. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    /**
     * Runs everything queued on the main looper, so posted session and lifecycle work has happened
     * before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Formats a notification as "title: text" so it can be compared with one expected string. A
     * missing extra shows up as "null".
     */
    private static String text(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE) + ": "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void backgroundSessionRunsAForegroundServiceWithItsNotification() throws Exception {
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        Application app = host.get().getApplication();
        // the library initialization of createSession (off the main thread, which it waits for)
        TokenRefusedStart.initializeLibraries(app);
        KeepAliveManager.getInstance().goOnline();
        // Polls for up to 500 × 10 ms, about 5 s, while going online completes off the test
        // thread. The loop itself never fails; a timeout shows up in later steps.
        for (int i = 0; i < 500 && !KeepAliveManager.getInstance().isOnline(); i++) {
            Thread.sleep(10);
        }
        // the session as TVSessionInitializer makes it once the token is valid, started with a code
        ActivityProvider provider = new ApplicationLifecycleHandlerImpl(host.get());
        WidgetSession bubble = new WidgetSession(app, provider);
        bubble.setController(new SideContentWidget(app));
        ScreenSession session = new ScreenSession(app, provider, bubble, new WaitingView(app),
                new TrashWidget(app, provider), new WebsiteUrlWidget(app), "token");
        session.start(new TVSessionConfiguration.Builder().setSessionCode(SessionCodeService.open(60000)).build());
        idle();

        // the user leaves the app: the service is started with the waiting notice and goes foreground with it
        host.pause().stop();
        // The service is expected to start only after this trim level arrives while the activity
        // is stopped.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TVSessionService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start, so the service is built from that intent and its
        // start command is run here. Its foreground notification can then be read.
        TVSessionService service = Robolectric.buildService(TVSessionService.class, started).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.tv_teamviewer) + ": " + app.getString(R.string.tv_qs_notification_waiting_content),
                text(shown));
        assertFalse(shadowOf(service).isForegroundStopped());

        // a supporter connects meanwhile: the notice tells with whom
        session.onSessionStart(new CommandSink() {
            @Override
            public void onSessionEvent(ConfirmationResult result) {
            }

            @Override
            public void onParticipantEvent(ChangeListener listener) {
            }

            @Override
            public void onStop() {
            }

            @Override
            public BuddyItem getConnectionInfo() {
                // The supporter's display name is what the updated notice must contain.
                BuddyItem supporter = new InstantSupportSession(new InstantSupportRequest("s1", new byte[0], new byte[0]), 1);
                supporter.displayName = "Sam Supporter";
                return supporter;
            }
        });
        idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.tv_teamviewer) + ": "
                + app.getString(R.string.tv_rs_event_session_started, "Sam Supporter"),
                text(shadowOf(notifications).getNotification(1)));

        // back in the app: the service stops
        host.restart().start().resume();
        idle();
        // Returning to the foreground must stop the service. The session is then stopped so that
        // none outlives the test.
        assertEquals(TVSessionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        session.stop();
        idle();
    }
}
