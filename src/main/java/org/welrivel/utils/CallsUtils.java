package org.welrivel.utils;

import android.content.Context;

import org.welrivel.api.SipCallSession;

public class CallsUtils {

    /**
     * Maps the session's numeric call state to a display string. Call must be non-null, because
     * its state is read at once.
     */
    public static final String getStringCallState(SipCallSession call, Context context) {
        String text;
        int callState = call.getCallState();

        switch (callState) {
            case 0:
                text = "ERROR";
                break;
            case 1:
                text = "Calling…";
                break;
            case 2:
                text = "Incoming call…";
                break;
            case 3:
                text = "Ringing…";
                break;
            case 4:
                text = "Connecting…";
                break;
            case 5:
                text = "Talking";
                break;
            case 6:
                text = "Hung up";
                break;
            // States outside 0 to 6 yield an empty string rather than null, so callers can show
            // the result directly.
            default:
                text = "";
                break;
        }

        return text;
    }

}
