package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.sdk.screensharing.R;

class ConnectingSessionState extends OutgoingLoginHandler {

	private final RemoteControlCommand sessionInfo;

	ConnectingSessionState(SessionController sessionController, RemoteControlCommand sessionInfo) {
		super(sessionController, sessionInfo);
		this.sessionInfo = sessionInfo;
	}

	@Override
	protected void onDialogReady(EngineController engineController) {
		// When the session needs acceptance, a waiting message is shown instead of the plain
		// dialog.
		if (sessionInfo.acceptRequest != null) {
			engineController.showMessage(R.string.tv_connectingWaitForAccept);
		} else {
			engineController.show();
		}
	}

	@Override
	protected StreamCommand buildAuthRequest(StreamCommand command) {
		// Only remote support sessions ask the peer for that connection mode.
		if (sessionInfo.sessionType == ConnectionTypes.SessionType.RemoteSupport) {
			command.setParam(SessionInfoField.PreferredConnectionMode,
					ConnectionTypes.SessionType.RemoteSupport.getValue());
		}
		return super.buildAuthRequest(command);
	}
}
