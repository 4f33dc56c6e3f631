package com.ixnevan.sdk.screensharing.internal;

/**
 * The participant that commands of the current session are addressed to; UNKNOWN until
 * ParticipantManager or the partner's client info sets it.
 */
public final class CommandFlags {
    /**
     * Static and non-final, so one destination holds for the whole process until it is set again.
     */
    public static Participant destinationParticipantId = Participant.UNKNOWN;

    private CommandFlags() {
    }
}
