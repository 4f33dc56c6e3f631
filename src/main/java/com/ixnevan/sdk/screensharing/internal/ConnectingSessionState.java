/*
 * Outgoing-login state for a connection attempt that customises two steps of its base handler: the
 * progress dialog shows a wait-for-accept message when session parameters exist, and a
 * remote-support attempt adds a preferred connection mode to the authentication request.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.sdk.screensharing.R;

class ConnectingSessionState extends OutgoingLoginHandler {

	private final RemoteControlProperties sessionInfo;

	ConnectingSessionState(SessionController sessionController, RemoteControlProperties sessionInfo) {
		super(sessionController, sessionInfo);
		this.sessionInfo = sessionInfo;
	}

	@Override
	protected void onDialogReady(ProgressDialogController engineController) {
		if (sessionInfo.sessionParams != null) {
			engineController.showMessage(R.string.tv_connectingWaitForAccept);
		} else {
			engineController.show();
		}
	}

	@Override
	protected StreamCommand buildAuthRequest(StreamCommand command) {
		if (sessionInfo.protocol == ConnectionTypes.SessionType.RemoteSupport) {
			// The value put is the RemoteSupport code, 10; other protocols leave the field unset
			// before the base class builds the request.
			command.put(CommandContext.SessionInfoField.PreferredConnectionMode,
					ConnectionTypes.SessionType.RemoteSupport.getValue());
		}
		return super.buildAuthRequest(command);
	}
}
