package org.welrivel.voip;

import org.welrivel.api.SipCallSession;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.utils.Log;

/**
 * Receives the call states that the phone reports and keeps the current call, so that the headset
 * button can act on it.
 */
public class UAStateReceiver {
    private static final String THIS_FILE = "UAStateReceiver";
    private final AbtoPhone phone;
    private SipCallSession currentCall;

    public UAStateReceiver(AbtoPhone phone) {
        this.phone = phone;
    }

    /**
     * Both methods lock this receiver, so a state change waits until an answer or hang-up under
     * way has returned.
     */
    public synchronized void onCallState(SipCallSession call) {
        Log.d(THIS_FILE, "Call " + call.getCallId() + " state " + call.getCallState());
        int state = call.getCallState();
        // Only NULL and DISCONNECTED drop the call; any other state makes this the current call,
        // so with several calls the latest report wins.
        currentCall = (state == SipCallSession.InvState.NULL
                || state == SipCallSession.InvState.DISCONNECTED) ? null : call;
    }

    /**
     * Answers a ringing incoming call or ends the active one. Returns false when there is no call
     * to act on, so the broadcast goes on to others.
     */
    public synchronized boolean handleHeadsetButton() {
        if (currentCall == null) {
            return false;
        }
        // Only INCOMING is answered; CALLING, EARLY, CONNECTING and CONFIRMED are all hung up.
        if (currentCall.getCallState() == SipCallSession.InvState.INCOMING) {
            Log.d(THIS_FILE, "Answer call " + currentCall.getCallId());
            phone.answerCall(currentCall.getCallId());
        } else {
            Log.d(THIS_FILE, "Hang up call " + currentCall.getCallId());
            phone.hangUp(currentCall.getCallId());
        }
        return true;
    }
}
