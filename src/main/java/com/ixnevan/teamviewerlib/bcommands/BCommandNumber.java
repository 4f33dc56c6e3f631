package com.ixnevan.teamviewerlib.bcommands;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Numbers the commands sent; a response names the number of the command it answers
 * (PacketField.ResponseToCommandNr).
 */
public final class BCommandNumber {
    private static final AtomicInteger next = new AtomicInteger(1);

    private BCommandNumber() {
    }

    public static int getNext() {
        // Atomic, so concurrent callers get distinct numbers. After Integer.MAX_VALUE the counter
        // wraps to negative values.
        return next.getAndIncrement();
    }
}
