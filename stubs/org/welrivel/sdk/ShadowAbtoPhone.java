package org.welrivel.sdk;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.welrivel.api.SipCallSession;

/**
 * Stand-in for the native SIP engine behind AbtoPhone (the engine can't be had here). It keeps the
 * calls it knows, rings an incoming call on request and reports every change of a call's state back
 * to the phone, as the engine does.
 */
@Implements(AbtoPhone.class)
public class ShadowAbtoPhone {
    private static int lastCallId;
    @RealObject private AbtoPhone phone;
    private final Map<Integer, Integer> callStates = new HashMap<>();
    private boolean running;

    @Implementation
    protected void nativeStart(String dataDir) {
        running = true;
    }

    @Implementation
    protected void nativeStop() {
        running = false;
    }

    @Implementation
    protected void answerCall(int callId) {
        report(callId, SipCallSession.InvState.CONFIRMED);
    }

    @Implementation
    protected void hangUp(int callId) {
        report(callId, SipCallSession.InvState.DISCONNECTED);
    }

    /** A remote party calls: the engine reports the new call as incoming and returns its id. */
    public int ringIncomingCall() {
        report(++lastCallId, SipCallSession.InvState.INCOMING);
        return lastCallId;
    }

    /** The call as the engine last reported it. */
    public SipCallSession getCall(int callId) {
        return new SipCallSession(callId, callStates.get(callId));
    }

    private void report(int callId, int callState) {
        callStates.put(callId, callState);
        phone.onCallState(callId, callState);
    }

    public boolean isRunning() {
        return running;
    }
}
