package com.ixnevan.sdk.screensharing.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.api.TVCreationError;
import com.ixnevan.sdk.screensharing.api.TVSession;
import com.ixnevan.sdk.screensharing.api.TVSessionCreationCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** ScreenSharingManager.createSession's states: already running, cancelled, failed initialization. */
@RunWith(RobolectricTestRunner.class)
public class CreateSessionStateTest {
    private final ScreenSharingManager manager = ScreenSharingManager.getInstance();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private Field state;
    private Object stateBefore;

    /** Each test starts as the first createSession of the process, which initializes the libraries. */
    @Before
    public void firstCreationOfTheProcess() throws Exception {
        // The state field is private and is reached by reflection. Its prior value is kept so that
        // restore() can put it back.
        state = ScreenSharingManager.class.getDeclaredField("state");
        state.setAccessible(true);
        stateBefore = state.get(manager);
        // Uninitialized makes createSession run the library initialization again.
        state.set(manager, ScreenSharingManager.State.Uninitialized);
        // Granted so that a missing permission does not refuse the creation before the states
        // under test are reached.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WAKE_LOCK);
    }

    @After
    public void restore() throws Exception {
        // Reset because one test clears it; left false, every later initialization in the process
        // would fail.
        Logging.nativeLoaded = true;
        state.set(manager, stateBefore);
    }

    /** Records the creation result; the SDK posts it to the main thread. */
    static class Result implements TVSessionCreationCallback {
        Object value;

        @Override
        public void onTVSessionCreationSuccess(TVSession session) {
            value = session;
        }

        @Override
        public void onTVSessionCreationFailed(TVCreationError error) {
            value = error;
        }

        Object await() throws InterruptedException {
            // Up to 1000 rounds of 10 ms, about 10 s. Each idle runs the callbacks the SDK has
            // posted to the main thread.
            for (int i = 0; i < 1000 && value == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return value;
        }
    }

    @Test
    public void secondCreateIsRefusedAndCancelEndsTheFirst() throws Exception {
        // the first one's initialization waits for the main thread, which runs only in await()
        Result first = new Result();
        Result second = new Result();
        // Both calls and the stop happen before the main thread runs, so the second arrives while
        // the first is still initializing.
        manager.createSession(activity, "token", first);
        manager.createSession(activity, "token", second);
        manager.stopSession();

        assertEquals(TVCreationError.SESSION_ALREADY_RUNNING, second.await());
        assertEquals(TVCreationError.USER_CANCELLED, first.await());
    }

    @Test
    public void failedLibraryInitializationGivesInternalErrorFromThenOn() throws Exception {
        // the native logging library is missing
        Logging.nativeLoaded = false;
        Result first = new Result();
        manager.createSession(activity, "token", first);
        assertEquals(TVCreationError.INTERNAL_ERROR, first.await());

        // Once initialization has failed, later calls get INTERNAL_ERROR as well, even with the
        // state left as the first call set it.
        Result later = new Result();
        manager.createSession(activity, "token", later);
        assertEquals(TVCreationError.INTERNAL_ERROR, later.await());
    }
}
