package com.ixnevan.sdk.screensharing.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ixnevan.teamviewerlib.bcommands.BCommand;
import com.ixnevan.teamviewerlib.network.ShadowPseudoSocketAdapter;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** For the tests that play the partner on a session's channel. */
final class PartnerChannel {

    /** The next command the SDK sent the partner; it must be the expected one. */
    static StreamCommand next(int sessionId, CommandContext expected) throws InterruptedException {
        StreamCommand command = receive(sessionId, expected);
        assertEquals(expected, command.getCommandContext());
        return command;
    }

    /** The first command of the expected kind the SDK sends the partner; those before it are passed over. */
    static StreamCommand nextOf(int sessionId, CommandContext expected) throws InterruptedException {
        StreamCommand command;
        do {
            // There is no overall limit here. Each receive waits up to 5 s, so other commands keep
            // the loop going until one matches or nothing arrives.
            command = receive(sessionId, expected);
        } while (command.getCommandContext() != expected);
        return command;
    }

    /** Waits for the expected connection event; those before it are passed over. */
    static void awaitEvent(BlockingQueue<EnumValue.EnumValueType> events, ConnectionEvent.ConnectionEventType expected)
            throws InterruptedException {
        EnumValue.EnumValueType event;
        do {
            // Each poll waits up to 5 s, restarting after every skipped event. A missing event
            // fails with its name instead of hanging.
            event = events.poll(5, TimeUnit.SECONDS);
            assertNotNull("no event " + expected, event);
        } while (event != expected);
    }

    private static StreamCommand receive(int sessionId, CommandContext expected) throws InterruptedException {
        // Waits up to 5000 ms; null means nothing arrived in that time.
        BCommand received = ShadowPseudoSocketAdapter.partnerReceive(sessionId, 5000);
        assertNotNull("nothing received, expected " + expected, received);
        // expected is used only in the failure message; the caller checks the command's type.
        return new StreamCommand(received);
    }
}
