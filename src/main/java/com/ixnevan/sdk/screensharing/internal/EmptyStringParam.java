/*
 * A Result whose parameter is a String; EMPTY is one shared instance.
 */
package com.ixnevan.sdk.screensharing.internal;

public class EmptyStringParam extends Result<String> {

    /**
     * Reusable instance with status 0, so callers need not build a new one each time.
     */
    public static final EmptyStringParam EMPTY = new EmptyStringParam(0, "");

    public EmptyStringParam(int status, String parameter) {
        super(status, parameter);
    }

}
