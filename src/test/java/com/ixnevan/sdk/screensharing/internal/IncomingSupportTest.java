package com.ixnevan.sdk.screensharing.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.ixnevan.sdk.screensharing.api.TVCreationError;
import com.ixnevan.sdk.screensharing.api.TVSession;
import com.ixnevan.sdk.screensharing.api.TVSessionCreationCallback;
import com.ixnevan.teamviewerlib.network.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/** A supporter connecting to the registered code (the network bridge's callback) gets a SessionController. */
@RunWith(RobolectricTestRunner.class)
public class IncomingSupportTest {

    @Test
    public void incomingConnectionStartsAnInstantSupportController() throws Exception {
        // the SDK is initialized by a createSession (cancelled here, as the token check refuses every token)
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WAKE_LOCK);
        final TVCreationError[] created = new TVCreationError[1];
        ScreenSharingManager.getInstance().createSession(activity, "token", new TVSessionCreationCallback() {
            @Override
            public void onTVSessionCreationSuccess(TVSession session) {
            }

            @Override
            public void onTVSessionCreationFailed(TVCreationError error) {
                created[0] = error;
            }
        });
        ScreenSharingManager.getInstance().stopSession();
        for (int i = 0; i < 1000 && created[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        SessionManager manager = SessionManager.getInstance();
        Method incoming = Network.class.getDeclaredMethod("onIncomingConnection", int.class, String.class,
                byte[].class, byte[].class);
        incoming.setAccessible(true);
        incoming.invoke(null, 4711, "s12-345-678", new byte[256], new byte[16]);
        for (int i = 0; i < 500 && !manager.hasSessionController(); i++) {
            Thread.sleep(10);
        }
        assertEquals(4711, manager.getCurrentSessionId());
        assertTrue(manager.getSessionProperties() instanceof InstantSupportSession);

        // the supporter leaves: the controller is closed on the main thread
        manager.onConnectionEvent(4711, ConnectionEvent.ConnectionEventType.ACTION_SESSION_ENDED);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.hasSessionController());
    }
}
