package com.ixnevan.teamviewerlib.swig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for the core library's connect parameters behind ConnectParamAndroidSWIGJNI: Java gets a
 * weak pointer to a new set of parameters, which nothing here reads back; DeleteConnectParamPtr
 * drops the native side's own reference, so only the Java side's pointer stays until deleted.
 */
@DoNotInstrument
@Implements(ConnectParamAndroidSWIGJNI.class)
public class ShadowConnectParamAndroidSWIGJNI {
    /** A native CConnectParamAndroid. */
    static final class ConnectParam {
    }

    @Implementation
    protected static long CConnectParamAndroid_CreateAsWeakPtr(int jarg1, int jarg2, boolean jarg3, boolean jarg4) {
        return NativeHeap.allocate(new ConnectParam());
    }

    @Implementation
    protected static void CConnectParamAndroid_DeleteConnectParamPtr() {
    }

    @Implementation
    protected static void delete_CConnectParamAndroid(long jarg1) {
        NativeHeap.free(jarg1);
    }
}
