/*
 * Background thread that turns one connection request into a SessionController registered with
 * SessionManager. run picks a path by the request's runtime type. CodedException requests and
 * enabled InstantSupportRequest objects build their sessions directly. Any other valid request
 * first raises ACTION_CONNECT_MASTER, then calls the matching Network connect method and wraps the
 * returned ConnectionParam in a properties object. checkConnectResult gates every network result,
 * and invalid or unknown requests raise ERROR_INVALID_INPUT, leaving no controller set.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.internal.ConnectionEvent.ConnectionEventType;
import com.ixnevan.teamviewerlib.network.ConnectionParam;
import com.ixnevan.teamviewerlib.network.Network;

public class ConnectSessionThread extends Thread {

	private final ConnectionInfo request;
	private final int sessionId;

	public ConnectSessionThread(ConnectionInfo request, int sessionId) {
		setName("ConnectSessionThread");
		this.request = request;
		this.sessionId = sessionId;
	}

	@Override
	public void run() {
		BuddyItem session = null;
		Logging.info("ConnectSessionThread", "start");

		SessionManager manager = SessionManager.getInstance();
		// CodedException requests skip both isValid and the network call; the session is built
		// straight from the request.
		if (request instanceof CodedException) {
			CodedException codedRequest = (CodedException) request;

			RemoteSupportSession remoteSupportSession = new RemoteSupportSession(codedRequest, sessionId);
			manager.setSessionController(new SessionController(remoteSupportSession));

		} else if (request instanceof InstantSupportRequest &&
				!((InstantSupportRequest) request).isDisabled()) {
			// Reached only for enabled instant support requests; disabled ones fall to the last
			// branch and connect through Network.connectInstantSupport.
			if (request.isValid()) {
				manager.setSessionController(new SessionController(new InstantSupportSession((InstantSupportRequest) request, sessionId)));
			} else {
				Logging.error("ConnectSessionThread", "invalid input");
				manager.onConnectionEvent(sessionId, ConnectionEventType.ERROR_INVALID_INPUT);
				// Only this invalid path cancels the network connection for sessionId; the later
				// invalid path just reports the error.
				Network.cancelConnection(sessionId);
			}
		} else {
			if (request.isValid()) {
				SessionManager.getInstance().onConnectionEvent(sessionId, ConnectionEventType.ACTION_CONNECT_MASTER);

				ConnectionParam result = null;
				if (request instanceof SessionRequest) {
					SessionRequest connectionRequest = (SessionRequest) request;
					result = Network.connectRemoteControl(connectionRequest.token, connectionRequest.serverAddress, sessionId);
					// On success the session and connection limits from the result are stored in
					// LicenseSettings before the properties object is built.
					if (checkConnectResult(result)) {
						if (connectionRequest.port == 12345) {
							result.localConnection = true;
						}
						LicenseSettings licenseSettings = LicenseSettings.getInstance();
						licenseSettings.setSessionLimit(result.sessionLimit);
						licenseSettings.setConnectionLimit(result.connectionLimit);

						session = new RemoteControlProperties(result, connectionRequest, sessionId);
					} else {
						session = null;
					}
				} else if (request instanceof InstantSupportRequest) {
					InstantSupportRequest connectionRequest = (InstantSupportRequest) request;
					result = Network.connectInstantSupport(connectionRequest.getSupportSessionId(), sessionId, connectionRequest.getUserName(), connectionRequest.getPassword());
					if (checkConnectResult(result)) {
						LicenseSettings licenseSettings = LicenseSettings.getInstance();
						licenseSettings.setSessionLimit(result.sessionLimit);
						licenseSettings.setConnectionLimit(result.connectionLimit);

						session = new InstantSupportProperties(result, connectionRequest, sessionId);
					}
				} else if (request instanceof DialogState) {
					DialogState dialogState = (DialogState) request;
					result = Network.connectFiletransfer(dialogState.accessKey, sessionId);
					if (checkConnectResult(result)) {
						session = new FiletransferProperties(result, dialogState, sessionId);
					}
				} else if (request instanceof FrameData) {
					FrameData frameData = (FrameData) request;
					result = Network.connectMeeting(frameData.accessCode, sessionId, frameData.partnerId,
							frameData.partnerName, frameData.groupId, frameData.timeout, frameData.flags);
					if (checkConnectResult(result)) {
						session = new MeetingProperties(result, frameData, sessionId);
					}
				} else {
					// For an unknown request type, session stays null, so no controller is set
					// below.
					Logging.error("ConnectSessionThread", "connectNative(): unknown session");
					manager.onConnectionEvent(sessionId, ConnectionEventType.ERROR_INVALID_INPUT);
				}
				// On a failed connect session is still null; checkConnectResult has already logged
				// or reported the failure.
				if (session != null) {
					manager.setSessionController(new SessionController(session));
				}
			} else {
				Logging.error("ConnectSessionThread", "invalid input");
				manager.onConnectionEvent(sessionId, ConnectionEventType.ERROR_INVALID_INPUT);
			}
		}
	}

	/**
	 * Returns true only for a non-null result whose status equals "Success". Any other status is
	 * sent as ERROR_MASTER_RESPONSE with its text, while a null result is only logged and raises
	 * no event.
	 */
	private boolean checkConnectResult(ConnectionParam params) {

		boolean result = false;
		if (params != null) {
			if ("Success".equals(params.status)) {
				result = true;
			} else {
				MasterResponseResult data = new MasterResponseResult();
				// A null status is reported as an empty string, so the event data never holds
				// null.
				if (params.status != null) {
					data.value = params.status;
				} else {
					data.value = "";
				}
				SessionManager.getInstance().onConnectionEvent(sessionId, ConnectionEventType.ERROR_MASTER_RESPONSE, data);
			}
		} else {
			Logging.error("ConnectSessionThread", "checkNativeConnect: cp is NULL - this shouldn't happen");
		}

		return result;
	}

}
