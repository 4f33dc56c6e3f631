package com.ixnevan.sdk.screensharing.internal;

public class FeatureFlags {

    /**
     * Nothing to load: every flag of this build is fixed.
     */
    public static void init() {
    }

    /**
     * Always false; every feature gated by this flag is off.
     */
    public static boolean isEnabled() {
        return false;
    }
}
