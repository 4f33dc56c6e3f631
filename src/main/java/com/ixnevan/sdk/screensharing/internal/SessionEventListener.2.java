package com.ixnevan.sdk.screensharing.internal;

/**
 * Callbacks for one session's status changes, incoming messages and final close.
 */
public interface SessionEventListener
{
    void onSessionStatus(SessionStatus status);

    void onMessage(Message2 message);

    void onClose();
}
