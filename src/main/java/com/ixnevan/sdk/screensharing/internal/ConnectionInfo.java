/*
 * Holds two string values and an active flag that starts false; it counts as valid when primary is
 * non-empty and secondary is non-null.
 */
package com.ixnevan.sdk.screensharing.internal;

public class ConnectionInfo {
    public final String primaryValue;
    public String secondaryValue;

    public boolean active;

    protected ConnectionInfo(String primaryValue, String secondaryValue) {
        active = false;
        this.primaryValue = primaryValue;
        this.secondaryValue = secondaryValue;
    }

    public boolean isValid() {
        return primaryValue != null &&
                primaryValue.length() > 0 &&
                secondaryValue != null;
    }

    /**
     * EMPTY fails isValid because its primary value is empty.
     */
    public static final ConnectionInfo EMPTY = new ConnectionInfo("", "");
}
