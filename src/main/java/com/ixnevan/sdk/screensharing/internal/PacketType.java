/*
 * Wire codes for packet types, each stored as a byte, plus a nested enum of session roles carrying
 * int codes.
 */
package com.ixnevan.sdk.screensharing.internal;

public enum PacketType {
	RequestAuthentication(1),

	AuthenticationResult(2),

	AuthenticationUpdateMeeting(3),

	RouterAuthentication(4),

	RouterAuthenticationResponse(5),

	ChangeConferenceState(6),

	ConferenceInfo(7),

	EndRoutingSessionDelayed(8),

	RouterBandwidthResults(9),

	TVConsole_LogSession_Request(10),

	TVConsole_LogSession_Response(11),;

	public byte getValue() {
		return value;
	}

	private final byte value;

	/**
	 * Sized one past the constant count, 12 slots, so codes 1 to 11 index directly; slot 0 stays
	 * null because no constant uses code 0.
	 */
	private static final PacketType[] BY_VALUE = new PacketType[PacketType.values().length + 1];

	static {
		for (PacketType pt : PacketType.values()) {
			BY_VALUE[pt.getValue()] = pt;
		}
	}

	PacketType(int value) {
		this.value = (byte) value;
	}

	public enum SessionRole {

		Invalid(0),

		RemoteControl_Active(1),

		RemoteControl_Passive(2),

		RemoteControl_InvitedSupporter(3),

		Meeting_Organizer(4),

		Meeting_Participant(5),

		FileTransfer_Active(6),

		FileTransfer_Passive(7),

		VPN_Active(8),

		VPN_Passive(9),

		Merged(10),

		InstantSupport(11),

		RemoteSupport(12),;

		private final int value;

		SessionRole(int value) {
			// The byte cast leaves codes 0 to 12 unchanged, since all of them fit in a byte.
			this.value = (byte) value;
		}

		public final int getValue() {
			return value;
		}

	}

}
