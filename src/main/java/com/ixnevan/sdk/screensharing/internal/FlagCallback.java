package com.ixnevan.sdk.screensharing.internal;

/**
 * Delivers two boolean flags together in one call.
 */
public interface FlagCallback {
    /**
     * @param flag0 first flag
     * @param flag1 second flag
     */
    public void onFlags(boolean flag0, boolean flag1);
}
