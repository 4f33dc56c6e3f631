package com.ixnevan.sdk.screensharing.internal;

/**
 * The meeting a MeetingProperties entry belongs to; none is attached while the connection is set
 * up.
 */
public class MeetingSession
{
}
