/*
 * Holds a default limit of 40 in a public, non-final static field.
 */
package com.ixnevan.sdk.screensharing.internal;

public class SessionConstants {

    public static int defaultLimit = 40;
}
