package com.ixnevan.sdk.screensharing.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ixnevan.teamviewerlib.NativeLibTvExt;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ScreenSharingManager.initializeLibraries runs to its end through the native stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LibraryInitializationTest {

    @Test
    public void initializeLibrariesRunsToTheEnd() throws Exception {
        final Method init = ScreenSharingManager.class.getDeclaredMethod("initializeLibraries", Application.class);
        init.setAccessible(true);
        final Object[] done = new Object[1];
        // it waits for work it posts to the main thread, so it runs on a worker as in createSession
        Thread worker = new Thread(() -> {
            try {
                done[0] = init.invoke(ScreenSharingManager.getInstance(), RuntimeEnvironment.getApplication());
            } catch (ReflectiveOperationException e) {
                done[0] = e;
            }
        });
        worker.start();
        for (int i = 0; i < 1000 && done[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(true, done[0]);
        assertTrue(NativeLibTvExt.isInitialized());
        assertTrue(SingletonManager.getInstance() != null);
    }
}
