/*
 * Callbacks a session uses to report events and stop, and to fetch connection info.
 */
package com.ixnevan.sdk.screensharing.internal;

public interface CommandSink {
    void onSessionEvent(ConfirmationResult result);

    void onParticipantEvent(ChangeListener listener);

    void onStop();

    BuddyItem getConnectionInfo();
}
