package com.ixnevan.sdk.screensharing.internal;

/*
 * Remote support session that reports itself as an instant support session.
 */
public class InstantSupportSession extends BuddyItem
{
	private String sessionId;

	/**
	 * The device name is stored in the inherited email field, and the session id comes from the
	 * params.
	 */
	public InstantSupportSession(InstantSupportRequest params, int audioQuality)
	{
		super(ConnectionTypes.SessionType.RemoteSupport, params, audioQuality);
		sessionId = params.getSupportSessionId();
		email = HelperFuncs.getDeviceName();
	}

	@Override
	public PacketType.SessionRole getTypeDescriptor()
	{
		return PacketType.SessionRole.InstantSupport;
	}
}
