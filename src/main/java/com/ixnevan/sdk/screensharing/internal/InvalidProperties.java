/*
 * Placeholder buddy item with an unknown session type, empty connection info and frame id 0; it
 * reports the Invalid role through a shared instance.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.sdk.screensharing.internal.PacketType.SessionRole;
import com.ixnevan.sdk.screensharing.internal.ConnectionTypes.SessionType;

public class InvalidProperties extends BuddyItem
{
	private InvalidProperties()
	{
		super(SessionType.CM_Unknown, ConnectionInfo.EMPTY, 0);
	}
	
	@Override
	public SessionRole getTypeDescriptor()
	{
		return SessionRole.Invalid;
	}
	
	public static InvalidProperties INSTANCE = new InvalidProperties();
}
