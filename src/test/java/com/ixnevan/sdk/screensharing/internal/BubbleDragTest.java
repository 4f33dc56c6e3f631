package com.ixnevan.sdk.screensharing.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.sdk.screensharing.api.TVSessionCallback;
import com.ixnevan.sdk.screensharing.api.TVSessionConfiguration;
import com.ixnevan.sdk.screensharing.api.TVSessionError;
import com.ixnevan.incomingsessionlib.instantsupport.SessionCodeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The floating session bubble: dragged by the user, it snaps to an edge; dropped on the trash, it ends the session. */
@RunWith(RobolectricTestRunner.class)
public class BubbleDragTest {
    private WidgetSession bubble;
    private TrashWidget trash;
    private ScreenSession session;
    private volatile Object ended;

    @Before
    public void startSession() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Application app = activity.getApplication();
        // the library initialization of createSession (off the main thread, which it waits for)
        TokenRefusedStart.initializeLibraries(app);
        // then createSession's initializer brings the keep-alive online before the token check
        KeepAliveManager.getInstance().goOnline();
        // Polls up to 500 × 10 ms, about 5 s; the loop ends either way, it does not fail on a
        // timeout.
        for (int i = 0; i < 500 && !KeepAliveManager.getInstance().isOnline(); i++) {
            Thread.sleep(10);
        }

        // the widgets as ScreenSharingManager.createSession shows them, the session as TVSessionInitializer makes it
        ActivityProvider provider = new ApplicationLifecycleHandlerImpl(activity);
        bubble = new WidgetSession(app, provider);
        bubble.setController(new SideContentWidget(app));
        trash = new TrashWidget(app, provider);
        WebsiteUrlWidget website = new WebsiteUrlWidget(app);
        WidgetManager.getInstance().addMovingWidget(trash);
        WidgetManager.getInstance().addMovingWidget(website);
        WidgetManager.getInstance().addPersistentWidget(bubble);
        // show and then allowShow, in this order, as the widgets are shown at session creation.
        bubble.show();
        bubble.allowShow();
        WaitingView waitingView = new WaitingView(app);
        bubble.addTrackedView(waitingView);

        session = new ScreenSession(app, provider, bubble, waitingView, trash, website, "token");
        session.setTVSessionCallback(new TVSessionCallback() {
            @Override
            public void onTVSessionEnd() {
                ended = "end";
            }

            @Override
            public void onTVSessionError(TVSessionError error) {
                ended = error;
            }
        });
        // a session code the vendor's service opened for the supporter
        int code = SessionCodeService.open(60000);
        session.start(new TVSessionConfiguration.Builder().setSessionCode(code).build());
        // Drains the main looper so work posted by start has run before each test begins.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A user's drag of the bubble from its centre to (x, y) in several moves, resting there (moves 5 and 6). */
    private void drag(int x, int y) {
        // Move i goes min(i, 5)/5 of the way, multiplied before dividing so integer division does
        // not give 0: from centre (100, 100) to (300, 100), x goes 140, 180, 220, 260, 300, 300.
        Rect from = new Rect();
        bubble.getScreenBounds(from);
        touch(MotionEvent.ACTION_DOWN, from.centerX(), from.centerY());
        for (int i = 1; i <= 6; i++) {
            touch(MotionEvent.ACTION_MOVE, from.centerX() + (x - from.centerX()) * Math.min(i, 5) / 5,
                    from.centerY() + (y - from.centerY()) * Math.min(i, 5) / 5);
        }
    }

    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        bubble.dispatchTouchEvent(event);
        event.recycle();
        // Runs work the event posted on the main thread before the next event is sent.
        idle();
    }

    @Test
    public void bubbleDroppedOnTrashEndsTheSession() throws Exception {
        Rect target = new Rect();
        trash.getScreenBounds(target);
        drag(target.centerX(), target.centerY());
        touch(MotionEvent.ACTION_UP, target.centerX(), target.centerY());

        // Up to 200 rounds of idling and a 10 ms sleep, about 2 s, for a callback to set ended.
        for (int i = 0; i < 200 && ended == null; i++) {
            idle();
            Thread.sleep(10);
        }
        // The drop must end the session through onTVSessionEnd, not onTVSessionError, and take
        // both widgets off the window.
        assertEquals("end", ended);
        assertFalse(bubble.isAttachedToWindow());
        assertFalse(trash.isAttachedToWindow());
    }

    @Test
    public void bubbleReleasedElsewhereSnapsToTheNearestEdge() throws Exception {
        // over the trash it lights up, and goes dark again when the bubble moves on
        Rect target = new Rect();
        trash.getScreenBounds(target);
        drag(target.centerX(), target.centerY());
        // The hovered view is present only while the bubble is over the trash.
        assertNotNull(trash.findViewById(R.id.tv_overlay_session_trash_hovered));

        // released left of the middle, off the trash: it glides to the left edge
        int width = bubble.getResources().getDisplayMetrics().widthPixels;
        // width / 3 lies left of the middle, so the nearest edge is the left one; y stays at 200.
        for (int i = 0; i < 3; i++) {
            touch(MotionEvent.ACTION_MOVE, width / 3, 200);
        }
        assertNull(trash.findViewById(R.id.tv_overlay_session_trash_hovered));
        touch(MotionEvent.ACTION_UP, width / 3, 200);

        // x is minus the left inset, which leaves that inset off-screen; y puts the bubble's
        // centre at the release height, so a height of 80 gives 160.
        Point snap = new Point(-bubble.getLeftInset(), 200 - bubble.getHeight() / 2);
        // Up to 300 rounds, about 3 s, for the glide to finish.
        for (int i = 0; i < 300 && !bubble.getPosition().equals(snap); i++) {
            idle();
            Thread.sleep(10);
        }
        assertEquals(snap, bubble.getPosition());
        assertTrue(bubble.isAttachedToWindow());
        assertNull(ended);
        // Unlike the drop test, this one leaves the session running, so it stops it here.
        session.stop();
        idle();
    }
}
