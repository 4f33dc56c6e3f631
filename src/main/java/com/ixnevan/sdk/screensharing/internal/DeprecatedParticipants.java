/*
 * Keeps the old UNKNOWN_PARTICIPANT name pointing at Participant.UNKNOWN.
 */
package com.ixnevan.sdk.screensharing.internal;

@Deprecated
public class DeprecatedParticipants {
	
	@Deprecated
	public static Participant UNKNOWN_PARTICIPANT = Participant.UNKNOWN;

}
