package com.ixnevan.sdk.screensharing.internal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for the SDK token check of the native core behind FileChecker.checkPath. The real check
 * needs the vendor's key, which is not had; the stand-in refuses every token, always.
 */
@DoNotInstrument
@Implements(FileChecker.class)
public class ShadowFileChecker {
    @Implementation
    protected static boolean checkPath(String path) {
        return false;
    }
}
