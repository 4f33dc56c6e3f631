/*
 * Declares two no-argument callbacks, onStart and onStop, for implementers.
 */
package com.ixnevan.sdk.screensharing.internal;

public interface ScreenSharingListener
{
    void onStart();

    void onStop();
}
