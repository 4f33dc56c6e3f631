/*
 * Enumerates close reasons, each carrying an int code, and builds a lookup table indexed by that
 * code.
 */
package com.ixnevan.sdk.screensharing.internal;

public enum CloseReason {
    Unknown(0),
    Confirmed(1),
    ByUser(2),
    UserLogoff(3),
    Timeout(4),
    ErrorNetwork(5),
    ErrorState(6),
    ErrorSecurity(7);

    private final int value;

    /**
     * Indexed by code, which works because the codes run 0 to 7 with no gaps, so each fits an
     * array sized by the constant count.
     */
    static final CloseReason[] byValue = new CloseReason[CloseReason.values().length];

    static {
        for (final CloseReason cr : CloseReason.values()) {
            byValue[cr.value] = cr;
        }
    }

    CloseReason(int aValue) {
        value = (short) aValue;
    }

    public int getValue() {
        return value;
    }

}
