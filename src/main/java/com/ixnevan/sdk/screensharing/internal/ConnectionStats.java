package com.ixnevan.sdk.screensharing.internal;

/**
 * Last connection statistics the network reported for a session.
 */
public class ConnectionStats
{
	public String protocol = "";
	/**
	 * Counters start at zero and the protocol as empty until the network reports.
	 */
	public long bytesReceived = 0;
	public long bytesSent = 0;
}
