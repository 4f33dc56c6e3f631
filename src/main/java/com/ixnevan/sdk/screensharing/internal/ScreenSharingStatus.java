/*
 * Reports a session's lifecycle state and defines the SessionState and DisconnectReason value
 * sets, each of which begins with undefined.
 */
package com.ixnevan.sdk.screensharing.internal;

public interface ScreenSharingStatus
{
    SessionState getSessionState();

    public enum SessionState
    {
        undefined,
        setup,
        run,
        teardown,
        teardownpending,
        ended,
    }

    public enum DisconnectReason
    {
        undefined,
        local,
        partner,
        timeout,
        network,
    }
}
