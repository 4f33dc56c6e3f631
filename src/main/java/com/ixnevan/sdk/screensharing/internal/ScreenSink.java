package com.ixnevan.sdk.screensharing.internal;

import java.io.FileDescriptor;

public interface ScreenSink {
    /**
     * Writes one frame from fd with the given rotation; returns whether it succeeded.
     */
    boolean writeFrame(FileDescriptor fd, int rotation);

    ParcelableBounds getEncoder();
}
