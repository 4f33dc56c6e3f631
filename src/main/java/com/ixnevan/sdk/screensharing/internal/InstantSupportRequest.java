package com.ixnevan.sdk.screensharing.internal;

/**
 * Request for an instant support connection by support session id (e.g. "s12-345-678").
 * An incoming one (a supporter connecting to the registered session code) carries the SRP
 * verifier and salt; ConnectSessionThread starts its session controller at once. An outgoing
 * one is marked disabled and is connected through Network.connectInstantSupport with the user
 * name and password.
 */
public class InstantSupportRequest extends ConnectionInfo
{
	private final String password;
	private final String userId;
	private final byte[] verifier;
	private final byte[] salt;
	private final boolean disabled;

	public InstantSupportRequest(String supportSessionId, byte[] verifier, byte[] salt)
	{
		super(supportSessionId, "");
		this.password = null;
		this.userId = null;
		this.verifier = verifier;
		this.salt = salt;
		this.disabled = false;
	}

	public InstantSupportRequest(String supportSessionId, String userName, String password, String userId)
	{
		super(supportSessionId, userName);
		this.password = password;
		this.userId = userId;
		this.verifier = null;
		this.salt = null;
		this.disabled = true;
	}

	public String getSupportSessionId()
	{
		return primaryValue;
	}

	public String getUserName()
	{
		return secondaryValue;
	}

	public String getPassword()
	{
		return password;
	}

	public String getUserId()
	{
		return userId;
	}

	public byte[] getVerifier()
	{
		return verifier;
	}

	public byte[] getSalt()
	{
		return salt;
	}

	public boolean isDisabled()
	{
		return disabled;
	}
}
