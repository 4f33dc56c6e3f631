/*
 * Declares JNI entry points that create, release and delete a native connection-parameter object,
 * handled as a long address.
 */
package com.ixnevan.teamviewerlib.swig;

public class ConnectParamAndroidSWIGJNI {
  public final static native long CConnectParamAndroid_CreateAsWeakPtr(int jarg1, int jarg2, boolean jarg3, boolean jarg4);
  public final static native void CConnectParamAndroid_DeleteConnectParamPtr();
  public final static native void delete_CConnectParamAndroid(long jarg1);
}
