package com.ixnevan.teamviewerlib.network;

import com.ixnevan.sdk.screensharing.internal.ConnectionTypes;
import com.ixnevan.sdk.screensharing.internal.SessionParams;

/**
 * The result of a connect call, filled in by the native core. Only status "Success" means the
 * connection was made; the other fields describe the partner and the session's rights and limits.
 */
public class ConnectionParam {
	/**
	 * Only "Success" means connected, so check it before relying on any other field.
	 */
	public String status;
	public boolean localConnection = false;
	public int sessionLimit;
	public int connectionLimit;

	public String accessCode;
	public String serverAddress;
	public String host;
	public String password;
	public boolean hasPassword;
	public String partnerId;
	public String partnerName;
	public byte[] publicKey;
	public ConnectionTypes.SessionType protocol;
	public SessionParams sessionParams;
	public SessionParams endpoint;

	/**
	 * Filled in by the native core; no Java code here gives these fields meaning.
	 */
	public int onlineState;
	public int flags;
	public int rightsOutgoing;
	public int rightsIncoming;
	public boolean hasConnection;
	public int id;
	public String note;
}
