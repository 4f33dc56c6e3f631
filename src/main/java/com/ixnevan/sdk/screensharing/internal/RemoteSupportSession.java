package com.ixnevan.sdk.screensharing.internal;

public class RemoteSupportSession extends SessionProperties {
	public RemoteSupportSession(CodedException ex, int sessionId) {
		super(ConnectionInfo.ConnectionMode.RemoteSupport, ex, sessionId);

		email = ShellUtils.getDeviceName();
		id = ex.errorCode;
	}

	@Override
	public RSPacketType.SessionRole getTypeDescriptor() {
		return RSPacketType.SessionRole.RemoteSupport;
	}

	public int connectionState = 0;
	public int displayState = 0;
	private boolean acceptedFlag = false;

}
