package com.ixnevan.sdk.screensharing.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The monitoring ObserverManager starts a type's monitor for its first subscriber and stops it after the last. */
@RunWith(RobolectricTestRunner.class)
public class MonitorSubscriptionTest {

    @After
    public void tearDown() {
        // SessionCleaner is a singleton, so it is reset here to keep one test's observers and
        // started monitors out of the next test.
        SessionCleaner.resetInstance();
    }

    @Test
    public void monitorRunsFromFirstSubscriberToLast() {
        Application app = RuntimeEnvironment.getApplication();
        ContextHelper.setContext(app);
        SessionEventListener listener = (id, type, data) -> { };
        SessionCleaner monitors = SessionCleaner.getInstance();

        // A registered ACTION_BATTERY_CHANGED receiver shows the battery monitor is running. Two
        // subscribers must still give only one receiver.
        assertEquals(0, batteryReceivers(app));
        assertTrue(monitors.addObserver(SystemInfoType.BatteryLevel, 1, listener));
        assertTrue(monitors.addObserver(SystemInfoType.BatteryLevel, 2, listener));
        assertEquals(1, batteryReceivers(app));

        monitors.removeObserver(SystemInfoType.BatteryLevel, 1);
        // Subscriber 2 remains, so the receiver stays registered until the last subscriber is
        // removed.
        assertEquals(1, batteryReceivers(app));
        monitors.removeObserver(SystemInfoType.BatteryLevel, 2);
        assertEquals(0, batteryReceivers(app));

        // a later first subscriber starts it again
        assertTrue(monitors.addObserver(SystemInfoType.BatteryLevel, 3, listener));
        assertEquals(1, batteryReceivers(app));
    }

    /**
     * Counts only receivers whose filter holds ACTION_BATTERY_CHANGED and ignores any other
     * receivers the app registered.
     */
    private static int batteryReceivers(Application app) {
        int n = 0;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction(Intent.ACTION_BATTERY_CHANGED)) {
                n++;
            }
        }
        return n;
    }
}
