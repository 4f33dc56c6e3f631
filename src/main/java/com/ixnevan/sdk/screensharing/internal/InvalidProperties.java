package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.sdk.screensharing.internal.PacketType.SessionRole;
import com.ixnevan.sdk.screensharing.internal.SessionTypes.SessionType;

public class InvalidProperties extends BuddyItem
{
	private InvalidProperties()
	{
		super(SessionType.CM_Unknown, PeerInfo.EMPTY, 0);
	}
	
	@Override
	public SessionRole getTypeDescriptor()
	{
		return SessionRole.Invalid;
	}
	
	public static InvalidProperties INSTANCE = new InvalidProperties();
}
