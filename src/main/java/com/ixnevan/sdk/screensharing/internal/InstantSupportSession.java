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
	public InstantSupportSession(SessionParams params, int audioQuality)
	{
		super(SessionInfo.SessionType.RemoteSupport, params, audioQuality);
		sessionId = params.getSessionId();
		email = HelperFuncs.getDeviceName();
	}

	@Override
	public PacketType.SessionRole getTypeDescriptor()
	{
		return PacketType.SessionRole.InstantSupport;
	}
}
