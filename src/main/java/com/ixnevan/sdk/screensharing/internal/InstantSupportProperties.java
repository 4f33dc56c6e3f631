/*
 * Connection properties for a remote-control instant support session, built from a request and
 * optional connection parameters. The request supplies the support session id and the user id, and
 * the device name fills email. getSupportSessionId turns the id text into the number that the
 * login handler passes to its authenticator.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.internal.PacketType.SessionRole;
import com.ixnevan.sdk.screensharing.internal.ConnectionTypes.SessionType;
import com.ixnevan.teamviewerlib.network.ConnectionParam;

public class InstantSupportProperties extends BuddyItem
{	
	public String accessCode;
	public SessionParams endpoint;
	private String supportSessionId;
	private String userId;
	public String serverAddress;

	public InstantSupportProperties(ConnectionParam cp, InstantSupportRequest connInfo, int currentFrameId)
	{
		super(SessionType.RemoteControl, connInfo, currentFrameId);

		supportSessionId = connInfo.getSupportSessionId();
		userId = connInfo.getUserId();

		email = HelperFuncs.getDeviceName();
		copyParams(cp);
	}

	private void copyParams(ConnectionParam cp)
	{
		// With a null cp, only the error is logged and the inherited fields keep their constructor
		// values.
		if (cp != null)
		{
			accessCode = cp.accessCode;
			publicKey = cp.publicKey;
			serverAddress = cp.serverAddress;
			onlineState = cp.onlineState;
			endpoint = cp.endpoint;
			flags = cp.flags;
			rightsOutgoing = cp.rightsOutgoing;
			rightsIncoming = cp.rightsIncoming;
			hasConnection = cp.hasConnection;
			id = cp.id;
			note = cp.note;			
		} 
		else
		{
			Logging.error("PropertiesInstantSupport", "cp is null");
		}
	}

	@Override
	public String getDisplayName()
	{
		return super.getDisplayName();
	}

	public int getSupportSessionId() {
		int intSupportSessionId = 0;
		// Every 's' and '-' is removed before parsing, so "s123-456-789" becomes 123456789. Text
		// that is still non-numeric, or that exceeds Integer.MAX_VALUE, yields 0.
		String id = supportSessionId.replace("s", "").replace("-", "");
		
		try
		{
			intSupportSessionId = Integer.valueOf(id);
		} 
		catch (NumberFormatException e)
		{
			Logging.error("PropertiesInstantSupport", "getRawSupportSessionId(): Formatting failed.");
		}
		
		return intSupportSessionId;
	}

	@Override
	public SessionRole getTypeDescriptor() {
		return SessionRole.InstantSupport;
	}

	public String getUserId() {
		return userId;
	}
}
