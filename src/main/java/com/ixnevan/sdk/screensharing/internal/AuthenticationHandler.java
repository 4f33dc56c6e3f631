package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;

/**
 * Handles the authentication of an incoming instant support connection and
 * the user's confirmation of it.
 */
public class AuthenticationHandler extends AbstractLoginHandler {

	/**
	 * Set when the user accepted the connection; the accepted result is
	 * reported once the connection mode is handled.
	 */
	private boolean accepted = false;

	private ChangeListener callback;

	private SrpServerAuthenticator authenticator;

	AuthenticationHandler(SessionController controller,
			InstantSupportSession session) {
		super(controller, session);

		// The context field must be an InstantSupportRequest; the verifier and salt from it seed the SRP
		// exchange.
		final InstantSupportRequest params = (InstantSupportRequest) session.context;
		authenticator = new SrpServerAuthenticator(params.getVerifier(),
				params.getSalt());
	}

	@Override
	void showLoginDialog() {
		sendNegotiateVersion();
	}

	@Override
	public void stop2() {
		if (authenticator != null) {
			authenticator.release();
			authenticator = null;
		}
		super.stop2();
	}

	@Override
	public void onParticipantEvent(ChangeListener aCallback) {
		callback = aCallback;
	}

	@Override
	public void onStop() {
		// Stopping always denies the peer and ends with AuthCancelledOrError.
		sendAuthenticated(ConfirmationResult.CONFIRMATION_DENY);
		if (callback != null) {
			callback.onSessionEnd(this);
		}
		session.setAuthenticated(BaseLoginHandler.AuthResult.AuthCancelledOrError);
	}

	@Override
	public void onSessionEvent(ConfirmationResult event) {
		if (event == ConfirmationResult.CONFIRMATION_ACCEPT) {
			Logging.info("Login", "User allowed connection");
			// AuthOk is deferred until handleConnectionMode runs, not set at acceptance.
			accepted = true;
			sendAuthenticated(ConfirmationResult.CONFIRMATION_ACCEPT);
		} else {
			sendIncomingDenied();

			Logging.info("Login", "user rejected connection");
			session.setAuthenticated(BaseLoginHandler.AuthResult.AuthDenied);
		}
	}

	/**
	 * Processes the next authentication step. On success the callback is
	 * notified, on failure the connection is denied.
	 */
	@Override
	protected void handleAuthenticate(StreamCommand cmd) {
		// Without a callback a Done step below would throw, so stop and return here.
		if (callback == null) {
			Logging.error("Login", "No callback for authentication registered.");
			onStop();
			return;
		}

		if (authenticator != null) {
			final PendingCommand pendingCmd = authenticator.nextStep(cmd);

			if (pendingCmd.getState() == PendingCommand.CommandStatus.InProgress) {
				session.sendCommand(pendingCmd.getCommand());
			} else if (pendingCmd.getState() == PendingCommand.CommandStatus.Done) {
				callback.onSessionStart(this);
				authenticator.release();
				authenticator = null;
			} else {
				sendAuthenticated(ConfirmationResult.CONFIRMATION_DENY);
				session.setAuthenticated(BaseLoginHandler.AuthResult.AuthCancelledOrError);
				authenticator.release();
				authenticator = null;
			}
		} else {
			sendAuthenticated(ConfirmationResult.CONFIRMATION_DENY);
			session.setAuthenticated(BaseLoginHandler.AuthResult.AuthCancelledOrError);
			Logging.error("Login", "Received unexpected authentication command.");
		}
	}

	@Override
	protected void handleConnectionMode(StreamCommand cmd) {
		super.handleConnectionMode(cmd);

		if (accepted) {
			accepted = false;
			session.setAuthenticated(BaseLoginHandler.AuthResult.AuthOk);
		}
	}

	private void sendIncomingDenied() {
		final StreamCommand cmd = new StreamCommand(
				CommandContext.TVCmdAuthenticate);
		cmd.put(CommandContext.AuthenticationField.IncomingDenied,
				BaseLoginHandler.RejectionReason.SmartAccessRejected.getCode());
		session.sendCommand(cmd);
	}

	@Override
	public final void setSessionListener(SessionStatus callback2) {
		// Replacing the listener ends the current participant session first.
		if (callback != null) {
			callback.onSessionEnd(this);
		}
		super.setSessionListener(callback2);
	}
}
