/*
 * Callback pair: onReset receives a StreamCommand, and onUpdate receives a StreamCommand together
 * with its stream type.
 */
package com.ixnevan.sdk.screensharing.internal;

public interface ScreenSharingListener2
{
    void onReset(StreamCommand command);
    void onUpdate(StreamCommand command, ScreenSharingTypes.StreamType streamType);

}
