package com.ixnevan.sdk.screensharing.internal;

/**
 * Request for an outgoing remote control connection: the partner's token and password, the server
 * to connect through and its port (12345 marks a local connection).
 */
public class SessionRequest extends ConnectionInfo
{
	public final String token;
	/**
	 * Not final, so it can be replaced after construction; reassigning it leaves the value already
	 * passed to super unchanged.
	 */
	public String password;
	public final String serverAddress;
	public final int port;
	public final boolean selectOnOpen;

	public SessionRequest(String token, String password, String serverAddress, int port, boolean selectOnOpen)
	{
		super(token, password);
		this.token = token;
		this.password = password;
		this.serverAddress = serverAddress;
		this.port = port;
		this.selectOnOpen = selectOnOpen;
	}
}
