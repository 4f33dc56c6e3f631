package com.ixnevan.sdk.screensharing.internal;

/**
 * Callbacks for one session's status changes, incoming messages and final close.
 */
public interface SessionEventListener2
{
    void setSessionListener(SessionStatus status);

    void dispatchCommand(RemoteSupportMessage message);

    /**
     * Invoked for the session's final close, separate from status changes.
     */
    void stop2();
}
