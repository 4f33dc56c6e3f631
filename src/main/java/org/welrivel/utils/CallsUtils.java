/*
 * Turns a SIP call session's invite state into a short, fixed English label for showing call
 * progress.
 */
package org.welrivel.utils;

import android.content.Context;

import org.welrivel.api.SipCallSession;

public class CallsUtils {

    /**
     * Reads the state once from call, so call must not be null.
     */
    public static final String getStringCallState(SipCallSession call, Context context) {
        String text;
        int callState = call.getCallState();

        switch (callState) {
            // A NULL invite state is reported with an error label.
            case SipCallSession.InvState.NULL:
                text = "ERROR";
                break;
            case SipCallSession.InvState.CALLING:
                text = "Calling…";
                break;
            case SipCallSession.InvState.INCOMING:
                text = "Incoming call…";
                break;
            case SipCallSession.InvState.EARLY:
                text = "Ringing…";
                break;
            case SipCallSession.InvState.CONNECTING:
                text = "Connecting…";
                break;
            case SipCallSession.InvState.CONFIRMED:
                text = "Talking";
                break;
            case SipCallSession.InvState.DISCONNECTED:
                text = "Hung up";
                break;
            // Any state not listed above yields an empty string, never null, so callers can
            // display the result directly.
            default:
                text = "";
                break;
        }

        return text;
    }

}
