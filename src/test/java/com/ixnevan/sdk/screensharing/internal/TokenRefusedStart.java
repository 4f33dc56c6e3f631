package com.ixnevan.sdk.screensharing.internal;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.ixnevan.sdk.screensharing.api.TVCreationError;
import com.ixnevan.sdk.screensharing.api.TVSession;
import com.ixnevan.sdk.screensharing.api.TVSessionCreationCallback;

import java.lang.reflect.Method;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * For the tests that begin behind the token check: a host activity asks for a session, the SDK
 * initializes, and the token check (its stand-in refuses every token) ends the creation. Or the
 * SDK's libraries are initialized as createSession does it, before the check.
 */
final class TokenRefusedStart {

    /** Runs initializeLibraries on a worker, as createSession does; it waits for work it posts to the main thread. */
    static void initializeLibraries(final Application app) throws Exception {
        final Method init = ScreenSharingManager.class.getDeclaredMethod("initializeLibraries", Application.class);
        init.setAccessible(true);
        FutureTask<Object> initialized = new FutureTask<>(() -> init.invoke(ScreenSharingManager.getInstance(), app));
        new Thread(initialized).start();
        for (int i = 0; i < 1000 && !initialized.isDone(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(true, initialized.get());
    }

    static Activity createSession() throws InterruptedException {
        final LinkedBlockingQueue<Object> created = new LinkedBlockingQueue<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WAKE_LOCK);
        ScreenSharingManager.getInstance().createSession(activity, "token", new TVSessionCreationCallback() {
            @Override public void onTVSessionCreationSuccess(TVSession s) { created.add(s); }
            @Override public void onTVSessionCreationFailed(TVCreationError e) { created.add(e); }
        });
        for (int i = 0; i < 500 && created.isEmpty(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(TVCreationError.TOKEN_INVALID, created.poll());
        return activity;
    }
}
