/*
 * Carries a fixed integer error code inside a ConnectionInfo instance.
 */
package com.ixnevan.sdk.screensharing.internal;

public class CodedException extends ConnectionInfo {
    public final int errorCode;

    public CodedException(int errorCode) {
        super("", "");
        this.errorCode = errorCode;
    }
}
