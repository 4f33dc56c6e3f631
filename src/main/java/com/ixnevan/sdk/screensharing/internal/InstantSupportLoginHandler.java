/*
 * Drives the client side of an SRP login for instant support sessions. When pre-authentication
 * info arrives, an authenticator is built from the user id and the numeric support session id, and
 * its first step is sent. Each later authenticate command is fed to the authenticator until it
 * reports done or failure. The authenticator lives in authSession from
 * handleInfoBeforeAuthentication until it is done, denied or failed, and it is released whenever
 * it is dropped.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.sdk.screensharing.internal.BaseLoginHandler.AuthResult;
import com.ixnevan.sdk.screensharing.internal.CommandContext.AuthenticationField;
import com.ixnevan.sdk.screensharing.internal.PendingCommand.CommandStatus;

class InstantSupportLoginHandler extends OutgoingLoginHandler
{
	private InstantSupportProperties session2;
	private SrpClientAuthenticator authSession = null;

	InstantSupportLoginHandler(SessionController sc, InstantSupportProperties session)
	{
		super(sc, session);
		session2 = session;
	}

	@Override
	protected void handleInfoBeforeAuthentication(StreamCommand cmd)
	{
		super.handleInfoBeforeAuthentication(cmd);

		authSession =
				new SrpClientAuthenticator(session2.getUserId(), session2.getSupportSessionId());
		// Called with null because no server command has been received at this point.
		PendingCommand result = authSession.nextStep(null);
		if(result.getState() == CommandStatus.InProgress)
			session.sendCommand(result.getCommand());
		else
		{
			session.setAuthenticated(AuthResult.AuthCancelledOrError);
			TvNotificationManager.showToast(R.string.tv_IDS_STATUS_AUTHENTICATION_FAILED);
		}
	}

	@Override
	protected void handleAuthenticate(StreamCommand cmd)
	{
		IntField blocked = cmd.getIntField(AuthenticationField.IncomingDenied);
		IntField blockDuration = cmd.getIntField(AuthenticationField.BlockDuration);
		// On a true result the exchange ends, and the authenticator is released without taking any
		// further steps.
		if (handleDeniedAuth(blocked, blockDuration))
		{
			if(authSession != null)
			{
				authSession.release();
				authSession = null;
			}
		}
		else
		{
			if(authSession != null)
			{
				PendingCommand processResult = authSession.nextStep(cmd);
				if(processResult.getState() == CommandStatus.InProgress)
					session.sendCommand(processResult.getCommand());
				else if(processResult.getState() == CommandStatus.Done)
				{
					authSession.release();
					authSession = null;
					// The final verdict comes from the Authenticated field of this same command.
					IntField authResult = cmd.getIntField(AuthenticationField.Authenticated);
					handleAuthResult(authResult);
				}
				else
				{
					session.setAuthenticated(AuthResult.AuthCancelledOrError);
					TvNotificationManager.showToast(R.string.tv_IDS_STATUS_AUTHENTICATION_FAILED);
					authSession.release();
					authSession = null;
				}
			}
			else
				Logging.error("LoginInstantSupport", "Received unexpected command.");
		}
	}
}
