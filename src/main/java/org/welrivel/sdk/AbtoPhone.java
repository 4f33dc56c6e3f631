package org.welrivel.sdk;

import android.content.Context;
import android.os.RemoteException;

import org.welrivel.api.SipCallSession;
import org.welrivel.service.HeadsetButtonReceiver;
import org.welrivel.utils.Log;
import org.welrivel.voip.UAStateReceiver;

/**
 * The phone: starts and stops the native SIP engine and hands its call states to the
 * UAStateReceiver.
 */
public class AbtoPhone {
    private static final String THIS_FILE = "AbtoPhone";
    private final UAStateReceiver uaReceiver;

    private AbtoPhone() {
        this.uaReceiver = new UAStateReceiver(this);
    }

    public static AbtoPhone init(Context context) {
        // Must run before any native method below, including nativeStart two lines on.
        System.loadLibrary("sipengine");
        AbtoPhone phone = new AbtoPhone();
        phone.nativeStart(context.getFilesDir().getAbsolutePath());
        // Set only after the engine has started.
        HeadsetButtonReceiver.setService(phone.uaReceiver);
        Log.d(THIS_FILE, "Phone started");
        return phone;
    }

    public void destroy() throws RemoteException {
        // Cleared before nativeStop, so a button press during shutdown finds no receiver rather
        // than a stopped engine.
        HeadsetButtonReceiver.setService(null);
        nativeStop();
        Log.d(THIS_FILE, "Phone stopped");
    }

    /** Called by the SIP engine on each change of a call's state. */
    void onCallState(int callId, int callState) {
        uaReceiver.onCallState(new SipCallSession(callId, callState));
    }

    public native void answerCall(int callId);

    public native void hangUp(int callId);

    private native void nativeStart(String dataDir);

    private native void nativeStop() throws RemoteException;
}
