package com.ixnevan.sdk.screensharing.internal;

public class FeatureFlags {

    /**
     * Always false; every feature gated by this flag is off.
     */
    public static boolean isEnabled() {
        return false;
    }
}
