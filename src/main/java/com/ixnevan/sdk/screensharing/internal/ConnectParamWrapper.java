/*
 * Wraps a native connection-parameter object through JNI calls. The static methods create a
 * weak-pointer NativeObject from permission and connection flags and release a shared native
 * pointer. delete frees this instance's native object only when the wrapper owns it.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.teamviewerlib.swig.ConnectParamAndroidSWIGJNI;

public class ConnectParamWrapper {
    private long swigCPtr;
    protected boolean swigCMemOwn;

    protected void finalize() {
        this.delete();
    }

    /**
     * Clears ownership before the native delete and zeroes the handle, so a second call, such as
     * the one from finalize, frees nothing twice.
     */
    public synchronized void delete() {
        if(this.swigCPtr != 0L) {
            if(this.swigCMemOwn) {
                this.swigCMemOwn = false;
                ConnectParamAndroidSWIGJNI.delete_CConnectParamAndroid(this.swigCPtr);
            }

            this.swigCPtr = 0L;
        }

    }

    public static NativeObject createAsWeakPtr(int PermissionsFlags, int ConnectionParamFlags, boolean bSupportsInputRelay, boolean bSupportsRelayTransport) {
        return new NativeObject(ConnectParamAndroidSWIGJNI.CConnectParamAndroid_CreateAsWeakPtr(PermissionsFlags, ConnectionParamFlags, bSupportsInputRelay, bSupportsRelayTransport), true);
    }

    public static void deleteConnectParamPtr() {
        ConnectParamAndroidSWIGJNI.CConnectParamAndroid_DeleteConnectParamPtr();
    }
}
