package com.ixnevan.teamviewerlib.swig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for the core library's connect parameters behind ConnectParamAndroidSWIGJNI: the
 * parameters are created as the one current set (held by the native side), Java gets a weak pointer
 * to them, and DeleteConnectParamPtr drops the current set.
 */
@DoNotInstrument
@Implements(ConnectParamAndroidSWIGJNI.class)
public class ShadowConnectParamAndroidSWIGJNI {
    /** A native CConnectParamAndroid. */
    static final class ConnectParam {
        final int permissionsFlags;
        final int connectionParamFlags;
        final boolean supportsInputRelay;
        final boolean supportsRelayTransport;

        ConnectParam(int permissionsFlags, int connectionParamFlags, boolean supportsInputRelay, boolean supportsRelayTransport) {
            this.permissionsFlags = permissionsFlags;
            this.connectionParamFlags = connectionParamFlags;
            this.supportsInputRelay = supportsInputRelay;
            this.supportsRelayTransport = supportsRelayTransport;
        }
    }

    private static ConnectParam current;

    @Implementation
    protected static synchronized long CConnectParamAndroid_CreateAsWeakPtr(int jarg1, int jarg2, boolean jarg3, boolean jarg4) {
        current = new ConnectParam(jarg1, jarg2, jarg3, jarg4);
        return NativeHeap.allocate(current);
    }

    @Implementation
    protected static synchronized void CConnectParamAndroid_DeleteConnectParamPtr() {
        current = null;
    }

    @Implementation
    protected static void delete_CConnectParamAndroid(long jarg1) {
        NativeHeap.free(jarg1);
    }
}
