package com.ixnevan.teamviewerlib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for the initialisation of the native core library ("tvext") that NativeLibTvExt loads.
 * Under Robolectric System.loadLibrary does nothing; the core's parts that the SDK reaches are the
 * other stand-ins (event hub, crypto, participant manager, audio), which need no set-up, so
 * initialising succeeds once the library counts as loaded.
 */
@DoNotInstrument
@Implements(NativeLibTvExt.class)
public class ShadowNativeLibTvExt {
    @Implementation
    protected static boolean jniInit() {
        return NativeLibTvExt.isLoaded();
    }
}
