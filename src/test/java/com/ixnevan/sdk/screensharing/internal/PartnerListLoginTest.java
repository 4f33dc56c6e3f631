package com.ixnevan.sdk.screensharing.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.ixnevan.teamviewerlib.event.EventHub;
import com.ixnevan.teamviewerlib.network.AccountServer;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Once online (as after a valid token), the partner list logs in with SRP against the account
 * server and fills the group and buddy tree; a wrong password is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class PartnerListLoginTest {
    /**
     * Queues only login and login-failed event types, in order.
     */
    private final LinkedBlockingQueue<EventHub.EventType> events = new LinkedBlockingQueue<>();

    @Test
    public void loginBringsThePartnerList() throws Exception {
        // The SDK initializes on createSession; the token check then refuses every token.
        TokenRefusedStart.createSession();

        AccountServer.addAccount("anna@example.com", 4711, "s3cret");
        AccountServer.addBuddy("anna@example.com", 3, "Friends", 31, "Bob");
        EventListener2 listener = new EventListener2() {
            @Override public void onEvent(EventHub.EventType type, EventProperties data) {
                events.add(type);
            }
        };
        EventHub.getInstance().addListener(listener, EventHub.EventType.EVENT_PARTNER_LIST_LOGIN);
        EventHub.getInstance().addListener(listener, EventHub.EventType.EVENT_PARTNER_LIST_LOGIN_FAILED);
        // Fetched before going online. The same instance is used for both login attempts.
        BuddyListManager partnerList = KeepAliveManager.getInstance().getKeepAlive();

        KeepAliveManager.getInstance().goOnline();
        // Waits up to about 5 s (500 × 10 ms) for going online on another thread. A timeout
        // surfaces later as a missing event.
        for (int i = 0; i < 500 && !KeepAliveManager.getInstance().isOnline(); i++) {
            Thread.sleep(10);
        }

        // A wrong password: the server refuses the client's SRP proof.
        partnerList.setAccountName("anna@example.com");
        partnerList.setPassword("wrong");
        // No callback is passed; the result is read from the hub events instead.
        partnerList.loginAccount(null);
        assertEquals(EventHub.EventType.EVENT_PARTNER_LIST_LOGIN_FAILED, awaitEvent());
        assertFalse(partnerList.isOnline());

        partnerList.setPassword("s3cret");
        partnerList.loginAccount(null);
        assertEquals(EventHub.EventType.EVENT_PARTNER_LIST_LOGIN, awaitEvent());
        assertTrue(partnerList.isOnline());
        // These values must match those given to AccountServer above: account 4711, group 3 and
        // buddy 31.
        assertEquals(4711, partnerList.getAccountId());
        assertEquals("Friends", partnerList.getGroup(3).displayName);
        assertEquals("Bob", partnerList.findBuddy(31).alias);

        // KeepAliveManager and EventHub are singletons, so the test goes offline and removes its
        // listener to avoid affecting later tests.
        KeepAliveManager.getInstance().goOffline();
        EventHub.getInstance().removeListener(listener);
    }

    /** The next partner-list event; responses reach their callbacks on the main thread. */
    private EventHub.EventType awaitEvent() throws InterruptedException {
        // Responses reach their callbacks only when the main looper is idled, so it is idled
        // before each 50 ms poll. 100 rounds give about 5 s.
        for (int i = 0; i < 100; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            EventHub.EventType event = events.poll(50, TimeUnit.MILLISECONDS);
            if (event != null) {
                return event;
            }
        }
        throw new AssertionError("no partner list event");
    }
}
