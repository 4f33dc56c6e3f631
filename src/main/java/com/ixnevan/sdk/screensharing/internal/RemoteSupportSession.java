/*
 * A buddy entry for one remote-support session. Its email holds the device name, its id holds the
 * given exception's error code, and it reports the RemoteSupport role.
 */
package com.ixnevan.sdk.screensharing.internal;

public class RemoteSupportSession extends BuddyItem {
	public RemoteSupportSession(CodedException ex, int sessionId) {
		super(ConnectionTypes.SessionType.RemoteSupport, ex, sessionId);

		email = HelperFuncs.getDeviceName();
		id = ex.errorCode;
	}

	@Override
	public PacketType.SessionRole getTypeDescriptor() {
		return PacketType.SessionRole.RemoteSupport;
	}

	public int connectionState = 0;
	public int displayState = 0;
	private boolean acceptedFlag = false;

}
