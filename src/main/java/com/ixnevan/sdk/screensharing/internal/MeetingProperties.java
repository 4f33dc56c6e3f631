/*
 * Properties of a meeting session taken from connection parameters. The access code becomes
 * meetingUrl, the account email comes from Settings, and the reported role is meeting participant.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.sdk.screensharing.internal.PacketType.SessionRole;
import com.ixnevan.sdk.screensharing.internal.ConnectionTypes.SessionType;
import com.ixnevan.teamviewerlib.network.ConnectionParam;
import com.ixnevan.teamviewerlib.settings.Settings;

public class MeetingProperties extends BuddyItem
{
	public MeetingSession meetingSession;
	public String meetingUrl;
	public int attemptCount;
	public int retryCount;

	public MeetingProperties(ConnectionParam cp, FrameData fd, int currentFrameId)
	{
		super(SessionType.Meeting, fd, currentFrameId);
		meetingSession = null;
		meetingUrl = "unknown error";
		attemptCount = 0;
		retryCount = 0;
		// cp must not be null here, and meetingUrl ends up holding its access code.
		meetingUrl = cp.accessCode;
		publicKey = cp.publicKey;
		onlineState = cp.onlineState;
		flags = cp.flags;
		rightsOutgoing = cp.rightsOutgoing;
		rightsIncoming = cp.rightsIncoming;
		hasConnection = cp.hasConnection;
		id = cp.id;
		note = cp.note;
		email = Settings.getInstance().getEmail();
	}

	@Override
	public SessionRole getTypeDescriptor()
	{
		return PacketType.SessionRole.Meeting_Participant;
	}
}
