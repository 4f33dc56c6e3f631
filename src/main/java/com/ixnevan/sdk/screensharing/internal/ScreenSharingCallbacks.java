/*
 * Adds no members; it gives ScreenSink's contract a second name.
 */
package com.ixnevan.sdk.screensharing.internal;

public abstract interface ScreenSharingCallbacks extends ScreenSink
{

}
