/*
 * Session outcome values passed to session callbacks, each carrying a fixed int code from 0 to 8.
 */
package com.ixnevan.sdk.screensharing.internal;

public enum SessionStatus {
	Unknown(0),

	Ok(1),

	Error(2),

	Disconnected(3),

	ClosedByUser(4),

	SessionTimeout(5),

	ConnectTimeout(6),

	ViewScreenDenied(7),

	ReadOnly(8),;

	private final int code;

	private SessionStatus(int code) {
		this.code = code;
	}

}
