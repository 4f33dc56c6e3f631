package com.ixnevan.sdk.screensharing.internal;

/**
 * One running process in the processes module's registry, keyed by its pid.
 */
class ProcessEntry extends StoreEntry {
    /**
     * The pid and the feature count go to StoreEntry unchanged.
     */
    public ProcessEntry(String pid, int featureCount) {
        super(pid, featureCount);
    }
}
