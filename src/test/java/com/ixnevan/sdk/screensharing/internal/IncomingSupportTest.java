package com.ixnevan.sdk.screensharing.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixnevan.teamviewerlib.network.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/** A supporter connecting to the registered code (the network bridge's callback) gets a SessionController. */
@RunWith(RobolectricTestRunner.class)
public class IncomingSupportTest {

    @Test
    public void incomingConnectionStartsAnInstantSupportController() throws Exception {
        TokenRefusedStart.createSession();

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
