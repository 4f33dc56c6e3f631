package com.ixnevan.sdk.screensharing.internal;

/**
 * Receives the outcome of a command and the buddy it belongs to.
 */
public interface CommandSink {
    void handleConfirmation(ConfirmationResult result);

    void handleChange(ChangeListener listener);

    void finish();

    BuddyItem getBuddy();
}
