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
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * For the tests and starts that begin behind the token check: a host activity asks for a session,
 * the SDK initializes, and the token check (its stand-in refuses every token) ends the creation. Or
 * the SDK's libraries are initialized as createSession does it, before the check. Or the session is
 * made as the SDK goes on after a valid token.
 */
public final class TokenRefusedStart {

    /** Runs initializeLibraries on a worker, as createSession does; it waits for work it posts to the main thread. */
    public static void initializeLibraries(final Application app) throws Exception {
        // The method is reached by reflection, and setAccessible lets the call through whatever
        // its declared access.
        final Method init = ScreenSharingManager.class.getDeclaredMethod("initializeLibraries", Application.class);
        init.setAccessible(true);
        // get() rethrows anything initializeLibraries throws, wrapped in an ExecutionException, so
        // a failure there fails the test.
        FutureTask<Object> initialized = new FutureTask<>(() -> init.invoke(ScreenSharingManager.getInstance(), app));
        new Thread(initialized).start();
        // At most 1000 rounds of 10 ms, about 10 s. The main looper must be idled here or the
        // worker waits forever for the work it posted. If the task is still running after that,
        // get() blocks.
        for (int i = 0; i < 1000 && !initialized.isDone(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The result must be a Boolean true; false or any other object fails.
        assertEquals(true, initialized.get());
    }

    public static Activity createSession() throws InterruptedException {
        final LinkedBlockingQueue<Object> created = new LinkedBlockingQueue<>();
        // setup() drives the activity through create, start and resume, so the SDK gets a live
        // host.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WAKE_LOCK);
        // The queue is thread-safe, so the callback may come from any thread. It holds either the
        // session or the error.
        ScreenSharingManager.getInstance().createSession(activity, "token", new TVSessionCreationCallback() {
            @Override public void onTVSessionCreationSuccess(TVSession s) { created.add(s); }
            @Override public void onTVSessionCreationFailed(TVCreationError e) { created.add(e); }
        });
        // At most 500 rounds of 10 ms, about 5 s. If nothing came, poll() returns null and the
        // assertion fails instead of blocking.
        for (int i = 0; i < 500 && created.isEmpty(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A TVSession arriving here fails too, since only this error is expected.
        assertEquals(TVCreationError.TOKEN_INVALID, created.poll());
        return activity;
    }

    /**
     * As TVSessionInitializer.createSession goes on after a valid token, with the objects
     * ScreenSharingManager.startInitialization builds: the bubble, trash and website widgets, the
     * waiting view; the SDK goes online and the session is made for the app.
     */
    public static ScreenSession sessionBehindTheCheck(Activity activity, String token) throws InterruptedException {
        Application application = activity.getApplication();
        ActivityProvider provider = new ApplicationLifecycleHandlerImpl(activity);
        WidgetSession widget = new WidgetSession(application, provider);
        widget.setController(new SideContentWidget(application));
        TrashWidget trash = new TrashWidget(application, provider);
        WebsiteUrlWidget website = new WebsiteUrlWidget(application);
        WidgetManager.getInstance().addMovingWidget(trash);
        WidgetManager.getInstance().addMovingWidget(website);
        WidgetManager.getInstance().addPersistentWidget(widget);
        widget.show();
        widget.allowShow();
        WaitingView waiting = new WaitingView(application);
        widget.addTrackedView(waiting);
        // goOnline is not waited on by itself. The loop below bounds the wait, and the session is
        // built even if the SDK never comes online.
        KeepAliveManager.getInstance().goOnline();
        for (int i = 0; i < 500 && !KeepAliveManager.getInstance().isOnline(); i++) {
            idle(10);
        }
        return new ScreenSession(application, provider, widget, waiting, trash, website, token);
    }

    /** Lets sleepMs pass for the SDK's threads, then 10 ms of the main looper's clock (the capture paces itself by it). */
    public static void idle(long sleepMs) {
        try {
            Thread.sleep(sleepMs);
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller, and the looper still advances.
            Thread.currentThread().interrupt();
        }
        // idleFor moves the paused main-looper clock 10 ms on and runs the tasks due by then.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
}
