package org.welrivel.api;

/**
 * One call as the SIP engine reports it. Its state is one of the InvState values, 0 to 6, that
 * CallsUtils names.
 */
public class SipCallSession {

    public static final class InvState {
        public static final int NULL = 0;
        public static final int CALLING = 1;
        public static final int INCOMING = 2;
        public static final int EARLY = 3;
        public static final int CONNECTING = 4;
        public static final int CONFIRMED = 5;
        public static final int DISCONNECTED = 6;
    }

    /**
     * Both fields are final: each state change arrives as a new session, so a held instance keeps
     * the state it was reported with.
     */
    private final int callId;
    private final int callState;

    /**
     * The state is not range-checked; a value outside 0 to 6 is kept as given.
     */
    public SipCallSession(int callId, int callState) {
        this.callId = callId;
        this.callState = callState;
    }

    public int getCallId() {
        return callId;
    }

    public int getCallState() {
        return callState;
    }
}
